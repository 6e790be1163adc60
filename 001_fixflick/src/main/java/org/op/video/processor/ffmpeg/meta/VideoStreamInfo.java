/*
 * Holds the fixed facts of a probed video stream. When VideoInfo builds it, width and height are
 * already swapped for rotation, the frame rate is in (0, 1000], and the frame count is at least 1.
 */
package org.op.video.processor.ffmpeg.meta;

/**
 * The video stream of a probed file.
 */
public class VideoStreamInfo {

	private final int width;
	private final int height;
	private final double frameRate;
	private final int framesCount;
	private final boolean interlaced;


	public VideoStreamInfo(int width, int height, double frameRate, int framesCount, boolean interlaced) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.framesCount = framesCount;
		this.interlaced = interlaced;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public int getFramesCount() {
		return framesCount;
	}

	public boolean isInterlaced() {
		return interlaced;
	}

}
