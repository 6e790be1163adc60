package org.op.video.processor.ffmpeg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Decodes the frames of a job's file with ffmpeg into a bounded queue (BGR Mats).
 * <p>
 * Frame indexes: the first frame gets the index of the -ss time (ceil(ss * fps)), each further frame one more,
 * or fps / r more when the output args hold "-r r" (then frames past the job's frame count are left out). The end of the stream (also after stop() or an error)
 * is an Image2Process whose getMat() is null.
 */
public class QpVideoFramesReader {

	//---------- CLASS ----------------------------------------------------------------------------

	public static final int QUEUE_SIZE = 20;

	/**
	 * @param inputArgs ffmpeg args before -i (e.g. "-ss", "5")
	 * @param outputArgs ffmpeg args after -i (e.g. "-s", "292x164", "-frames:v", "10", "-vf", "yadif")
	 * @param name names the reading thread
	 */
	public static QpVideoFramesReader getReader(Job job, String[] inputArgs, String[] outputArgs, String name) {
		return new QpVideoFramesReader(job, inputArgs, outputArgs, name);
	}

	/**
	 * @return the input args that start decoding at the frame: -ss half a frame early, so that the first frame
	 * is the frame (ceil(ss * fps)); none for frame 0
	 */
	public static String[] getSeekArgs(Job job, int frame) {
		// Seeks half a frame before the frame's time. For example, frame 10 at 25 fps gives -ss
		// 0.380000, and ceil(0.38 * 25 = 9.5) is 10, the frame wanted. Locale.ROOT keeps the dot
		// decimal separator whatever the default locale.
		return frame > 0 ? new String[] { "-ss", String.format(Locale.ROOT, "%.6f", (frame - 0.5) / job.getFps()) } : new String[0];
	}

	/**
	 * Takes plain seconds or colon-separated parts: "90", "1:30" and "0:01:30" are all 90. A part
	 * that is not a number throws NumberFormatException.
	 */
	static double seconds(String time) {
		double s = 0;
		for (String p : time.trim().split(":"))
			s = s * 60 + Double.parseDouble(p);
		return s;
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	private final Job job;
	private final String[] inArgs;
	private final String[] outArgs;
	private final String name;
	private final BlockingQueue<Image2Process> outQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);
	private final FfMpegExecutor ex = FfMpegExecutor.create();
	private volatile boolean stopped = false;
	private volatile boolean failed = false;


	private QpVideoFramesReader(Job job, String[] inputArgs, String[] outputArgs, String name) {
		this.job = job;
		this.inArgs = inputArgs;
		this.outArgs = outputArgs;
		this.name = name;
	}


	//-------------------------------------------------------------------------
	// PUBLIC METHODS


	public BlockingQueue<Image2Process> getOutQueue() {
		return outQueue;
	}

	/**
	 * @return true when decoding ended on an error, not by stop() or at the end: frames are missing before the end marker
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Starts decoding on a new thread.
	 */
	public void begin() {
		final Thread t = ThreadTools.getThread(this::read);
		t.setName("QpVideoFramesReader " + name);
		// A daemon thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Ends decoding early: the end marker follows soon (frames still queued may be dropped to make room for it).
	 */
	public void stop() {
		stopped = true;
		ex.destroy();
	}


	//-------------------------------------------------------------------------
	// PRIVATE METHODS


	private void read() {
		int n = 0;
		try {
			final double fps = job.getFps();
			final String ss = arg("-ss"), r = arg("-r");
			final List<String> args = new ArrayList<>(List.of(inArgs));
			args.addAll(List.of("-i", job.getFileName()));
			args.addAll(List.of(outArgs));
			// every decoded frame once; with -r only dropping, never repeating frames
			args.addAll(List.of("-vsync", r == null ? "passthrough" : "vfr"));
			args.addAll(List.of("-pix_fmt", "bgr24", "-f", "image2pipe", "-vcodec", "bmp", "pipe:1"));
			for (String a : args)
				ex.addArgument(a);

			// The -1e-6 keeps a product that lands a hair above a whole number from rounding up
			// one frame too far (10.000000001 would otherwise give 11).
			final int first = ss == null ? 0 : (int) Math.ceil(seconds(ss) * fps - 1e-6);
			// For example, fps 25 with "-r 5" gives step 5, so the frames get the indexes first,
			// first + 5, first + 10 and so on.
			final double step = r == null ? 1 : fps / seconds(r);
			ex.execute(true, "R");
			final DataInputStream in = new DataInputStream(new BufferedInputStream(ex.getInputStream(), 1 << 20));
			// Holds the BMP signature and the file size, which say how many bytes the rest of the
			// image takes.
			final byte[] head = new byte[6];
			while (!stopped) {
				try {
					in.readFully(head);
				} catch (EOFException e) {
					break;
				}
				// BMP: "BM" + file size (little endian)
				final int size = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
				final byte[] bmp = new byte[size];
				System.arraycopy(head, 0, bmp, 0, 6);
				// A stream cut inside an image throws EOFException here. It lands in the outer
				// catch and counts as a failure unless stopped.
				in.readFully(bmp, 6, size - 6);
				final int index = first + (int) Math.round(n * step);
				// The frame is still read, so ffmpeg never blocks on a full pipe. n is not raised,
				// so every later frame gets the same index and is dropped too.
				if (r != null && index >= job.getFramesCount())
					continue;
				final Image2Process i2p = new Image2Process(n, index, Imgcodecs.imdecode(new MatOfByte(bmp),
						Imgcodecs.IMREAD_COLOR), job);
				i2p.setCutSectionFromJob();
				if (!push(i2p))
					break;
				n++;
			}
			// Checked only after the stream has ended. A nonzero exit marks the frames read so far
			// as incomplete.
			if (!stopped && ex.waitFor() != 0) {
				failed = true;
				JavaApplication.log("ffmpeg frames reader " + name + " failed: " + ex.getErrorText());
			}
		} catch (Exception e) {
			// After stop(), the destroyed process breaks the pipe, and that exception is neither a
			// failure nor logged.
			failed = !stopped;
			if (!stopped)
				JavaApplication.log(e);
		} finally {
			ex.destroy();
			// Index -1 and a null Mat. n is the number of frames queued before it.
			final Image2Process end = new Image2Process(n, -1, null, job);
			// push() fails only once stopped. Then the queued frames are dropped, and their Mats
			// released, until the marker fits.
			while (!push(end)) {
				final List<Image2Process> dropped = new ArrayList<>();
				outQueue.drainTo(dropped);
				for (Image2Process p : dropped)
					if (p.getMat() != null)
						p.getMat().release();
			}
		}
	}

	/**
	 * The last occurrence wins, and outArgs come after inArgs. A key that is the last element has
	 * no value and is ignored.
	 */
	private String arg(String key) {
		String v = null;
		for (String[] a : new String[][] { inArgs, outArgs })
			for (int i = 0; i + 1 < a.length; i++)
				if (a[i].equals(key))
					v = a[i + 1];
		return v;
	}

	/**
	 * @return false when stopped before the frame could be queued
	 */
	private boolean push(Image2Process i2p) {
		try {
			// Offering in 100 ms steps lets stop() end the wait even when no one takes from the
			// queue.
			while (!outQueue.offer(i2p, 100, TimeUnit.MILLISECONDS))
				if (stopped)
					return false;
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

}
