/*
 * Runs FileDownloader against a local HttpServer serving 300000 fixed pseudo-random bytes. /file
 * sends them at once; /slow sends 1000-byte chunks every 20 ms, about 6 s in all. download()
 * blocks on a latch counted down by observerFinished, so each test can then check the reported
 * exception, the target file and the progress.
 */
package org.op.tools.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FileDownloaderTest {

	private HttpServer server;
	private final byte[] data = new byte[300000];
	private File target;

	@Before public void setUp() throws Exception {
		// Seed 1 gives the same bytes every run, and the expected MD5 is computed from them.
		new Random(1).nextBytes(data);
		target = File.createTempFile("download", ".bin");
		// The temp file only supplies a unique name. It is deleted so the tests can tell whether a
		// download left a file behind.
		target.delete();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", ex -> {
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				// 300000 is a multiple of 1000, so each write has a full chunk to send.
				for (int i = 0; i < data.length; i += 1000) {
					out.write(data, i, 1000);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) { // the client went away
			}
		});
		server.start();
	}

	@After public void tearDown() {
		server.stop(0);
		target.delete();
	}

	private Exception download(FileDownloader d, String path, String md5) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> result = new AtomicReference<>();
		d.observerFinished.add(e -> { result.set(e); done.countDown(); });
		// Size -1 is passed because both contexts send a content length, so progress never needs
		// the fallback size.
		d.beginDownload("http://127.0.0.1:" + server.getAddress().getPort() + path, target.getPath(), md5, -1);
		// Fails the test if no result arrives within 20 s.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result.get();
	}

	@Test public void downloadsVerifiesAndReportsProgress() throws Exception {
		FileDownloader d = new FileDownloader();
		double[] last = {0};
		d.observerProgress.add(p -> last[0] = p);
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		assertNull(download(d, "/file", md5));
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		// The last progress value is exactly 1.0, from the call made after the download completed.
		assertEquals(1.0, last[0], 0);
	}

	@Test public void md5MismatchFailsAndLeavesNoFile() throws Exception {
		// A well-formed 32-digit hash that does not match the data.
		Exception e = download(new FileDownloader(), "/file", "0123456789abcdef0123456789abcdef");
		assertTrue(e instanceof DownloadMd5MismatchException);
		assertFalse(target.exists());
	}

	@Test public void cancelReportsInterruptedAndDeletesPartialFile() throws Exception {
		FileDownloader d = new FileDownloader();
		// Cancels from the first progress callback, which runs on the download thread, so the next
		// read sees the flag. The empty MD5 skips the hash check.
		d.observerProgress.add(p -> d.cancel());
		assertTrue(download(d, "/slow", "") instanceof InterruptedException);
		assertFalse(target.exists());
	}
}
