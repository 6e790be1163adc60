/*
 * Plays a job's audio track next to the video player with a JavaFX MediaPlayer, positioned by
 * frame index. init reads the audio file on a worker thread, then builds the player on the FX
 * thread and notifies the obsAudioExtraction observers. Until that has happened, playPause, seek
 * and setVolume do nothing. The playing flag reflects only what playPause or setPlaying last set.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class VideoPlayerAudioFx {
	Media media = null;
	MediaPlayer mediaPlayer = null;
	
	/**
	 * Invoked on the FX thread once a media player has been created; nothing is invoked when the
	 * job has no audio file.
	 */
	public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<>(); 
	
	final Job job;
	
	private boolean playing = false;

	public VideoPlayerAudioFx(Job j){ 
		job = j;
	}

	/**
	 * Does nothing if init never produced a player.
	 */
	public void dispose() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.dispose();
		}
	}

	public void init(){
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {		
				final File audioFile = job.getAudioFile();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						try{
						if(audioFile!=null){
							media = new Media(audioFile.toURI().toURL().toExternalForm());
							mediaPlayer = new MediaPlayer(media);
							setVolume(1);
							for(Delegs.VoidObserver observer : obsAudioExtraction)
								observer.invoke();
						}
						}catch (Exception e) {
							JavaApplication.log("Audio Error: " + audioFile.getName());
						}
							
					}
				});
			}
		},null);
	}

	public boolean isPlaying() {
		return playing;
	}
	
	public void playPause(boolean play, int frameIndex){
		if(mediaPlayer != null){
			if(play){
				try{
				// Seeks first so playback starts at the video's current frame.
				seek(frameIndex);
				mediaPlayer.play();
				playing = true;
				}catch (Exception e) {
					JavaApplication.log(e);
				}
			}
			else{
				mediaPlayer.pause();
				playing = false;
			}
		}
	}
	
	public void seek(int frameIndex){
		if(mediaPlayer != null){
			try{
				// Frame index to time via the video frame rate; e.g. frame 250 at 25 fps gives 250
				// * 1000 / 25 = 10000 ms.
				Duration duration = Duration.millis((frameIndex * 1000.0)/job.getVideoInfo().getVideo().getFrameRate());
				mediaPlayer.seek(duration);
			}catch (Exception e) {
				JavaApplication.log(e);
			}
		}
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
		
	}

	public void setRate(double r) {
		mediaPlayer.setRate(r);		
	}
	
	public void setVolume(double d){
		if(mediaPlayer!=null)
			mediaPlayer.setVolume(d);
	}
}
