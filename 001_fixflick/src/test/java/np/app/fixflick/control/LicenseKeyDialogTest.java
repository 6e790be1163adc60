/*
 * Checks that the license key dialog refuses a key when the server's answer is not a confirmation
 * of that request. A local HTTP server records each posted body and always returns the same fixed
 * text. It is set as the HTTP proxy so the dialog's request reaches it. The stored option is read
 * before and after. The finally block removes the proxy settings and stops the server, so later
 * tests are not routed through it.
 */
package np.app.fixflick.control;

import static np.app.fixflick.FxTestKit.fx;
import static np.app.fixflick.FxTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import np.app.fixflick.FxTestKit;

import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;

import com.sun.net.httpserver.HttpServer;

public class LicenseKeyDialogTest {

	/** a server answer other than the confirmation of this request leaves the key unstored */
	@Test
	public void keyNotConfirmedByTheServerIsRefused() throws Exception {
		FxTestKit.start();
		List<String> posted = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; it is read back for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The answer is fixed and ignores the request, so it cannot be the confirmation of
			// this key.
			byte[] answer = "OK 5d41402abc4b2a76b9719d911017c592".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		// The standard http.proxyHost and http.proxyPort properties send plain HTTP connections in
		// this JVM through the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// Option 0 is read first so the test can check it is unchanged afterwards.
			String stored = AppOptionsStore.getInstance().getOption(0);
			LicenseKeyDialog dlg = fx(() -> (LicenseKeyDialog) FxTools.load("/np/app/fixflick/view/LicenseKeyDialog.fxml").controller);
			fx(() -> {
				dlg.fxTxtKey.setText("LQV-1234-5678");
				// The check runs in the background, so the test waits below for the error label
				// instead of asserting right away.
				dlg.fxHandleBtnOk();
				return null;
			});
			waitFor("refusal shown", () -> dlg.fxLblError.isVisible());
			assertEquals(JavaApplication.getLabel("lickeyinvalid"), dlg.fxLblError.getText());
			// Exactly one request was posted, and it carried the typed key as a key field.
			assertTrue(posted.toString(), posted.size() == 1 && posted.get(0).contains("key=LQV-1234-5678"));
			assertEquals(stored, AppOptionsStore.getInstance().getOption(0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
