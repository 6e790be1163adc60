/*
 * Runs every named effect in EffectsLibrary on a random frame. Each one must keep size and type,
 * change the pixels and leave its input unchanged, and unknown, empty or null names must give
 * null.
 */
package org.op.opencv.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class EffectsLibraryTest {

	static {
		CvLib.loadLibrary();
	}

	@Test
	public void everyEffectChangesTheFrame() {
		Mat frame = new Mat(24, 32, CvType.CV_8UC3);
		// Uniform random values 0 to 255 per channel, so nearly any effect changes them.
		Core.randu(frame, 0, 256);
		Mat copy = frame.clone();
		EffectsLibrary lib = new EffectsLibrary();
		assertTrue(lib.getEffectNames().size() >= 6);
		for (String name : lib.getEffectNames()) {
			Mat out = lib.getEffect(name).apply(frame);
			assertEquals(name, frame.size(), out.size());
			assertEquals(name, CvType.CV_8UC3, out.type());
			Mat diff = new Mat();
			Core.absdiff(frame, out, diff);
			Scalar s = Core.sumElems(diff);
			// The summed absolute difference over three channels must exceed 1 per value on
			// average, i.e. more than 24 * 32 * 3 = 2304.
			assertTrue(name, s.val[0] + s.val[1] + s.val[2] > frame.total() * 3);
		}
		// Compared with the clone taken before the loop, so apply must not write into its input.
		assertEquals(0, Core.norm(frame, copy), 0);
		assertNull(lib.getEffect("none"));
		assertNull(lib.getEffect(""));
		assertNull(lib.getEffect(null));
	}
}
