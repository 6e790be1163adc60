/*
 * Builds a synthetic flickering clip and then tries to remove the flicker. Both tests work on the
 * HSV value channel. createFlickerVideo shifts each copy of one image by a random brightness
 * offset. testDeflicker reads those frames back, estimates each frame-to-frame brightness step,
 * and subtracts the running total so that every frame matches frame 0. Both tests write their
 * frames to a video through TestPlayground, and testDeflicker needs the files that
 * createFlickerVideo saves first.
 */
package np.app.fixflick.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import np.app.fixflick.FxApp;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.video.analyzer.ExposureDifference;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class TestDeflicker {

	static {
		CvLib.loadLibrary();

		// init app
		@SuppressWarnings("unused")
		FxApp app = new FxApp();
	}

	/**
	 * A pixel whose absolute brightness change between frames exceeds this value is left out of
	 * the mean.
	 */
	private static int threshold = 40;

	@Test
	public void createFlickerVideo() {

		int frames = 50;
		Mat[] allFrames = new Mat[frames];

		Mat frame0 = CvTools.loadImage("e:/temp/flicker_frame1.jpg");
		frame0 = CvTools.resize(frame0, new Size(1920, 1080));

		Mat f = frame0;
		allFrames[0] = f;

		Random r = new Random();
		CvTools.saveImg(f, "e:/temp/flicker/f0.jpg");

		for (int i = 1; i < frames; i++) {

			f = frame0.clone();

			// convert to hsv, channel 2 holds the brightness
			f = CvTools.convertColorMode(f, Imgproc.COLOR_BGR2HSV);

			List<Mat> channels = new ArrayList<>();
			Core.split(f, channels);

			// nextInt(19) returns 0..18, so after +1 and the random sign the offset is ±1..±19 and
			// never zero.
			int rnd = r.nextInt(19);
			rnd += 1;

			if (r.nextBoolean()) {
				rnd = -rnd;
			}

			// The addition on the 8-bit channel saturates at 0 and 255, so pixels near those
			// limits shift by less than rnd.
			Core.add(channels.get(2), new Scalar(rnd), channels.get(2));

			Core.merge(channels, f);

			// back to bgr
			f = CvTools.convertColorMode(f, Imgproc.COLOR_HSV2BGR);
			allFrames[i] = f;

			CvTools.saveImg(f, "e:/temp/flicker/f" + i + ".jpg");
		}

		TestPlayground play = new TestPlayground();
		play.createVid(allFrames, "e:/temp/flicker/flickering.mp4");

	}

	/**
	 * Rebuilds a BGR frame from the hue and saturation channels plus the given brightness channel
	 * y.
	 */
	private static Mat buildFrame(List<Mat> channels, Mat y, String imgPath, boolean doSave) {

		List<Mat> lst = new ArrayList<Mat>();
		lst.add(channels.get(0));
		lst.add(channels.get(1));
		lst.add(y);

		Mat img = new Mat(channels.get(0).size(), CvType.CV_8UC3);
		Core.merge(lst, img);
		img = CvTools.convertColorMode(img, Imgproc.COLOR_HSV2BGR);
		return img;

	}

	@Test
	public void testDeflicker() {

		Mat[] origFrames = new Mat[50];
		Mat[] fixedFrames = new Mat[50];

		// 1) load all frames into memory and convert to hsv
		ArrayList<ArrayList<Mat>> channels = new ArrayList<>();

		for (int i = 0; i < 50; i++) {
			origFrames[i] = CvTools.loadImage("e:/temp/flicker/f" + i + ".jpg");
			origFrames[i] = CvTools.convertColorMode(origFrames[i], Imgproc.COLOR_BGR2HSV);

			ArrayList<Mat> r = new ArrayList<>();
			Core.split(origFrames[i], r);
			channels.add(r);
		}

		// 2) calculate exposure difference relative to frame to fix
		int accum = 0;
		for (int i = 0; i < 49; i++) {

			// The channels are cloned so that the type conversion below leaves the stored 8-bit
			// channels intact.
			Mat a = channels.get(i).get(2).clone();
			Mat b = channels.get(i + 1).get(2).clone();

			// Converting Mat to 16bit → else looses precision!
			a.convertTo(a, CvType.CV_16SC1);
			// With signed 16-bit values b-a can go negative; 8-bit unsigned subtraction would
			// clamp those values to 0.
			b.convertTo(b, CvType.CV_16SC1);

			ExposureDifference t = new ExposureDifference();

			// EXPOSURE DIFF
			Mat diff = new Mat(a.size(), CvType.CV_16SC1);
			Core.subtract(b, a, diff);

			// make diff positive for thresholding
			boolean isNegative = false;
			Scalar res = Core.mean(diff);
			// THRESH_BINARY_INV sets 1 where the value is at most the threshold, so every negative
			// pixel would pass; the sign is flipped to make a mostly darker step positive first.
			// Example: a step of about -10 becomes +10, and pixels up to 40 pass.
			if (res.val[0] < 0) {
				isNegative = true;
				Core.multiply(diff, new Scalar(-1), diff);
			}

			// mask of pixels whose diff is at most the threshold
			Mat m = new Mat(a.size(), CvType.CV_8U);
			// is 0 OR 1
			Imgproc.threshold(diff, m, threshold, 1, Imgproc.THRESH_BINARY_INV);
			// The threshold output keeps the 16-bit type, and Core.mean needs an 8-bit mask.
			m.convertTo(m, CvType.CV_8U);

			if (isNegative) {
				// The sign is restored so that the masked mean keeps the direction of the step.
				Core.multiply(diff, new Scalar(-1), diff);
			}

			res = Core.mean(diff, m);
			t.setExpDiff((int) Math.round(res.val[0]));

			double gv = t.getExpDiff();
			// accum is the total drift from frame 0. Example: steps of +5 and then -3 give accum 5
			// and then 2, so frame 2 is darkened by 2.
			accum += gv;

			System.out.println(gv + " " + accum);

			// subtract the accumulated difference from the next frame
			Mat curFrame = channels.get(i + 1).get(2).clone();
			Core.subtract(curFrame, new Scalar(accum), curFrame);

			// Frame 0 is the reference and is stored unchanged.
			if (i == 0) {
				fixedFrames[0] = buildFrame(channels.get(i), channels.get(i).get(2).clone(),
						"e:/temp/deflicker/deflick_" + (i + 1) + ".jpg", false);
			}
			fixedFrames[i + 1] = buildFrame(channels.get(i + 1), curFrame,
					"e:/temp/deflicker/deflick_" + (i + 2) + ".jpg", false);

		}

		TestPlayground play = new TestPlayground();
		play.createVid(fixedFrames, "e:/temp/flicker/deflickered.mp4");

	}

}
