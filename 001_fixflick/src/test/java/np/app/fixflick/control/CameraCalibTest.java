/*
 * Checks that the camera calibration controller builds and stores a camera profile only when it
 * has enough chessboard photos. photo renders a chessboard, warps it with a per-view perspective
 * and a radial remap, then writes it to the temporary folder. The test loads the controller from
 * its FXML and refuses calibration with two photos. It then accepts six photos and reads the
 * stored profile back from the camera library by its display name.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.FxTestKit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraCalibTest {

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/** a 10x7 chessboard (9x6 inner corners) seen in perspective, with barrel distortion */
	private String photo(int view) {
		// A white 640x480 single-channel canvas; the squares are drawn in black on it.
		Mat board=new Mat(480, 640, CvType.CV_8UC1, new Scalar(255));
		for (int y=0; y < 7; y++) {
			for (int x=0; x < 10; x++) {
				// The squares are 40 px, spanning x 120..519 and y 100..379; a 10x7 grid of
				// squares gives the 9x6 inner corners passed to calibrate.
				if ((x + y) % 2 == 0) {
					Imgproc.rectangle(board, new Point(120 + x * 40, 100 + y * 40), new Point(159 + x * 40, 139 + y * 40), new Scalar(0), -1);
				}
			}
		}
		// view%3 gives dx of -70, 0 or 70 and integer view/3 gives dy of -45 or 45, so views 0..5
		// get six different tilts.
		double dx=(view % 3 - 1) * 70, dy=(view / 3 - 0.5) * 90;
		// Only the edges on the shifted side move in; for view 0 (dx -70, dy -45) the corners map
		// to (0,0), (570,45), (570,435) and (0,480).
		Mat warped=new Mat(), h=Imgproc.getPerspectiveTransform(
				new MatOfPoint2f(new Point(0, 0), new Point(640, 0), new Point(640, 480), new Point(0, 480)),
				new MatOfPoint2f(new Point(Math.max(0, dx), Math.max(0, dy)), new Point(640 + Math.min(0, dx), Math.max(0, -dy)),
						new Point(640 + Math.min(0, dx), 480 - Math.max(0, -dy)), new Point(Math.max(0, dx), 480 - Math.max(0, dy))));
		Imgproc.warpPerspective(board, warped, h, board.size(), Imgproc.INTER_LINEAR, 0, new Scalar(255));
		Mat mapX=new Mat(480, 640, CvType.CV_32FC1), mapY=new Mat(480, 640, CvType.CV_32FC1), out=new Mat();
		for (int y=0; y < 480; y++) {
			for (int x=0; x < 640; x++) {
				// Each output pixel samples farther from the centre as r2 grows, which pulls the
				// edges inward; at (640,240) r2 is 1 and f is 1.12, so it samples x 678.4, outside
				// the picture, and gets the white border.
				double r2=(Math.pow(x - 320, 2) + Math.pow(y - 240, 2)) / (320 * 320), f=1 + 0.12 * r2;
				mapX.put(y, x, 320 + (x - 320) * f);
				mapY.put(y, x, 240 + (y - 240) * f);
			}
		}
		Imgproc.remap(warped, out, mapX, mapY, Imgproc.INTER_LINEAR, 0, new Scalar(255));
		String path=new File(tmp.getRoot(), "board" + view + ".png").getPath();
		Imgcodecs.imwrite(path, out);
		return path;
	}

	@Test
	public void createsAProfileFromChessboardPhotos() throws Exception {
		FxTestKit.start();
		// The controller is loaded on the FX thread through the test kit, as the other control
		// tests do.
		FxRootControl<CameraCalib> rc=FxTestKit.fx(() -> FxTools.load("/np/app/fixflick/view/CameraCalib.fxml"));
		List<String> photos=new ArrayList<>();
		for (int i=0; i < 6; i++) {
			photos.add(photo(i));
		}
		// The nanoTime suffix keeps the display name unique across runs, since the camera library
		// is a shared singleton.
		String name="cam \"A&B\" <1> " + System.nanoTime(); // a name that XML must escape
		// Two photos are refused: a non-null result comes back and no camera is stored under the
		// name.
		assertNotNull(rc.controller.calibrate(name, photos.subList(0, 2), 9, 6));
		assertNull(CameraLibrary.getInstance().getCameraByDisplayName(name));

		// With all six views calibrate returns null, and the profile can then be found.
		assertNull(rc.controller.calibrate(name, photos, 9, 6));
		CalibData calib=CameraLibrary.getInstance().getCameraByDisplayName(name).getCalibData();
		assertEquals(new Size(640, 480), calib.calibSize);
		// In OpenCV's coefficient layout entry (0,0) is k1, which comes out negative for the
		// barrel remap drawn in photo.
		assertTrue("barrel distortion: k1 < 0", calib.distortionCoeffs.get(0, 0)[0] < 0);
	}
}
