/*
 * Controller for the video player view. Buttons, keys and the position slider drive the base
 * class's vpc object, and vpc calls back through setIsPlaying, setIsPlayingSound and
 * updateTooltipAndLabel to refresh the icons, the timestamp label and the slider tooltip. setJob
 * sets the job that the handlers read and registers this view with vpc, so it must run before they
 * are used. setVideoEditor must be called before resize or loader-image callbacks, which forward
 * to that editor.
 */
package np.app.fixflick.control;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;

import javafx.scene.control.skin.SliderSkin;

import np.app.fixflick.model.JobModel;

import org.op.tools.fx.controls.popover.PopOverTooltipText;
import org.op.tools.misc.StringTools;
import org.op.video.job.JobCreateException;

public class VideoPlayerV extends VideoPlayerBase {

	@FXML public HBox fxHboxImg;

	public static final String FXML = "/np/app/fixflick/view/VideoPlayerFxml.fxml";

	private final Image playIcon = new Image(this.getClass().getResource("/np/app/fixflick/img/icon_play.png").toExternalForm());
	private final Image pauseIcon = new Image(this.getClass().getResource("/np/app/fixflick/img/icon_pause.png").toExternalForm());
	private final Image soundIcon = new Image(this.getClass().getResource("/np/app/fixflick/img/icon_sound.png").toExternalForm());
	private final Image noSoundIcon = new Image(this.getClass().getResource("/np/app/fixflick/img/icon_nosound.png").toExternalForm());

	// ui controls

	@FXML public Button fxBtnPlayPause;
	@FXML public Label fxLblTimestamp;
	@FXML public Button fxBtnMute;
	@FXML public Button fxBtnSaveFrame;
	@FXML public Button fxBtnNextFrame;
	@FXML public Button fxBtnPrevFrame;

	@FXML public Label fxLblPopOver;

	private VideoEditor videoEditor = null;
	private boolean sound = true;
	private VideoPlayerKeyHandler keyHandler;
	PopOverTooltipText tooltip = null;
	/**
	 * Holds the last icon set on each button, compared by identity, so a button's graphic is
	 * replaced only when its icon actually changes.
	 */
	private HashMap<Button, Image> buttonIcons = new HashMap<Button, Image>();

	public VideoPlayerV() {
		super();
		keyHandler = new VideoPlayerKeyHandler(this);
	}

	@FXML
	public void fxHandleBtnMute() {
		// Sound is forced off while the filter preview runs at a changed output speed; otherwise
		// the flag toggles. E.g. preview on, fix speed on, speed 2: sound stays off. At speed 1,
		// on becomes off and off becomes on.
		sound = isPreviewFilters && job.getFixSpeed().getValue() && job.getOutSpeed().getValue() != 1f ? false : (sound) ? false : true;
		vpc.setSound(sound);
	}

	@FXML
	public void fxHandleBtnNextFrame() {
		showNextFrame(false);
	}

	@FXML
	public void fxHandleBtnPrevFrame() {
		showPrevFrame();
	}

