package org.op.opencv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.files.FileTools;

/** Loads the OpenCV native library (once) */
public class CvLib {

	private static boolean loaded = false;

	public static synchronized void loadLibrary() {
		if (!loaded) {
			final File tmp = new File(System.getProperty("java.io.tmpdir"));
			final String[] listed = tmp.list();
			final List<String> before = listed == null ? new ArrayList<String>() : Arrays.asList(listed);
			nu.pattern.OpenCV.loadLocally();
			loaded = true;
			final String[] after = tmp.list();
			for (int i = 0; after != null && i < after.length; i++) {
				if (after[i].startsWith("opencv_openpnp") && !before.contains(after[i])) {
					// the library's temporary copy: its own exit hook does not run when the app halts
					FileTools.addTempFile(new File(tmp, after[i]));
				}
			}
		}
	}
}
