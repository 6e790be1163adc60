package org.op.tools.app.license2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

/**
 * Activation through the vendor's licence server (string "urllicensecheck").
 * The key is posted as the form fields key, nonce (fresh random hex), app and version.
 * The key is valid ONLY when the server answers "OK " + hex(SHA-256(nonce + ":" + key));
 * no answer or any other answer means no licence.
 */
public class LicenseCheckerWebActivation implements ILicenseChecker {

	private static final SecureRandom RANDOM = new SecureRandom();

	public LicenseCheckerWebActivation() {
	}

	@Override
	public boolean needsLicenseKey() {
		return true;
	}

	@Override
	public boolean hasLicense(String licenseKey) {
		JavaApplication app = JavaApplication.getApp();
		if (app == null) return false;
		return confirmOnline(app.getString("urllicensecheck"), licenseKey, app.getAppName(), app.getAppVersion());
	}

	/** Asks the licence server at url; true only when it confirms this key for this request */
	boolean confirmOnline(String url, String licenseKey, String appName, String appVersion) {
		if (url == null || url.isEmpty() || licenseKey == null || licenseKey.trim().isEmpty()) return false;
		try {
			byte[] n = new byte[16];
			RANDOM.nextBytes(n);
			String nonce = HexFormat.of().formatHex(n);
			String key = licenseKey.trim();
			HttpRequestHelper helper = new HttpRequestHelper();
			HttpPost post = (HttpPost) helper.GetRequest(url, true);
			HashMap<String, String> params = new HashMap<>();
			params.put("key", key);
			params.put("nonce", nonce);
			params.put("app", String.valueOf(appName));
			params.put("version", String.valueOf(appVersion));
			helper.setPostParams(post, params);
			String answer = helper.executeRequest(helper.getClient(), post);
			return answer != null && answer.trim().equals("OK " + confirmation(nonce, key));
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		}
	}

	/** hex(SHA-256(nonce + ":" + key)), the server's part of a confirming answer */
	private static String confirmation(String nonce, String key) throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest((nonce + ":" + key).getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(h);
	}
}
