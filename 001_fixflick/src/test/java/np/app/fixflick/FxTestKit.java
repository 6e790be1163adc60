package np.app.fixflick;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit and the app once per JVM (data in $APPDATA, never the home folder); runs code on the FX thread. */
public final class FxTestKit {

	public static synchronized void start() throws Exception {
		// The app writes its data under APPDATA, so without it the tests would touch a real user
		// folder.
		assertNotNull("APPDATA must name a test folder (surefire sets it)", System.getenv("APPDATA"));
		try {
			// startup() throws IllegalStateException when the toolkit already runs, so later test
			// classes can call start() again.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
		}
		// Closing the last window must not end the toolkit for later tests.
		Platform.setImplicitExit(false);
		fx(() -> FxApp.getApp(true));
	}

	public static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// An exception of the callable comes back wrapped in an ExecutionException, and a hang
		// ends after 60 s.
		return task.get(60, TimeUnit.SECONDS);
	}

	/** polls the condition on the FX thread for up to 60 s */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (fx(condition))
				return;
		assertTrue("timed out: " + what, false);
	}

	/** runs ffmpeg to write a test file */
	public static File ffmpeg(File out, String... input) throws Exception {
		// The command is "ffmpeg -v error -y", then the inputs, then the output path last.
		String[] cmd = new String[input.length + 5];
		cmd[0] = "ffmpeg"; cmd[1] = "-v"; cmd[2] = "error"; cmd[3] = "-y";
		System.arraycopy(input, 0, cmd, 4, input.length);
		cmd[cmd.length - 1] = out.getPath();
		// inheritIO shows ffmpeg's errors in the test output.
		assertTrue("ffmpeg failed", new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
		return out;
	}
}
