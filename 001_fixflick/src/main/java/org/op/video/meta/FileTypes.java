package org.op.video.meta;

/**
 * File extensions (without the dot) of the media the app opens.
 */
public class FileTypes {

	public static final String[] EXT_IMAGE = { "jpg", "jpeg", "png", "bmp", "tif", "tiff" };

	public static final String[] EXT_VIDEO = { "mp4", "mov", "avi", "mkv", "mts", "m2ts", "m4v", "wmv", "mpg", "mpeg",
			"3gp", "webm" };

}
