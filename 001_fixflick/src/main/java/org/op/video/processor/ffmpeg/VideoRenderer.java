/*
 * Renders a job to a file by decoding each enabled cut section with a QpVideoFramesReader,
 * filtering it through a QpImageFilterer and writing the frames as raw BGR to the stdin of an
 * encoding ffmpeg. Sections are clipped, sorted by start and counted first, so progress is a
 * fraction of all frames. When audio is kept, a filter graph trims the same ranges from the
 * source, joins them and retimes them to the output speed. On cancel or failure the encoder is
 * destroyed and the output file deleted.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.filter.ImageFilter;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Renders a video job: its enabled cut sections (in frame order) are decoded, filtered, scaled and
 * piped as raw frames to an encoding ffmpeg, which takes the sections' audio from the source file.
 */
public class VideoRenderer {

	/**
	 * @return true when the file was written; false when canceled or failed (the partial file is deleted)
	 */
	public boolean render(Job job, String outFile, Delegs.DoubleObserver progress, BooleanSupplier canceled) {
		final OutputSettings os = job.getOutputSettings();
		final double fps = job.getFps();
		final List<int[]> ranges = new ArrayList<>();
		int total = 0;
		for (CutSection cs : job.getCutSections().getList()) {
			// Ranges are half-open and clipped to the frame count; e.g. a section 90..120 in a
			// 100-frame job gives 90..100, 10 frames.
			final int s = Math.max(0, cs.getStartFrame()), e = Math.min(job.getFramesCount(), cs.getEndFrame());
			if (cs.isEnabled() && e > s) {
				ranges.add(new int[] { s, e });
				total += e - s;
			}
		}
		if (total == 0) {
			JavaApplication.log("Nothing to render in " + job.getFileName());
			return false;
		}
		ranges.sort(Comparator.comparingInt(r -> r[0]));
		final double speed = os.isChangeSpeed() && os.getOutSpeed() > 0 ? os.getOutSpeed() : 1;
		// Rounded down to an even size and at least 2; e.g. 721 becomes 720.
		final int w = Math.max(2, (os.getOutWidth() > 0 ? os.getOutWidth() : (int) job.getOriginalSize().width) & ~1);
		final int h = Math.max(2, (os.getOutHeight() > 0 ? os.getOutHeight() : (int) job.getOriginalSize().height) & ~1);
		final boolean avi = OutputSettings.OUT_FORMAT_AVI.equals(os.getFormat());

		final FfMpegExecutor enc = FfMpegExecutor.create();
		// The declared input rate is fps times speed, so the same frames play faster or slower;
		// e.g. 25 fps at speed 2 is declared as 50.
		final List<String> args = new ArrayList<>(List.of("-f", "rawvideo", "-pix_fmt", "bgr24", "-s", w + "x" + h, "-r",
				num(fps * speed), "-i", "pipe:0"));
		if (!os.isRemoveAudio() && job.getVideoInfo().hasAudio()) {
			final StringBuilder g = new StringBuilder();
			// Each range is cut in seconds and its timestamps reset to zero, so concat joins them
			// back to back; e.g. frames 50..100 at 25 fps are 2 s to 4 s.
			for (int i = 0; i < ranges.size(); i++)
				g.append("[1:a]atrim=start=").append(num(ranges.get(i)[0] / fps)).append(":end=").append(num(ranges.get(i)[1] / fps))
						.append(",asetpts=PTS-STARTPTS[a").append(i).append("];");
			for (int i = 0; i < ranges.size(); i++)
				g.append("[a").append(i).append(']');
			g.append("concat=n=").append(ranges.size()).append(":v=0:a=1");
			// Each atempo stays within 0.5..2 by chaining; e.g. speed 5 gives 2, 2, 1.25, and
			// speed 0.2 gives 0.5, 0.5, 0.8.
			double t = speed;
			for (; t > 2; t /= 2)
				g.append(",atempo=2");
			for (; t < 0.5; t /= 0.5)
				g.append(",atempo=0.5");
			if (t != 1)
				g.append(",atempo=").append(num(t));
			args.addAll(List.of("-i", job.getFileName(), "-filter_complex", g + "[a]", "-map", "0:v", "-map", "[a]", "-c:a",
					avi ? "pcm_s16le" : "aac"));
		}
		args.addAll(avi ? List.of("-c:v", "mjpeg", "-q:v", "2", "-pix_fmt", "yuvj420p")
				: List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", "-crf", String.valueOf(getCrf(os.getQuality()))));
		args.addAll(List.of("-y", outFile));
		for (String a : args)
			enc.addArgument(a);

		final List<ImageFilter> filters = job.getFilters(false);
		final int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()));
		final byte[] buf = new byte[w * h * 3];
		final Size size = new Size(w, h);
		QpVideoFramesReader reader = null;
		// The cleanup after the loop drains the filterer only while this is set.
		QpImageFilterer open = null; // its end marker not taken yet
		int done = 0, percent = -1;
		try {
			enc.execute(true, "W");
			final OutputStream out = enc.getOutputStream();
			for (int[] r : ranges) {
				// The seek args start the reader at r[0], so this caps decoding at the range's
				// length.
				final List<String> outArgs = new ArrayList<>(List.of("-frames:v", String.valueOf(r[1] - r[0])));
				if (job.isInterlaced())
					outArgs.addAll(List.of("-vf", "yadif"));
				reader = QpVideoFramesReader.getReader(job, QpVideoFramesReader.getSeekArgs(job, r[0]), outArgs.toArray(new String[0]), "render");
				open = new QpImageFilterer(reader.getOutQueue(), threads, filters);
				open.begin();
				reader.begin();
				Image2Process i2p;
				while ((i2p = open.getOutQueue().take()).getMat() != null) {
					if (canceled.getAsBoolean())
						throw new InterruptedException("canceled");
					write(i2p.getMat(), size, buf, out);
					// Progress is reported only when the whole percent changes; e.g. with total
					// 400, frame 1 reports 0.0 and frame 4 reports 0.01.
					if ((++done) * 100 / total != percent)
						progress.invoke((percent = done * 100 / total) / 100D);
				}
				open = null;
				// The reader sets its failed flag before queuing its end marker, so after the
				// marker this check sees it.
				if (reader.isFailed())
					throw new IOException("decoding failed");
			}
			// Closing stdin ends the raw input so that ffmpeg can finish the file and exit.
			out.close();
			if (enc.waitFor() == 0) {
				progress.invoke(1);
				return true;
			}
			JavaApplication.log("Rendering " + outFile + " failed: " + enc.getErrorText());
		} catch (InterruptedException e) {
			// canceled
		} catch (Exception e) {
			JavaApplication.log(e);
			JavaApplication.log(enc.getErrorText());
		}
		// Stopping the reader and taking frames up to the end marker releases the native memory of
		// frames still queued.
		if (open != null) {
			reader.stop();
			try {
				Image2Process i2p;
				while ((i2p = open.getOutQueue().take()).getMat() != null)
					i2p.getMat().release();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		enc.destroy();
		enc.waitFor();
		new File(outFile).delete();
		return false;
	}

	/**
	 * @return the H.264 crf of the output quality 1..100 (45 .. 12)
	 */
	public static int getCrf(int quality) {
		// Quality 1 gives 45, 50 gives 29, 100 gives 12; values outside 1..100 are clamped first.
		return 45 - (Math.max(1, Math.min(100, quality)) - 1) / 3;
	}

	private static String num(double d) {
		return String.format(Locale.ROOT, "%.6f", d);
	}

	/**
	 * Writes a frame as raw BGR of the given size and releases its Mat.
	 */
	private void write(Mat m, Size size, byte[] buf, OutputStream out) throws IOException {
		Mat f = m;
		if (f.channels() != 3) {
			f = new Mat();
			// Four channels are read as BGRA, any other count as gray.
			Imgproc.cvtColor(m, f, m.channels() == 4 ? Imgproc.COLOR_BGRA2BGR : Imgproc.COLOR_GRAY2BGR);
			m.release();
		}
		if (f.width() != (int) size.width || f.height() != (int) size.height) {
			// fitted into the output size and centred on black: another aspect ratio is not distorted
			final Size fit = CvTools.getFitSize(f.size(), size);
			final Mat s = CvTools.resize(f, fit);
			f.release();
			f = new Mat();
			// An odd remainder goes to the bottom or right; e.g. height 405 in 720 leaves 315, so
			// 157 on top and 158 below.
			final int top = (int) (size.height - fit.height) / 2, left = (int) (size.width - fit.width) / 2;
			Core.copyMakeBorder(s, f, top, (int) (size.height - fit.height) - top, left, (int) (size.width - fit.width) - left, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
			s.release();
		}
		// buf holds w*h*3 bytes, one BGR frame of the output size.
		f.get(0, 0, buf);
		f.release();
		out.write(buf);
	}

}
