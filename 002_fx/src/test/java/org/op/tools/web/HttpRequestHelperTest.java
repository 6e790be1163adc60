/*
 * Runs HttpRequestHelper against a local HttpServer that records every /inapp/ request and answers
 * "answer". The tests check that a UTF-8 form POST arrives intact, that a 404 gives null, and that
 * the proxy system properties send requests for other hosts through this server.
 */
package org.op.tools.web;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpPost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpRequestHelperTest {

	private HttpServer server;
	/**
	 * The server's handler thread writes to this list and the test thread reads it, so the list is
	 * thread-safe; each entry is "METHOD URI BODY".
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/inapp/", ex -> {
			received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = "answer".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@After public void tearDown() {
		server.stop(0);
	}

	@Test public void postsUtf8FormAndReturnsBody() {
		HttpRequestHelper h = new HttpRequestHelper();
		HttpPost post = (HttpPost) h.GetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/inapp/form.php", true);
		Map<String, String> params = new HashMap<>();
		params.put("name", "Jörg & Co");
		params.put("msg", "a=b+c");
		h.setPostParams(post, params);
		assertEquals("answer", h.executeRequest(h.getClient(), post));
		// The test relies on form encoding leaving no raw space in the body, so the body starts
		// after the last space; for the same reason, splitting each pair on "=" gives exactly two
		// parts.
		String body = received.get(0).substring(received.get(0).lastIndexOf(' ') + 1);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=");
			form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		assertEquals(params, form);
		// No context handles /missing, so the server answers 404.
		assertNull(h.executeGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/missing"));
	}

	@Test public void honoursProxySystemProperties() {
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			assertEquals("answer", new HttpRequestHelper().executeGetRequest("http://vendor.example/inapp/x.txt"));
			// Through a proxy, the request line carries the absolute URI, so the recorded URI
			// keeps the vendor host.
			assertTrue(received.get(0).startsWith("GET http://vendor.example/inapp/x.txt"));
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
	}

	private static void restore(String key, String value) {
		// A null saved value means the property was unset before the test, so it is cleared.
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}
}
