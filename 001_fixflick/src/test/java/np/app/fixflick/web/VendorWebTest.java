/*
 * Drives the app's vendor web dialogs end to end. Class setup starts FX, runs
 * stubs/VendorServer.java as a separate Java process on a free port, and points this JVM's HTTP
 * proxy properties at it, so each dialog's own posting code reaches that process. The process
 * output collects in one shared buffer. dialog finds a showing window by its localized title, fill
 * and press drive its controls on the FX thread, and form and posted search the buffer for the
 * request the server printed. Teardown clears the proxy properties, stops the process and deletes
 * the temp file.
 */
package np.app.fixflick.web;

import static np.app.fixflick.FxTestKit.fx;
import static np.app.fixflick.FxTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.usercalib.UserCameras;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.FeedbackDialog;
import org.op.tools.fx.web.ContactUs;

/** The vendor web jobs: each dialog's own code posts to the stand-in server (stubs/VendorServer.java) through the HTTP proxy. */
public class VendorWebTest {

	/**
	 * Server process, destroyed in stopStandIn.
	 */
	private static Process server;
	/**
	 * Every line the server prints, appended by the reader thread and searched by form and the
	 * waitFor conditions; a StringBuffer because that thread and the test thread both touch it.
	 */
	private static final StringBuffer out = new StringBuffer();
	/**
	 * Temp file whose path is passed to the server process; the toolbar test rewrites its
	 * contents.
	 */
	private static File version;

