package org.op.tools.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;

/**
 * Downloads a file in the background. observerFinished gets null on success, an InterruptedException
 * when canceled, a DownloadMd5MismatchException or the network error otherwise. A failed or canceled
 * download leaves no file behind.
 */
public class FileDownloader {

	public final List<Delegs.ExceptionObserver> observerFinished = new CopyOnWriteArrayList<>();
	public final List<Delegs.DoubleObserver> observerProgress = new CopyOnWriteArrayList<>();
	private volatile boolean canceled = false;
	private volatile HttpGet request = null;

	/**
	 * Starts the download
	 *
	 * @param md5Hash  expected MD5 (hex), not checked when null or empty
	 * @param fileSize expected size, used for the progress when the server sends no length
	 */
	public void beginDownload(final String url, final String savePath, final String md5Hash, final int fileSize) {
		canceled = false;
		Thread t = ThreadTools.getThread(new Runnable() {
			@Override public void run() {
				Exception result = null;
				try {
					download(url, new File(savePath), md5Hash, fileSize);
				} catch (Exception e) {
					result = canceled ? new InterruptedException("Download canceled") : e;
					new File(savePath).delete();
					if (!canceled) JavaApplication.log(e);
				}
				for (Delegs.ExceptionObserver o : observerFinished) o.invoke(result);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Stops a running download: the partial file is deleted and observerFinished gets an InterruptedException */
	public void cancel() {
		canceled = true;
		HttpGet r = request;
		if (r != null) r.abort();
	}

	private void download(String url, File file, String md5Hash, int fileSize) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (CloseableHttpClient client = HttpRequestHelper.createClient()) {
			request = new HttpGet(url);
			if (canceled) throw new InterruptedException();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status != 200 || entity == null) throw new IOException("HTTP " + status + ": " + url);
			long total = entity.getContentLength() > 0 ? entity.getContentLength() : fileSize;
			long done = 0;
			byte[] buf = new byte[65536];
			try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
				int n;
				while ((n = in.read(buf)) >= 0) {
					if (canceled) throw new InterruptedException();
					out.write(buf, 0, n);
					md5.update(buf, 0, n);
					done += n;
					if (total > 0) fireProgress(Math.min(1.0, done / (double) total));
				}
			}
		} finally {
			request = null;
		}
		if (canceled) throw new InterruptedException();
		if (md5Hash != null && !md5Hash.isEmpty()) {
			String actual = HexFormat.of().formatHex(md5.digest());
			if (!actual.equalsIgnoreCase(md5Hash.trim())) throw new DownloadMd5MismatchException(md5Hash, actual);
		}
		fireProgress(1.0);
	}

	private void fireProgress(double p) {
		for (Delegs.DoubleObserver o : observerProgress) o.invoke(p);
	}
}
