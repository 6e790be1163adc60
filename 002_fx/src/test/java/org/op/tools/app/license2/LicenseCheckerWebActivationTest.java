/*
 * Tests that LicenseCheckerWebActivation.confirmOnline accepts a key only when the server's answer
 * proves it saw that key. A local HttpServer answers form posts at /license.php according to the
 * mode field, and the test sets mode before each call. A correct answer is "OK " followed by the
 * hex SHA-256 of "nonce:key", built from the nonce and key the client posted.
 */
package org.op.tools.app.license2;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LicenseCheckerWebActivationTest {

	private HttpServer server;
	private String url;
	/** what the test server answers: "confirm" = a correct confirmation, "otherkey" = a confirmation of another key, else the text itself */
	private volatile String mode;

	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so url is built from the real port once the
		// server is bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/license.php", ex -> {
			Map<String, String> form = new HashMap<>();
			// Splits the url-encoded form body on '&' and '=' and decodes each value as UTF-8.
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=");
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String answer = mode;
			// "confirm" hashes the posted nonce with the posted key, so the answer is valid only
			// for the request it replies to. "otherkey" uses the same nonce with a different key,
			// so the answer is well formed but names another key.
			if (mode.equals("confirm")) answer = "OK " + sha256(form.get("nonce") + ":" + form.get("key"));
			if (mode.equals("otherkey")) answer = "OK " + sha256(form.get("nonce") + ":OTHER");
			// The answer is plain ASCII, so the length sent in the header matches the bytes
			// written.
			byte[] b = answer.getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/license.php";
	}

	@After public void tearDown() {
		server.stop(0);
	}

	/**
	 * Lower-case hex of SHA-256 over the UTF-8 bytes, the same format the "confirm" answer uses.
	 */
	private static String sha256(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test public void refusesUnlessServerConfirms() {
		LicenseCheckerWebActivation lc = new LicenseCheckerWebActivation();
		assertTrue(lc.needsLicenseKey());
		// A refusal text, a bare "OK" without a hash, a hash for another key and an empty body
		// must all be rejected.
		for (String m : new String[] { "INVALID", "OK", "otherkey", "" }) {
			mode = m;
			assertFalse(m, lc.confirmOnline(url, "ABCD-1234", "liquivid", "1.5.0"));
		}
		mode = "confirm";
		// An empty or null key is refused even though the server would now confirm it.
		assertFalse(lc.confirmOnline(url, "", "liquivid", "1.5.0"));
		assertFalse(lc.confirmOnline(url, null, "liquivid", "1.5.0"));
		assertFalse(lc.hasLicense("ABCD-1234")); // no app, no licence url
		assertTrue(lc.confirmOnline(url, "ABCD-1234", "liquivid", "1.5.0"));
		// With the server stopped the connection fails, and confirmOnline must return false rather
		// than throw.
		server.stop(0);
		assertFalse(lc.confirmOnline(url, "ABCD-1234", "liquivid", "1.5.0"));
	}
}
