/*
 * STAND-IN: the vendor's web server (vendor.example), which can't be had here.
 *
 * Run from the repository root:  java stubs/VendorServer.java [port] [versionfile]
 * (defaults: 8089, stubs/currentversion.txt) and start the app with the JVM options
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the app keeps its http://vendor.example/... URLs
 * and sends them to this server as proxy requests (absolute URI in the request line).
 *
 * - POST /inapp/contactus.php, feedback.php, errorreport.php, submitcam.php: prints the received
 *   form (field names and URL-decoded values) on stdout, answers "OK".
 * - GET /inapp/currentversion.txt: the content of the version file, read at each request.
 * - /inapp/license.php, /inapp/trial.php: always "INVALID" (this stand-in never confirms a licence or trial).
 * - anything else: 404.
 * JDK only (com.sun.net.httpserver), listens on 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public class VendorServer {

	static final Set<String> FORMS = Set.of("/inapp/contactus.php", "/inapp/feedback.php", "/inapp/errorreport.php", "/inapp/submitcam.php");
	static final Set<String> REFUSED = Set.of("/inapp/license.php", "/inapp/trial.php");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path versionFile = Path.of(args.length > 1 ? args[1] : "stubs/currentversion.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, versionFile);
			} catch (Exception e) {
				System.out.println("error: " + e);
				answer(ex, 500, "ERROR");
			}
		});
		server.start();
		System.out.println("Vendor stand-in listening on 127.0.0.1:" + port + ", version file " + versionFile.toAbsolutePath());
	}

	static void handle(HttpExchange ex, Path versionFile) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		if (FORMS.contains(path) && ex.getRequestMethod().equals("POST")) {
			printForm(body);
			answer(ex, 200, "OK");
		} else if (REFUSED.contains(path)) {
			printForm(body);
			answer(ex, 200, "INVALID");
		} else if (path.equals("/inapp/currentversion.txt")) {
			if (Files.isReadable(versionFile)) answer(ex, 200, Files.readString(versionFile));
			else answer(ex, 404, "not found");
		} else {
			answer(ex, 404, "not found");
		}
		System.out.flush();
	}

	static void printForm(String body) {
		if (body.isEmpty()) return;
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			System.out.println("  " + name + " = " + value);
		}
	}

	static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
