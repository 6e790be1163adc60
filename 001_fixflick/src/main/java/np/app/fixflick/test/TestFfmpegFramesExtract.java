/*
 * Times the extraction of video frames through QpVideoFramesReader, which feeds a QpConsumeDebug
 * consumer. One semaphore with one permit gates each run: the test takes the permit before
 * starting, the consumer's finished observer gives it back, a second acquire blocks until that
 * happens, and the final release leaves the permit free for the next run. The tests compare a
 * direct extraction at one frame per second with scaling, extraction from a downsized file, and 30
 * single-frame seeks.
 */
package np.app.fixflick.test;

import java.util.concurrent.Semaphore;

import np.app.fixflick.FxApp;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.VideoDownsizer;
import org.op.video.processor.image.QpConsumeDebug;

public class TestFfmpegFramesExtract {

	static {
		System.out.println("==  CvLib.loadLibrary() ==");
		CvLib.loadLibrary();

		// init params
		@SuppressWarnings("unused")
		FxApp app = new FxApp(false);
	}

	/**
	 * Shared by all tests and loop iterations, so each one must end with the permit released.
	 */
	Semaphore finished = new Semaphore(1);

	@Test
	public void testOneFramePerSecondDirect() throws Exception {

		Job j = Job.getJob("E:/Dev/_tests/images_undistort/test/02 clip.mts");

		long start = System.currentTimeMillis();

		// The first array holds input options and the second holds output options: -r 1 keeps one
		// frame per second and -s scales to 292x164.
		QpVideoFramesReader nr = QpVideoFramesReader.getReader(j, new String[] {},
				new String[] { "-r", "1", "-s", "292x164" }, "test");

		QpConsumeDebug qc = new QpConsumeDebug(nr.getOutQueue());

		qc.observersFinished.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				finished.release();
			}
		});

		// The permit is taken before starting, so the acquire below waits for the finished
		// observer.
		finished.acquire();

		// start...
		nr.begin();
		qc.begin();

		// wait for finished
		finished.acquire();
		finished.release();

		long end = System.currentTimeMillis();

		System.out.println("dur=" + (end - start));

	}

	@Test
	public void testOneFramePerSecondResizeFirst() throws Exception {

		final Job j = Job.getJob("E:/Dev/_tests/images_undistort/test/02 clip.mts");

		finished.acquire();

		// downsize video
		VideoDownsizer ds = new VideoDownsizer();

		// The callback receives the name of the downsized file and starts the reader and consumer
		// on it; the test thread waits on the semaphore meanwhile.
		ds.beginDownsizeVideo("E:/Dev/_tests/images_undistort/test/02 clip.mts", 292, 164, new Delegs.StringObserver() {
			@Override
			public void invoke(final String name) {

				QpVideoFramesReader nr = null;
				try {
					nr = QpVideoFramesReader.getReader(Job.getJob(name), new String[] {},
							new String[] { "-r", "1" }, "test");
				} catch (Exception e) {
					e.printStackTrace();
				}

				QpConsumeDebug qc = new QpConsumeDebug(nr.getOutQueue());
				qc.observersFinished.add(new Delegs.VoidObserver() {
					@Override
					public void invoke() {
						finished.release();
					}
				});

				// start...
				nr.begin();
				qc.begin();

			}
		});

		// wait for finished
		finished.acquire();
		finished.release();

	}

	@Test
	public void testSingleFrameInLoop() throws Exception {

		Job j = Job.getJob("E:/Dev/_tests/images_undistort/test/02 clip.mts");

		for (int i = 0; i < 30; i++) {

			long start = System.currentTimeMillis();

			// -ss i as an input option seeks to second i, and -vframes 1 outputs a single frame,
			// so each of the 30 passes times one seek and decode.
			QpVideoFramesReader nr = QpVideoFramesReader.getReader(j, new String[] { "-ss", i + "" },
					new String[] { "-vframes", "1" }, "test");

			QpConsumeDebug qc = new QpConsumeDebug(nr.getOutQueue());

			qc.observersFinished.add(new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					finished.release();
				}
			});

			finished.acquire();

			// start...
			nr.begin();
			qc.begin();

			// wait for finished
			finished.acquire();
			finished.release();

			long end = System.currentTimeMillis();

			System.out.println("dur=" + (end - start));
		}

	}

}
