package org.op.tools.misc;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;

/** Reads resource streams. */
public class ResourceLoader{

	/** copies the stream to a new temp file (deleted at shutdown) and closes it; null on failure */
	public static File saveResourceToTempDir(final InputStream is, final String extension){
		if (is==null){
			return null;
		}
		try (InputStream in = is){
			final File file = FileTools.createTempFile("res", extension);
			Files.copy(in, file.toPath());
			return file;
		}catch (Exception ex){
			JavaApplication.log(ex);
			return null;
		}
	}

	/** the whole stream as UTF-8 text, closing it; null on failure */
	public static String getString(final InputStream is){
		if (is==null){
			return null;
		}
		try (InputStream in = is){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}catch (Exception ex){
			JavaApplication.log(ex);
			return null;
		}
	}

}
