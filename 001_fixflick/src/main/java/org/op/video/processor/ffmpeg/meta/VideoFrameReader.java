package org.op.video.processor.ffmpeg.meta;

import java.io.IOException;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Reads single frames of a job's file.
 */
public class VideoFrameReader {

	private final Job job;


	public VideoFrameReader(Job job) {
		this.job = job;
	}

	/**
	 * @param time position as ffmpeg takes it for -ss, e.g. "00:01:02.040" or "62.04"
	 * @return the frame at that time (BGR)
	 */
	public Mat getFrame(String time) throws IOException {
		final FfMpegExecutor ex = FfMpegExecutor.create();
		for (String a : new String[] { "-ss", time, "-i", job.getFileName(), "-frames:v", "1", "-f", "image2pipe",
				"-vcodec", "bmp", "pipe:1" })
			ex.addArgument(a);
		ex.execute(true, "R");
		final byte[] bmp = ex.getInputStream().readAllBytes();
		ex.waitFor();
		if (bmp.length == 0)
			throw new IOException("No frame at " + time + " in " + job.getFileName() + ": " + ex.getErrorText());
		return Imgcodecs.imdecode(new MatOfByte(bmp), Imgcodecs.IMREAD_COLOR);
	}

}