	@BeforeClass
	public static void startStandIn() throws Exception {
		FxTestKit.start();
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
		// process can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		version = File.createTempFile("version", ".txt");
		// Runs the single source file with this JVM's own java launcher, relative to the working
		// directory; stderr is merged so error output also lands in out.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/VendorServer.java", "" + port, version.getPath()).redirectErrorStream(true).start();
		// Drains the process output on its own thread so the child never blocks on a full pipe and
		// the buffer keeps growing while tests wait.
		new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(l -> out.append(l).append('\n'))).start();
		// Tests may only proceed once the server has printed listening.
		waitFor("stand-in started", () -> out.indexOf("listening") >= 0);
		// Plain HTTP requests from this JVM now go to the server as a proxy, which is why form
		// searches for an absolute request line.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.destroy();
		version.delete();
	}

	/** waits for the dialog with this title (label key) and returns its root */
	private static Parent dialog(String key) throws Exception {
		// Titles are localized, so the key is first resolved through the application's labels.
		String title = JavaApplication.getLabel(key);
		Parent[] root = new Parent[1];
		// Polls all windows; peek stores the root of each matching stage, so with several matches
		// the last one counted wins. A one-element array is used because a lambda cannot assign a
		// local.
		waitFor(title, () -> Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())).peek(w -> root[0] = w.getScene().getRoot()).count() > 0);
		return root[0];
	}

	/** presses the button with this id, or the default button when id is null */
	private static void press(Parent root, String id) {
		// Queued on the FX thread without waiting. With a null id, the first default button among
		// nodes with the button style class is fired, and get throws if there is none.
		Platform.runLater(() -> ((Button) (id != null ? root.lookup(id) : root.lookupAll(".button").stream().filter(b -> ((Button) b).isDefaultButton()).findFirst().get())).fire());
	}

	/** fills the dialog's text fields in their order */
	private static void fill(Parent root, String... texts) throws Exception {
		fx(() -> {
			// Only editable inputs, in lookup order; more texts than fields throws
			// ArrayIndexOutOfBoundsException, fewer texts leave the remaining fields untouched.
			Object[] fields = root.lookupAll(".text-input").stream().filter(n -> ((TextInputControl) n).isEditable()).toArray();
			for (int i = 0; i < texts.length; i++)
				((TextInputControl) fields[i]).setText(texts[i]);
			return null;
		});
	}

	/**
	 * Returns the server output from the last request line for this script to the end, or null if
	 * none was printed yet; lastIndexOf makes a later post win over an earlier one.
	 */
	private static String form(String php) {
		int i = out.lastIndexOf("POST http://vendor.example/inapp/" + php);
		return i < 0 ? null : out.substring(i);
	}

	/** waits until the stand-in printed the form posted to php with these "name = value" lines */
	private static void posted(String php, String... fields) throws Exception {
		// Each field must appear as its own line indented by two spaces and ended by a newline, so
		// a value that is only a prefix of a longer one does not match.
		waitFor(php + " " + Arrays.toString(fields), () -> form(php) != null && Arrays.stream(fields).allMatch(f -> form(php).contains("  " + f + "\n")));
	}

	@Test
	public void contactFormRefusesAnEmptyMailThenSends() throws Exception {
		Platform.runLater(() -> new ContactUs().contact(null));
		// The second field, the mail, is left empty; the four texts end up as name, email, subject
		// and msg, as the final posted check shows.
		fill(dialog("cmsg"), "Ann", "", "Export", "Hello stand-in");
		// Sending with an empty mail opens an error dialog; dismissing it must bring the contact
		// dialog back with the typed name kept and nothing posted.
		press(dialog("cmsg"), null);
		press(dialog("cmsgerrt"), null);
		Parent again = dialog("cmsg");
		assertEquals("Ann", fx(() -> ((TextInputControl) again.lookup(".text-field")).getText()));
		assertNull(form("contactus.php"));
		// Only the first two fields are refilled; the subject and message from the first attempt
		// must survive, as posted checks.
		fill(again, "Ann", "ann@example.com");
		press(again, null);
		press(dialog("cmsgsentt"), null);
		posted("contactus.php", "name = Ann", "email = ann@example.com", "subject = Export", "msg = Hello stand-in");
	}

	@Test
	public void feedbackSendsRatingAndMessage() throws Exception {
		Platform.runLater(() -> FeedbackDialog.feedback(null));
		Parent root = dialog("cfbtellus");
		fill(root, "Nice");
		// Clicks the rating image with id fxImg4 through a synthetic primary-button event; the
		// posted form must then carry rating 5.
		Platform.runLater(() -> root.lookup("#fxImg4").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
		press(root, null);
		posted("feedback.php", "rating = 5", "msg = Nice");
	}

	/** what UncaughtErrorHandler does before halting: log the error and show it */
	@Test
	public void exceptionDialogReportsTheLog() throws Exception {
		IllegalStateException ex = new IllegalStateException("uncaught on the FX thread");
		// Logged before the dialog opens so the report sent by the Report button includes it; the
		// check looks for the exception's toString in the posted form.
		JavaApplication.log(ex);
		Platform.runLater(() -> FxDialogs.exception(ex));
		press(dialog("cerr"), "#fxBtnReport");
		waitFor("report", () -> form("errorreport.php") != null && form("errorreport.php").contains("  error = ") && form("errorreport.php").contains(ex.toString()));
	}

	@Test
	public void cameraProfileIsSubmitted() throws Exception {
		// Seven calibration values give the submitter a user camera profile to send; the finally
		// block deletes it so it does not linger for other tests.
		HashMap<String, Double> calib = new HashMap<>();
		String[] keys = { "w", "h", "fx", "fy", "cx", "cy", "k1" };
		double[] v = { 640, 480, 500, 500, 320, 240, -0.25 };
		for (int i = 0; i < keys.length; i++)
			calib.put(keys[i], v[i]);
		new UserCameras().saveCamera("Web cam", new CalibData(calib));
		try {
			Platform.runLater(() -> new CameraSubmitter().submit(null, List.of("Web cam")));
			Parent root = dialog("ccamsub3");
			fill(root, "My phone");
			press(root, null);
			press(dialog("ccamsub5"), null);
			posted("submitcam.php", "msg = My phone");
			// The calibration travels as XML inside the form: w and h print as integers, fx prints
			// as a double.
			assertTrue(form("submitcam.php").contains("<calibration id=\"Web cam\"><w>640</w><h>480</h><fx>500.0</fx>"));
		} finally {
			new UserCameras().deleteCameras(List.of("Web cam"));
		}
	}

	@Test
	public void toolbarShowsNewVersionLinkOnlyWhenVersionDiffers() throws Exception {
		for (String v : new String[] { "1.6.0", "1.5.0" }) {
			// Rewrites the file whose path was handed to the server process, then loads a fresh
			// toolbar for each value.
			Files.writeString(version.toPath(), v + "\n");
			Hyperlink link = fx(() -> {
				FxRootControl<Toolbar> rc = FxTools.load(Toolbar.FXML);
				rc.controller.fxHypNewerVersion.setVisible(v.equals("1.5.0"));
				return rc.controller.fxHypNewerVersion;
			});
			waitFor("link shown for " + v, () -> link.isVisible() == v.equals("1.6.0"));
		}
	}
}
