package org.op.tools.files;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.op.tools.app.JavaApplication;

/** File helpers and the temporary files removed at shutdown. */
public class FileTools{

	private static final List<File> tempFiles = new ArrayList<File>();

	/** a new, not yet existing file in the temp folder (extension with or without the dot); deleteTempFiles() removes it */
	public static File createTempFile(final String prefix, final String extension){
		final File file = new File(System.getProperty("java.io.tmpdir"), prefix+UUID.randomUUID()+(extension.startsWith(".") ? "" : ".")+extension);
		synchronized (tempFiles){
			tempFiles.add(file);
		}
		return file;
	}

	/** an existing temporary file or folder that deleteTempFiles() removes */
	public static void addTempFile(final File file){
		synchronized (tempFiles){
			tempFiles.add(file);
		}
	}

	/** deletes the temporary files, folders with their content */
	public static void deleteTempFiles(){
		synchronized (tempFiles){
			for (final File file : tempFiles){
				if (!file.exists()){
					continue;
				}
				try (Stream<Path> paths = Files.walk(file.toPath())){
					for (final Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator){
						Files.deleteIfExists(p);
					}
				}catch (Exception ex){
					JavaApplication.log(ex);
				}
			}
			tempFiles.clear();
		}
	}

	/** the folder part of a file path, null if it has none */
	public static String getPath(final String absPath){
		return new File(absPath).getParent();
	}

	/** the file name without its folder */
	public static String getFileName(final String path){
		return new File(path).getName();
	}

	/** true if the folder exists and is writable */
	public static boolean canWriteToFolder(final String folder){
		if (folder==null || folder.isEmpty()){
			return false;
		}
		final Path p = Paths.get(folder);
		return Files.isDirectory(p) && Files.isWritable(p);
	}

}
