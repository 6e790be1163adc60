package org.op.opencv;

/** Loads the OpenCV native library (once) */
public class CvLib {

	private static boolean loaded = false;

	public static synchronized void loadLibrary() {
		if (!loaded) {
			nu.pattern.OpenCV.loadLocally();
			loaded = true;
		}
	}
}
