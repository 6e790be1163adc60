/*
 * Checks CvTools image file round trips and side-by-side composition. The static block loads the
 * native OpenCV library once, when the class initialises.
 */
package org.op.opencv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CvToolsTest {

	static {
		// Mat and the other OpenCV classes call native code, so the library must be loaded before
		// any test builds one.
		CvLib.loadLibrary();
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveAndLoadKeepSizeAndPixels() throws Exception {
		// 30 rows by 50 columns, all one BGR colour.
		Mat m = new Mat(30, 50, CvType.CV_8UC3, new Scalar(40, 120, 200));
		for (String ext : new String[] { "jpg", "png" }) {
			File f = tmp.newFile("a." + ext);
			CvTools.saveImg(m, f);
			Mat back = CvTools.loadImage(f.getPath());
			// The size must survive both formats.
			assertEquals(ext, m.size(), back.size());
			// png exact, jpg close
			assertEquals(ext, 0, Core.norm(m, back, Core.NORM_INF), ext.equals("png") ? 0 : 3);
		}
		// no known extension: written as JPEG
		File f = tmp.newFile("noext");
		CvTools.saveImg(m, f);
		assertEquals(m.size(), CvTools.loadImage(f.getPath()).size());
	}

	@Test
	public void sideBySideScalesRightToLeftHeight() {
		// Left is 60 wide, 40 high, three channels; right is 10 wide, 20 high, one channel. The
		// expected 40 rows and 60 + 20 columns mean right is scaled by 40 / 20 = 2 to 20x40 and
		// its grey value is copied into all three channels.
		Mat l = new Mat(40, 60, CvType.CV_8UC3, new Scalar(0, 0, 255)), r = new Mat(20, 10, CvType.CV_8UC1, new Scalar(9));
		Mat s = CvTools.getSideBySide(l, r);
		assertEquals(40, s.rows());
		assertEquals(60 + 20, s.cols());
		assertArrayEquals(new double[] { 0, 0, 255 }, s.get(5, 5), 0);
		// Column 70 lies in the right part, columns 60 to 79.
		assertArrayEquals(new double[] { 9, 9, 9 }, s.get(5, 70), 0);
	}
}
