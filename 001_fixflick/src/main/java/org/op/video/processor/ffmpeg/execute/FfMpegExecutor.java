package org.op.video.processor.ffmpeg.execute;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.ThreadTools;

/**
 * Runs one ffmpeg process (the program found on the PATH).
 * stderr is drained on a thread and its last part kept for error messages.
 */
public class FfMpegExecutor {

	//---------- CLASS ----------------------------------------------------------------------------

	private static final int MAX_ERR_TEXT = 16000;

	private static final Set<FfMpegExecutor> running = ConcurrentHashMap.newKeySet();

	public static FfMpegExecutor create() {
		return new FfMpegExecutor();
	}

	/**
	 * Ends every ffmpeg process still running.
	 */
	public static void destroyAll() {
		for (FfMpegExecutor e : running)
			e.kill();
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	private final List<String> args = new ArrayList<>();
	private final StringBuilder errText = new StringBuilder();
	private volatile Process process;
	private BufferedOutputStream stdin;
	private volatile boolean stdinClosed = false;
	private Thread errThread;


	//-------------------------------------------------------------------------
	// PUBLIC METHODS


	public void addArgument(String arg) {
		args.add(arg);
	}

	/**
	 * Starts ffmpeg with the arguments added.
	 *
	 * @param async false: waits until ffmpeg has finished
	 * @param mode "W": stdin is open for writing (getOutputStream), "R": stdout is readable (getInputStream);
	 *             otherwise stdin gets no input and stdout is discarded.
	 */
	public void execute(boolean async, String mode) throws IOException {
		final boolean write = mode != null && mode.contains("W");
		final boolean read = mode != null && mode.contains("R");
		final List<String> cmd = new ArrayList<>();
		cmd.add("ffmpeg");
		cmd.add("-hide_banner");
		if (!write)
			cmd.add("-nostdin");
		cmd.addAll(args);
		final ProcessBuilder pb = new ProcessBuilder(cmd);
		if (!read)
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		process = ProcessTools.start(pb);
		running.add(this);
		if (!write)
			process.getOutputStream().close();
		stdin = new BufferedOutputStream(process.getOutputStream(), 1 << 16) {
			@Override
			public void close() throws IOException {
				stdinClosed = true;
				super.close();
			}
		};
		final InputStream err = process.getErrorStream();
		errThread = ThreadTools.getThread(() -> drainErr(err));
		errThread.setDaemon(true);
		errThread.start();
		if (!async)
			waitFor();
	}

	/**
	 * @return ffmpeg's stdin (mode "W"). Closing it tells ffmpeg that the input is complete.
	 */
	public OutputStream getOutputStream() {
		return stdin;
	}

	/**
	 * @return ffmpeg's stdout (mode "R")
	 */
	public InputStream getInputStream() {
		return process.getInputStream();
	}

	/**
	 * Waits until ffmpeg ends.
	 *
	 * @return its exit code (-1 when interrupted or never started)
	 */
	public int waitFor() {
		if (process == null)
			return -1;
		try {
			final int rc = process.waitFor();
			errThread.join(2000);
			return rc;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			running.remove(this);
		}
	}

	/**
	 * Ends ffmpeg. When its stdin has been closed (the input is complete), ffmpeg is first given
	 * time to finish writing its output; otherwise it is ended at once.
	 */
	public void destroy() {
		if (process == null)
			return;
		if (stdinClosed) {
			try {
				process.waitFor(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		kill();
	}

	/**
	 * @return the last part of what ffmpeg wrote to stderr
	 */
	public String getErrorText() {
		synchronized (errText) {
			return errText.toString();
		}
	}


	//-------------------------------------------------------------------------
	// PRIVATE METHODS


	private void kill() {
		if (process != null && process.isAlive())
			process.destroy();
		running.remove(this);
	}

	private void drainErr(InputStream err) {
		final char[] buf = new char[4096];
		try (Reader r = new InputStreamReader(err, StandardCharsets.UTF_8)) {
			int n;
			while ((n = r.read(buf)) > 0) {
				synchronized (errText) {
					errText.append(buf, 0, n);
					if (errText.length() > MAX_ERR_TEXT)
						errText.delete(0, errText.length() - MAX_ERR_TEXT / 2);
				}
			}
		} catch (IOException e) {
			// process ended
		}
	}

}
