package org.op.video.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import np.app.fixflick.control.VideoPlayerAudioFx;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.filter.ImageFilter;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Plays the job of one VideoPlayerUi at a time. A loader thread decodes frames with ffmpeg around the shown
 * index (the view's getNrFrameToFetchBeforeCurrent() before it, more after it) and filters them; a player
 * thread shows them, one per frame period while playing. Methods taking a VideoPlayerUi do nothing unless it
 * is the current view (setUi). The shown frame is getShowFrameIndex()-1.
 */
public class VideoPlayerC {

	private static final VideoPlayerC instance = new VideoPlayerC();
	private static final long READ_TIMEOUT_MS = 20000;

	/** a buffered frame; filtered == original while not filtered for generation gen or when no filter changed it */
	private static class Frame {
		final Mat original;
		volatile Mat filtered;
		volatile int gen = -1;
		volatile boolean shown = false;

		Frame(Mat m) {
			original = m;
			filtered = m;
		}
	}

	/** a running ffmpeg decode from frame pos on */
	private static class Reader {
		QpVideoFramesReader qp;
		int pos, session;
		/**
		 * Starts at creation, so the read timeout also covers a reader that never delivers.
		 */
		long lastRead = System.currentTimeMillis();
	}

	private VideoPlayerUi ui = null;
	private Job job = null;
	private int session = 0; // changes when the buffer is invalid (other job, width or deinterlace)
	private boolean deinterlaced = false; // the buffered frames were decoded with yadif
	private int showIdx = 0; // the next frame
	private int requestIdx = -1; // frame to show now, -1 = none
	private int endIdx = Integer.MAX_VALUE; // first frame ffmpeg could not deliver
	private boolean firstFrameShown = false;
	private volatile boolean playing = false;
	private boolean stopped = true;
	private volatile boolean previewFilters = true;
	private boolean sound = true;
	private boolean loadingShown = false;
	private volatile int filterGen = 0;
	private volatile List<ImageFilter> filters = null; // the preview filters, made when a job is set
	private final TreeMap<Integer, Frame> buffer = new TreeMap<>();
	private final List<Frame> trash = new ArrayList<>(); // evicted frames, released by the loader
	private Frame showing = null;
	private int showingIdx = -1;
	private Size shownSize = null;
	private VideoPlayerAudioFx audio = null;
	private Thread loader = null;

	public static VideoPlayerC getInstance() {
		return instance;
	}

	public synchronized VideoPlayerUi getUi() {
		return ui;
	}

	public synchronized Job getJob() {
		return job;
	}

	/** Makes ui the played view; another job (or decode width or deinterlace) stops playing and clears the buffer */
	public synchronized void setUi(VideoPlayerUi newUi) {
		Job j = newUi.getJob();
		boolean otherJob = j != job, deinterlace = j != null && j.isInterlaced();
		if (otherJob && ui != null && playing) {
			ui.setIsPlaying(false);
		}
		// The buffered frames were decoded for one job, one width and one deinterlace setting. A
		// change in any of them makes them unusable.
		if (otherJob || ui == null || ui.getPrefVideoWidth() != newUi.getPrefVideoWidth() || deinterlace != deinterlaced) {
			deinterlaced = deinterlace;
			if (otherJob) {
				playing = false;
				// Resumes at the job's last shown frame, clamped; a job with 0 frames gives 0.
				showIdx = j != null ? Math.max(0, Math.min(j.getPlayerCurrentFrame(), j.getFramesCount() - 1)) : 0;
				firstFrameShown = false;
				requestIdx = -1;
				showing = null;
				endIdx = Integer.MAX_VALUE;
				if (j != null) {
					filters = j.getFilters(true);
				}
			}
			shownSize = null;
			// The frames go to trash and the loader releases them outside this lock.
			clearBuffer();
			// The new session makes the running reader and any frame it still delivers stale.
			session++;
		}
		if (audio != null && (otherJob || !newUi.isAudioPlay())) {
			final VideoPlayerAudioFx a = audio;
			// The audio object is disposed on the FX thread.
			Platform.runLater(a::dispose);
			audio = null;
		}
		ui = newUi;
		job = j;
		setPreviewFilters(newUi.isPreviewFilters());
		if (audio == null && j != null && newUi.isAudioPlay()) {
			audio = new VideoPlayerAudioFx(j);
			audio.obsAudioExtraction.add(this::updateAudio);
			audio.init();
		}
		stopped = false;
		startThreads();
		notifyAll();
		if (otherJob) {
			ui.updateSlider();
		}
	}

	public synchronized void setPlaying(VideoPlayerUi u, boolean play) {
		if (u != ui || job == null) {
			return;
		}
		// Playing at the end starts again from the first frame.
		if (play && showIdx >= getFramesCount()) {
			showIdx = 0;
		}
		playing = play;
		if (play) {
			firstFrameShown = true;
			stopped = false;
		}
		ui.setIsPlaying(play);
		updateAudio();
		notifyAll();
	}

	public boolean isPlaying() {
		return playing;
	}

	/** false: the next showNextFrame shows the frame at getShowFrameIndex() */
	public synchronized void setFirstFrameShown(VideoPlayerUi u, boolean shown) {
		if (u == ui) {
			firstFrameShown = shown;
		}
	}

	public synchronized void setShowFrameIndex(VideoPlayerUi u, int index) {
		if (u == ui) {
			// The upper bound is the count itself, one past the last frame, because showIdx is the
			// next frame to show.
			showIdx = Math.max(0, Math.min(index, getFramesCount()));
		}
	}

	/** the index of the next frame to show */
	public synchronized int getShowFrameIndex() {
		return showIdx;
	}

	/**
	 * Shows the frame at getShowFrameIndex() and advances the index when no frame has been shown since the
	 * last setFirstFrameShown(false) (or setUi), else shows the current frame again (e.g. after a filter change)
	 */
	public synchronized void showNextFrame(VideoPlayerUi u, boolean andPause) {
		if (u != ui || job == null) {
			return;
		}
		int target = firstFrameShown ? showIdx - 1 : showIdx;
		request(Math.max(0, Math.min(target, getFramesCount() - 1)), andPause);
	}

	public synchronized void showPrevFrame(VideoPlayerUi u) {
		if (u == ui && job != null) {
			// showIdx - 1 is the shown frame, so showIdx - 2 is the one before it.
			request(Math.max(0, Math.min(showIdx - 2, getFramesCount() - 1)), true);
		}
	}

	private void request(int index, boolean andPause) {
		if (andPause && playing) {
			setPlaying(ui, false);
		}
		firstFrameShown = true;
		// Keeps the rule that the shown frame is showIdx - 1.
		showIdx = index + 1;
		requestIdx = index;
		stopped = false;
		if (playing) {
			updateAudio();
		}
		notifyAll();
	}

	public synchronized Mat getShowingFrameUnfiltered() {
		return showing != null ? showing.original : null;
	}

	/** The job's frame rate, times the output speed when considerSpeedAdjustment and the job changes the speed */
	public synchronized double getFps(boolean considerSpeedAdjustment) {
		if (job == null) {
			return 25;
		}
		double fps = job.getFps();
		if (considerSpeedAdjustment && job.getOutputSettings().isChangeSpeed() && job.getOutputSettings().getOutSpeed() > 0) {
			fps *= job.getOutputSettings().getOutSpeed();
		}
		return fps;
	}

	public synchronized int getJobFramesCount() {
		return job != null ? job.getFramesCount() : 0;
	}

	/** Resumes decoding after stop() */
	public synchronized void startBuffering() {
		stopped = false;
		notifyAll();
	}

	/** Stops playing and decoding; the buffer and the position stay */
	public synchronized void stop() {
		if (ui != null && playing) {
			ui.setIsPlaying(false);
		}
		playing = false;
		stopped = true;
		updateAudio();
		notifyAll();
	}

	/** Filters the shown frame again with the job's current settings and shows it; the buffered frames follow when shown */
	public void applyFilters() {
		Frame f;
		int idx;
		VideoPlayerUi u;
		synchronized (this) {
			// Buffered frames filtered for an older generation are filtered again when shown or by
			// the loader.
			filterGen++;
			f = showing;
			idx = showingIdx;
			u = ui;
		}
		if (f != null) {
			// Filtering runs outside this lock, holding only the frame's lock, so the other
			// threads are not blocked.
			ensureFiltered(f, idx);
			u.showImage(twoMats(f));
		}
		if (u != null) {
			u.setIsLoading(false);
		}
	}

	/** With false, frames are not filtered and play at the job's own rate */
	public synchronized void setPreviewFilters(boolean preview) {
		if (preview != previewFilters) {
			previewFilters = preview;
			if (showing != null) {
				// Requests the shown frame again so it is redrawn with or without filters.
				requestIdx = showingIdx;
			}
			updateAudio();
			notifyAll();
		}
	}

	public synchronized void setSound(boolean on) {
		sound = on;
		updateAudio();
	}

	/** Moves the sound to the shown frame */
	public synchronized void seekAudio() {
		if (audio != null && audio.isPlaying()) {
			final VideoPlayerAudioFx a = audio;
			final int idx = Math.max(0, showIdx - 1);
			Platform.runLater(() -> a.seek(idx));
		}
	}

	/** Plays the sound while playing, when the view plays sound, sound is on and the play rate is 1 */
	private synchronized void updateAudio() {
		if (ui == null || !ui.isAudioPlay()) {
			return;
		}
		// Sound plays only when the play rate equals the job's rate, i.e. not while a speed change
		// is previewed.
		boolean soundOk = sound && Math.abs(getPlayFps() - getFps(false)) < 1e-6;
		ui.setIsPlayingSound(soundOk);
		if (audio != null) {
			final VideoPlayerAudioFx a = audio;
			final boolean on = playing && soundOk;
			final int idx = Math.max(0, showIdx - 1);
			Platform.runLater(() -> a.playPause(on, idx));
		}
	}

	private double getPlayFps() {
		return getFps(previewFilters);
	}

	/** the job's frame count (unlimited when unknown), or fewer when ffmpeg delivered fewer */
	private int getFramesCount() {
		int n = job != null ? job.getFramesCount() : 0;
		// An unknown count (0) means unlimited, bounded by the first frame ffmpeg could not
		// deliver.
		return job != null ? Math.min(n > 0 ? n : Integer.MAX_VALUE, endIdx) : 0;
	}

	private void clearBuffer() {
		trash.addAll(buffer.values());
		buffer.clear();
	}

	/** frees the native memory of a frame that no view holds */
	private static void release(Frame f) {
		// Locking the frame keeps release from running between ensureFiltered and twoMats.
		synchronized (f) {
			if (!f.shown) {
				if (f.filtered != f.original) {
					f.filtered.release();
				}
				f.original.release();
			}
		}
	}

	private void startThreads() {
		if (loader == null) {
			loader = ThreadTools.getThread(this::loadLoop);
			loader.setName("player-loader");
			loader.setDaemon(true);
			loader.start();
			Thread t = ThreadTools.getThread(this::playLoop);
			t.setName("player");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Filters a frame for the current filter generation unless done (or filters are not previewed) */
	private void ensureFiltered(Frame f, int idx) {
		Job j = getJob();
		synchronized (f) {
			// If filterGen changes while filtering, the frame keeps the older generation and is
			// filtered again later.
			int gen = filterGen;
			if (f.gen == gen || !previewFilters || j == null) {
				return;
			}
			Mat old = f.filtered;
			try {
				// the filters set new Mats, the original stays as it is
				Image2Process i2p = new Image2Process(0, idx, f.original, j);
				i2p.setCutSectionFromJob();
				ImageFilter.applyAll(filters, i2p);
				f.filtered = i2p.getMat();
			} catch (Exception e) {
				JavaApplication.log(e);
				f.filtered = f.original;
			}
			f.gen = gen;
			// The old result is freed unless it is the original, the new result or already handed
			// to a view.
			if (old != f.original && old != f.filtered && !f.shown) {
				old.release();
			}
		}
	}

	/** Shows requested frames and, while playing, the next frame every frame period */
	private void playLoop() {
		long due = 0;
		try {
			while (true) {
				Frame f;
				int idx;
				VideoPlayerUi u;
				synchronized (this) {
					while (requestIdx < 0 && (!playing || ui == null)) {
						wait();
					}
					u = ui;
					boolean req = requestIdx >= 0;
					idx = req ? requestIdx : showIdx;
					if (!req && idx >= getFramesCount()) {
						setPlaying(ui, false);
						continue;
					}
					// A request beyond the end shows the last frame ffmpeg delivered.
					if (req && idx >= endIdx && endIdx > 0) {
						idx = requestIdx = endIdx - 1;
						showIdx = endIdx;
					}
					f = buffer.get(idx);
					if (f == null) {
						if (!loadingShown) {
							loadingShown = true;
							u.setIsLoading(true);
						}
						// The wait is woken by the loader's notifyAll. due is reset so timing
						// restarts once the frame arrives.
						wait(200);
						due = 0;
						continue;
					}
					if (req) {
						requestIdx = -1;
					}
				}
				// Filtering runs outside the lock, so the view or the buffer may change meanwhile.
				ensureFiltered(f, idx);
				TwoMats tm;
				synchronized (this) {
					// Checked again because the lock was released while filtering.
					if (u != ui || buffer.get(idx) != f) {
						continue; // other view or evicted meanwhile
					}
					tm = twoMats(f);
					showing = f;
					showingIdx = idx;
					job.setPlayerCurrentFrame(idx);
					// Advances only when no request moved showIdx meanwhile.
					if (playing && idx == showIdx) {
						showIdx = idx + 1;
					}
					if (loadingShown) {
						loadingShown = false;
						u.setIsLoading(false);
					}
					if (!f.original.size().equals(shownSize)) {
						shownSize = f.original.size();
						u.handlePlayerResized();
					}
				}
				u.showImage(tm);
				if (playing) {
					long now = System.currentTimeMillis();
					// Frames are timed from an absolute due time. If it is more than 1 s late it
					// restarts from now instead of rushing to catch up. At 25 fps the step is 40
					// ms.
					due = (due == 0 || now - due > 1000) ? now : due;
					// The 0.1 fps floor caps the step at 10 s.
					due += Math.round(1000 / Math.max(0.1, getPlayFps()));
					Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
				} else {
					due = 0;
				}
			}
		} catch (InterruptedException e) {
			// shutdown
		}
	}

	/** Keeps the frames around the shown one decoded (and filtered) */
	private void loadLoop() {
		Reader r = null;
		try {
			while (true) {
				int need = -1, width = 0, sess = 0;
				Job j = null;
				Frame stale = null;
				List<Frame> evicted;
				synchronized (this) {
					if (r != null && (r.session != session || stopped)) {
						abandon(r);
						r = null;
					}
					evicted = new ArrayList<>(trash);
					trash.clear();
					if (!stopped && job != null && ui != null) {
						int before = ui.getNrFrameToFetchBeforeCurrent();
						// At least 8 frames are decoded ahead of the shown one.
						int ahead = Math.max(8, before);
						int cur = requestIdx >= 0 ? requestIdx : showIdx;
						int from = Math.max(0, cur - before);
						int to = Math.min(getFramesCount(), cur + ahead);
						evicted.addAll(buffer.headMap(from).values());
						buffer.headMap(from).clear();
						// Frames beyond to are kept up to another `before` frames, so small moves
						// back and forth don't evict and decode the same frames again.
						evicted.addAll(buffer.tailMap(to + before).values());
						buffer.tailMap(to + before).clear();
						// Missing frames ahead come first, then those behind.
						need = firstMissing(cur, to);
						if (need < 0) {
							need = firstMissing(from, cur);
						}
						// need < 0 keeps only the first stale frame, and only when no frame is
						// missing.
						for (Map.Entry<Integer, Frame> e : buffer.subMap(cur, Math.max(cur, to)).entrySet()) {
							if (need < 0 && previewFilters && e.getValue().gen != filterGen) {
								stale = e.getValue(); // filters changed: refilter the frames ahead
								need = e.getKey();
							}
						}
						// ffmpeg decodes forward only. A reader already past need, or more than
						// `ahead` frames short of it, is replaced by one seeking to need.
						if (r != null && need >= 0 && (r.pos > need || need - r.pos > ahead)) {
							abandon(r);
							r = null;
						}
						j = job;
						sess = session;
						int ow = (int) j.getOriginalSize().width;
						// The width is capped at the original width; an unknown width uses the
						// preferred one.
						width = ow > 0 ? Math.min(ui.getPrefVideoWidth(), ow) : ui.getPrefVideoWidth();
					}
					if (need < 0 && r != null) {
						// Refreshed while idle, so the timeout counts only time spent waiting for
						// ffmpeg.
						r.lastRead = System.currentTimeMillis(); // not waiting for ffmpeg
					}
					if (need < 0 && evicted.isEmpty()) {
						wait(100);
					}
				}
				// Native memory is released outside the lock.
				evicted.forEach(VideoPlayerC::release);
				if (stale != null) {
					ensureFiltered(stale, need);
					continue;
				}
				if (need < 0) {
					continue;
				}
				if (r == null && (r = startReader(j, sess, need, width)) == null) {
					synchronized (this) {
						failed();
					}
					continue;
				}
				Image2Process ip = r.qp.getOutQueue().poll(100, TimeUnit.MILLISECONDS);
				if (ip == null || ip.getMat() == null) {
					// No frame for READ_TIMEOUT_MS counts as a timeout. A frame without a Mat is
					// the end of the stream.
					boolean timeout = ip == null && System.currentTimeMillis() - r.lastRead > READ_TIMEOUT_MS;
					if (ip != null || timeout) {
						synchronized (this) {
							if (r.session == session && r.pos < getFramesCount()) {
								// ffmpeg ends before the job's frame count: the video is shorter (or unreadable)
								JavaApplication.log("Player: no frame from ffmpeg at #" + r.pos + (timeout ? " (timeout)" : ""));
								// Only the end of the stream sets the end; a timeout leaves it
								// unchanged.
								endIdx = timeout ? endIdx : r.pos;
								// Nothing at frame 0, or a timeout, means no frames can be had.
								if (r.pos == 0 || timeout) {
									failed();
								}
								notifyAll();
							}
						}
						if (timeout) {
							abandon(r);
						}
						// The next frame needed starts a new reader.
						r = null;
					}
					continue;
				}
				r.lastRead = System.currentTimeMillis();
				Frame f = new Frame(ip.getMat());
				boolean wanted;
				synchronized (this) {
					// Checked before filtering to skip unneeded frames. It is checked again below
					// because the lock is released while filtering.
					wanted = r.session == session && !buffer.containsKey(r.pos);
				}
				if (wanted) {
					ensureFiltered(f, r.pos);
				}
				synchronized (this) {
					if (wanted && r.session == session && !buffer.containsKey(r.pos)) {
						buffer.put(r.pos, f);
						notifyAll();
					} else {
						release(f);
					}
				}
				// pos follows ffmpeg's output, so it advances even for discarded frames.
				r.pos++;
			}
		} catch (InterruptedException e) {
			// shutdown
		}
	}

	/** marks the frame as held by a view (never released here) */
	private TwoMats twoMats(Frame f) {
		synchronized (f) {
			f.shown = true;
			return new TwoMats(f.original, previewFilters ? f.filtered : f.original);
		}
	}

	private int firstMissing(int from, int to) {
		for (int i = from; i < to; i++) {
			if (!buffer.containsKey(i)) {
				return i;
			}
		}
		return -1;
	}

	/** no frames can be had: stop waiting for them */
	private void failed() {
		stopped = true;
		playing = false;
		if (ui != null) {
			ui.setIsPlaying(false);
			ui.setIsLoading(false);
			ui.hideLoadingImage();
		}
		loadingShown = false;
		requestIdx = -1;
	}

	/** decodes the job from frame #from on at the width (height keeps the aspect ratio) */
	private static Reader startReader(Job j, int session, int from, int width) {
		Reader r = new Reader();
		r.session = session;
		try {
			// yadif runs before scale. The -2 keeps the aspect ratio with an even height.
			r.qp = QpVideoFramesReader.getReader(j, QpVideoFramesReader.getSeekArgs(j, from), new String[] { "-vf", (j.isInterlaced() ? "yadif," : "") + "scale=" + width + ":-2" }, "player");
			r.qp.begin();
			r.pos = from;
			return r;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	/** ends an unneeded ffmpeg decode */
	private static void abandon(Reader r) {
		r.qp.stop();
		Image2Process ip;
		// Drains the queue so decoded Mats are not left unreleased.
		while ((ip = r.qp.getOutQueue().poll()) != null) {
			if (ip.getMat() != null) {
				ip.getMat().release();
			}
		}
	}
}