	@FXML
	public void fxHandleBtnSaveFrame() throws JobCreateException {
		try {
			// Playback stops so the frame index stays put while saving; the resume in finally runs
			// whether or not the save succeeds.
			this.stop();
			new VideoPlayerFrameSaver().saveFrame(job.getJob(), Math.max(0, getShowingFrameIndex() - 1), isPreviewFilters); // the shown frame
		} catch (Exception e) {
		} finally {
			resume();
		}
	}

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
		keyHandler.handle(ke);
	}

	@FXML
	public void fxHandleSliderMouseDragged() {
		// After setJob the slider max is 1, so its value is a fraction of the job. E.g. value 0.5
		// with 1000 frames gives frame 500; only the label follows while dragging.
		int newNr = (int) Math.round(fxSlider.getValue() * vpc.getJobFramesCount() / fxSlider.getMax());
		updateLabel(newNr);

	}

	public int getNrFrameToFetchBeforeCurrent() {
		return 25;

	}

	public int getPrefVideoWidth() {
		return 800;
	}

	@Override
	public String getTooltipText(int frameNumber) {
		// Frame over fps gives seconds, and times 1000 gives ms; e.g. frame 50 at 25 fps is 2000
		// ms, shown as a readable time plus (#50).
		int timeStamp = (int) ((frameNumber / getFps(false)) * 1000.0);
		String time = StringTools.getMsToTimeStringReadable(timeStamp);
		return time + " (#" + frameNumber + ")";

	}

	public VideoEditor getVideoEditor() {
		return videoEditor;
	}

	@Override
	public void handlePlayerResized() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				videoEditor.handlePlayerResized();
			}
		});
	}

	@Override
	protected void handleSoundWhenFpsChange() {
		// Only ever turns sound off, never back on.
		if (sound) {
			sound = false;
			vpc.setSound(sound);
		}
	}

	@Override
	protected void hideEditorLoaderImage() {
		// Calls the editor directly, unlike hideLoadingImage, which posts the same call to the FX
		// thread.
		videoEditor.hideLoaderImage();
	}

	public void hideLoadingImage() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				videoEditor.hideLoaderImage();
			}
		});
	}

	@FXML
	public void initialize() {
		super.setIsLoading(false);
		// move focus to the video image when the slider gains focus
		fxSlider.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					fxImgVideo.requestFocus();
				}

			}
		});

		// the keys act on the player once its image or one of its buttons has the focus
		fxImgVideo.setOnMousePressed(e -> fxImgVideo.requestFocus());
		keyHandler.setControlEventFilters(new Control[] { fxBtnPlayPause, fxBtnPrevFrame, fxBtnNextFrame, fxBtnMute, fxBtnSaveFrame });

		tooltip = new PopOverTooltipText(fxLblTimestamp);

		fxSlider.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler() {

			@SuppressWarnings({ "unchecked", "rawtypes", "restriction" })
			@Override
			public void handle(Event e) {
				try {
					// Child 1 of the SliderSkin is taken as the thumb; if the skin is missing or
					// laid out otherwise, the cast or the index throws and no tooltip opens for
					// that hover.
					StackPane thumb = (StackPane) ((SliderSkin) fxSlider.getSkin()).getChildren().get(1);
					tooltip.setNodeToPressWhenClosing(thumb);
					tooltip.handleSliderMouseEntered();
				} catch (Exception ex) {
				}

			}
		});

		fxSlider.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler() {

			@Override
			public void handle(Event e) {
				tooltip.handleSliderMouseExited();
			}
		});
	}

	public boolean isAudioPlay() {
		return true;
	}

	@Override
	public void seekAudio() {
		vpc.seekAudio();

	}

	@Override
	public void setIsPlaying(final boolean isPlaying) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// isPlaying is written only when this runnable runs, so a read right after the
				// call may still see the old value.
				VideoPlayerV.this.isPlaying = isPlaying;
				Image image = VideoPlayerV.this.isPlaying ? pauseIcon : playIcon;
				// The new ImageView copies the old graphic's fit size, so the button's graphic
				// must already be an ImageView.
				if (buttonIcons.get(fxBtnPlayPause) != image) {
					ImageView icon = new ImageView(image);
					ImageView old = (ImageView) fxBtnPlayPause.getGraphic();
					icon.setFitHeight(old.getFitHeight());
					icon.setFitWidth(old.getFitWidth());
					fxBtnPlayPause.setGraphic(icon);
					buttonIcons.put(fxBtnPlayPause, image);
				}
			}
		});

	}

	public void setIsPlayingSound(final boolean usesSound) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Image image = usesSound ? soundIcon : noSoundIcon;
				// Same icon caching as the play button, keyed on fxBtnMute.
				if (buttonIcons.get(fxBtnMute) != image) {
					ImageView icon = new ImageView(image);
					ImageView old = (ImageView) fxBtnMute.getGraphic();
					icon.setFitHeight(old.getFitHeight());
					icon.setFitWidth(old.getFitWidth());
					fxBtnMute.setGraphic(icon);
					buttonIcons.put(fxBtnMute, image);
				}
			}
		});
	}

	@Override
	public void setJob(JobModel jobModel) {
		// super.setJob sets the job field read below, so it comes first; vpc is then stopped,
		// pointed at this view and made to show a frame.
		super.setJob(jobModel);
		vpc.stop();
		vpc.setUi(this);
		vpc.showNextFrame(this, true);
		aspectRatio = (float) (job.getJob().getOriginalSize().width / job.getJob().getOriginalSize().height);
		fxSlider.setMax(1);
		fxSlider.setValue(0);

		// Caps the root pane at 800 by 500; e.g. a 1920x1080 video gives 800x500, while a 640x360
		// one keeps its size.
		double width = Math.min(800.0, job.getJob().getOriginalSize().width);
		double height = Math.min(500.0, job.getJob().getOriginalSize().height);

		fxRootPane.setMaxWidth(width);
		fxRootPane.setMaxHeight(height);

		fxImgVideo.setFitWidth(width);
		fxImgVideo.setFitHeight(Math.min(Screen.getPrimary().getBounds().getHeight() * 0.6, height));

		// The bindings then make the image fit follow the HBox size.
		fxImgVideo.fitWidthProperty().bind(fxHboxImg.widthProperty());
		fxImgVideo.fitHeightProperty().bind(fxHboxImg.heightProperty());

		goToFrame(jobModel.getJob().getPlayerCurrentFrame(), false);
	}

	public void setVideoEditor(VideoEditor videoEditor) {
		this.videoEditor = videoEditor;

	}

	@Override
	protected void setVolumeLater() {
	}

	@Override
	protected boolean switchIsPlaying() {
		// Returns the opposite state without storing it; only setIsPlaying writes the field.
		return (isPlaying) ? false : true;
	}

	@Override
	public void updateFilters() {
		vpc.setUi(this);
		// vpc is re-pointed at this view and asked for a frame, with the flag true only when
		// paused, before the base class updates.
		vpc.showNextFrame(this, !isPlaying);
		super.updateFilters();
	}

	public void updateLabel(int showIdx) {
		int timeStamp = (int) ((showIdx / getFps(false)) * 1000.0);
		String time = StringTools.getMsToTimeString(timeStamp);
		fxLblTimestamp.setText(time);
	}

	@Override
	protected void updateTooltipAndLabel() {
		// The shown frame is one before vpc's show index, clamped at 0 as in fxHandleBtnSaveFrame;
		// e.g. index 10 gives frame 9 for the tooltip and the label.
		int frameIndex = Math.max(0, vpc.getShowFrameIndex() - 1);
		String time = getTooltipText(frameIndex);
		tooltip.setText(time);
		updateLabel(frameIndex);
	}
}
