package org.op.video.job;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.analyzer.AnalysisData;
import org.op.video.filter.ImageFilter;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * One input file (a video or a single photo) with all its settings.
 * Changes of the settings are handed to the {@link IJobPersistor} (saving, undo steps).
 */
public class Job {

	//---------- CLASS ----------------------------------------------------------------------------

	private static volatile IJobPersistor persistor = null;
	private static final int THUMB_WIDTH = 200;

	public static void setPersistor(IJobPersistor p) {
		persistor = p;
	}

	/**
	 * Creates a job from a file and loads its stored settings.
	 * @throws JobCreateException when the file is missing or can't be read as video or image
	 */
	public static Job getJob(String filePath) throws JobCreateException {
		// String.valueOf avoids a NullPointerException; the null check follows.
		File file = new File(String.valueOf(filePath));
		if (filePath == null || !file.isFile() || !file.canRead()) {
			throw new JobCreateException("Can't read file: " + filePath, null);
		}
		VideoInfo info;
		try {
			info = VideoInfo.probe(filePath);
		} catch (Exception e) {
			throw new JobCreateException("Not a readable video or image: " + filePath, e);
		}
		Job job = new Job(filePath, info, info.isImage(), false);
		try {
			Mat first = job.image ? CvTools.loadImage(filePath) : new VideoFrameReader(job).getFrame(StringTools.getMsToTimeString(0));
			if (first != null && !first.empty()) {
				// Height keeps the aspect ratio with integer division: 1920 x 1080 gives 200 x
				// 112.
				job.thumbnail = CvTools.resize(first, new Size(THUMB_WIDTH, THUMB_WIDTH * first.height() / first.width()));
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		// loading is still true here, so setters called by loadSettings don't save or fire
		// observers. The finally clears it even when loading fails.
		try {
			IJobPersistor p = persistor;
			if (p != null) {
				p.loadSettings(job);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			job.loading = false;
		}
		return job;
	}

	/**
	 * @return an empty job that only holds settings (never saved)
	 */
	public static Job getJobDummy() {
		// fileName is null, so changed() never saves it.
		Job job = new Job(null, null, false, false);
		job.loading = false;
		return job;
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	public final List<Delegs.VoidObserver> observersDataReset = new CopyOnWriteArrayList<>();
	public final List<Delegs.VoidObserver> observersThumbnailReset = new CopyOnWriteArrayList<>();

	private final String fileName;
	private final boolean joblet;
	private final CutSections cutSections;
	private final List<String> savedSettingsXml = new CopyOnWriteArrayList<>();
	private final TreeMap<Long, Mat> videoThumbnails = new TreeMap<>();
	private final Object thumbLock = new Object();

	private VideoInfo videoInfo;
	private boolean image;
	private AnalysisData analysisData = new AnalysisData();
	private JobParts jobParts;
	private OutputSettings outputSettings;
	private boolean interlaced = false;
	private volatile boolean undoingOrRedoing = false;
	/** true while the job is created or its settings are parsed: no saving then */
	volatile boolean loading = true;
	private volatile int playerCurrentFrame = 0;
	private Mat thumbnail = null;
	private Mat thumbnailFiltered = null;
	private boolean thumbnailDirty = true;
	private File audioFile = null;
	private boolean audioExtracted = false;


	private Job(String fileName, VideoInfo info, boolean image, boolean joblet) {
		this.fileName = fileName;
		this.videoInfo = info;
		this.image = image;
		this.joblet = joblet;
		jobParts = new JobParts(this);
		outputSettings = new OutputSettings(this);
		cutSections = new CutSections(this);
		// Every job starts with one cut section; createJoblet relies on index 0.
		cutSections.add(new CutSection(this));
	}

	/**
	 * @return a job rendering only the given section: shares file, video info and analysis data
	 * with this job and uses the section's parts if it overrides them; never saved
	 */
	Job createJoblet(CutSection section) {
		// joblet = true keeps changed() from saving. Analysis data, output settings and, without
		// an override, the parts are the same objects as this job's, so changes made through
		// either job show in both.
		Job j = new Job(fileName, videoInfo, image, true);
		j.analysisData = analysisData;
		j.jobParts = section.isOverrideJobParts() ? section.getJobParts() : jobParts;
		j.outputSettings = outputSettings;
		j.interlaced = interlaced;
		j.thumbnail = thumbnail;
		CutSection cs = j.cutSections.get(0);
		cs.setStartFrame(section.getStartFrame());
		cs.setEndFrame(section.getEndFrame());
		j.loading = false;
		return j;
	}

	/**
	 * Notifies that a setting changed: saves it (real file jobs only), resets the filtered thumbnail.
	 */
	public void changed(boolean triggerDataReset) {
		// While loading, nothing is saved, the thumbnail isn't reset and no observer runs.
		if (loading) {
			return;
		}
		IJobPersistor p = persistor;
		// Dummies have no file name and joblets are never saved.
		if (p != null && fileName != null && !joblet) {
			p.saveSettings(this, undoingOrRedoing);
		}
		synchronized (thumbLock) {
			thumbnailDirty = true;
		}
		// Observers run outside thumbLock.
		fire(observersThumbnailReset);
		if (triggerDataReset) {
			triggerDataReset();
		}
	}

	public void triggerDataReset() {
		fire(observersDataReset);
	}

	/**
	 * The copy-on-write lists allow observers to be added or removed while firing.
	 */
	private static void fire(List<Delegs.VoidObserver> observers) {
		for (Delegs.VoidObserver o : observers) {
			o.invoke();
		}
	}

	public void setUndoingOrRedoing(boolean b) {
		undoingOrRedoing = b;
	}

	public String getFileName() {
		return fileName;
	}

	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(VideoInfo info) {
		this.videoInfo = info;
	}

	public boolean isImage() {
		return image;
	}

	public void setIsImage(boolean b) {
		this.image = b;
	}

	public CutSections getCutSections() {
		return cutSections;
	}

	public JobParts getJobParts() {
		return jobParts;
	}

	public OutputSettings getOutputSettings() {
		return outputSettings;
	}

	public AnalysisData getAnalysisData() {
		return analysisData;
	}

	public List<String> getSavedSettingsXml() {
		return savedSettingsXml;
	}

	public boolean isInterlaced() {
		return interlaced;
	}

	public void setInterlaced(boolean b) {
		if (interlaced != b) {
			interlaced = b;
			changed(false);
		}
	}

	public int getPlayerCurrentFrame() {
		return playerCurrentFrame;
	}

	public void setPlayerCurrentFrame(int frame) {
		this.playerCurrentFrame = frame;
	}

	/**
	 * @return the frame rate, 25 when unknown
	 */
	public double getFps() {
		double fps = videoInfo != null && videoInfo.getVideo() != null ? videoInfo.getVideo().getFrameRate() : 0;
		return fps > 0 ? fps : 25;
	}

	public int getFramesCount() {
		if (image) {
			return 1;
		}
		// 0 when there is no video stream info.
		return videoInfo != null && videoInfo.getVideo() != null ? videoInfo.getVideo().getFramesCount() : 0;
	}

	public Size getOriginalSize() {
		if (videoInfo == null || videoInfo.getVideo() == null) {
			return new Size(0, 0);
		}
		return new Size(videoInfo.getVideo().getWidth(), videoInfo.getVideo().getHeight());
	}

	/**
	 * @return the human readable meta data of the file
	 */
	public String getMetaInfo() {
		String meta = videoInfo != null ? videoInfo.getMetaText() : null;
		return meta != null ? meta : "";
	}

	/**
	 * @return the camera whose name appears in the file's meta data (the longest match), or null
	 */
	public Camera getCamera() {
		String meta = getMetaInfo().toLowerCase();
		// Without a newline indexOf gives -1, so the whole text is kept.
		meta = meta.substring(meta.indexOf('\n') + 1); // without the file name
		String found = null;
		if (!meta.isEmpty()) {
			for (String name : CameraLibrary.getInstance().getCameraDisplayNamesSorted()) {
				// Blank names are skipped because contains("") is always true. Among several
				// matches the longest name wins, so "x 2" beats "x".
				if (name.trim().length() > 0 && meta.contains(name.toLowerCase()) && (found == null || name.length() > found.length())) {
					found = name;
				}
			}
		}
		return found != null ? CameraLibrary.getInstance().getCameraByDisplayName(found) : null;
	}

	/**
	 * @return new filter instances for the job's settings
	 */
	public List<ImageFilter> getFilters(boolean preview) {
		return ImageFilter.createFilters(preview);
	}

	/** Replaces the thumbnail (the mini player's shown frame); the lists take it at the next change. */
	public void setThumbnail(Mat m) {
		synchronized (thumbLock) {
			// Stores a clone, so the caller may release its Mat.
			thumbnail = m != null ? m.clone() : null;
			thumbnailDirty = true;
		}
	}

	/** @return the thumbnail without filters, or null */
	public Mat getThumbnail() {
		synchronized (thumbLock) {
			// Returns the stored Mat itself; releasing it would break later filtering.
			return thumbnail;
		}
	}

	/**
	 * @return the thumbnail with the job's filters applied (recomputed after a change), or null
	 */
	public Mat getThumbnailFiltered() {
		synchronized (thumbLock) {
			if (thumbnail == null) {
				return null;
			}
			// Filtering happens lazily on the first request after a change.
			if (thumbnailDirty || thumbnailFiltered == null) {
				thumbnailDirty = false;
				try {
					// The filters get a clone, so thumbnail is never the Mat they work on.
					Image2Process i2p = new Image2Process(0, 0, thumbnail.clone(), this);
					ImageFilter.applyAll(getFilters(true), i2p);
					thumbnailFiltered = i2p.getMat();
				} catch (Exception e) {
					JavaApplication.log(e);
					// On failure the unfiltered thumbnail is shown.
					thumbnailFiltered = thumbnail;
				}
			}
			return thumbnailFiltered;
		}
	}

	public void addVideoThumbnail(long ms, Mat m) {
		// videoThumbnails is guarded by its own monitor, not thumbLock.
		synchronized (videoThumbnails) {
			videoThumbnails.put(ms, m);
		}
	}

	/**
	 * @return the extracted thumbnail nearest to the time, or null if there is none
	 */
	public Mat getVideoThumbnail(long ms) {
		synchronized (videoThumbnails) {
			Map.Entry<Long, Mat> lo = videoThumbnails.floorEntry(ms);
			Map.Entry<Long, Mat> hi = videoThumbnails.ceilingEntry(ms);
			// Ties go to the earlier frame: entries at 1000 and 2000 with ms 1500 give 1000.
			if (lo == null || (hi != null && hi.getKey() - ms < ms - lo.getKey())) {
				lo = hi;
			}
			return lo != null ? lo.getValue() : null;
		}
	}

	/**
	 * Extracts the audio track once (to a temporary wav file).
	 * @return the audio file, or null when there is no audio
	 */
	public synchronized File getAudioFile() {
		if (!audioExtracted) {
			// Set before extracting, so extraction is tried only once. After a failure null is
			// returned from then on.
			audioExtracted = true;
			if (!image && videoInfo != null && videoInfo.hasAudio()) {
				try {
					File f = FileTools.createTempFile("audio", "wav");
					FfMpegExecutor ffmpeg = FfMpegExecutor.create();
					// -y overwrites the temp file already created, -vn drops the video, and the
					// audio becomes 16 bit PCM.
					for (String arg : new String[] { "-y", "-v", "error", "-i", fileName, "-vn", "-acodec", "pcm_s16le", f.getAbsolutePath() }) {
						ffmpeg.addArgument(arg);
					}
					ffmpeg.execute(true, "");
					// The file is kept only on exit code 0 and non-empty output.
					if (ffmpeg.waitFor() == 0 && f.length() > 0) {
						audioFile = f;
					}
				} catch (Exception e) {
					JavaApplication.log(e);
				}
			}
		}
		return audioFile;
	}

}
