package org.op.opencv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Loads the OpenCV native library (once) */
public class CvLib {

	private static boolean loaded = false;
	private static final List<File> extracted = new ArrayList<File>();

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
					extracted.add(new File(tmp, after[i]));
				}
			}
		}
	}

	/** removes the library's temporary copy (its own exit hook does not run when the app halts); the loaded library stays usable */
	public static synchronized void deleteExtracted() {
		for (final File dir : extracted) {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException ex) {
				// already gone
			}
		}
		extracted.clear();
	}
}
