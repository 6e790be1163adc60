/*
 * Checks the conversion of OpenCV Mats to JavaFX images: three-channel BGR and single-channel grey
 * both become opaque ARGB, and a null or empty Mat gives null.
 */
package org.op.video.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javafx.scene.image.Image;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class FxCvToolsTest {

	static {
		CvLib.loadLibrary();
	}

	@Test
	public void convertsBgrAndGreyToArgb() {
		Mat bgr = new Mat(3, 4, CvType.CV_8UC3, new Scalar(10, 20, 30));
		// put takes row 2, column 3, so the pixel is read back at x = 3, y = 2. The BGR values
		// 255, 0, 1 become ARGB 0xFF0100FF.
		bgr.put(2, 3, 255, 0, 1);
		Image img = FxCvTools.getImage(bgr);
		assertEquals(4, img.getWidth(), 0);
		assertEquals(3, img.getHeight(), 0);
		// BGR (10, 20, 30) becomes alpha 0xFF, red 0x1E (30), green 0x14 (20) and blue 0x0A (10).
		assertEquals(0xFF1E140A, img.getPixelReader().getArgb(0, 0));
		assertEquals(0xFF0100FF, img.getPixelReader().getArgb(3, 2));
		// A grey value of 7 is expected in all three colour channels.
		assertEquals(0xFF070707, FxCvTools.getImage(new Mat(2, 2, CvType.CV_8UC1, new Scalar(7))).getPixelReader().getArgb(1, 1));
		assertNull(FxCvTools.getImage(null));
		assertNull(FxCvTools.getImage(new Mat()));
	}
}
