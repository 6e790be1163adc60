package org.op.tools.web;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.op.tools.app.JavaApplication;

/**
 * Small helper around Apache HttpClient. Honours the standard proxy system properties
 * (http.proxyHost, http.proxyPort, ...). No method throws a checked exception.
 */
public class HttpRequestHelper {

	public static final int TIMEOUT_CONNECT_MS = 10000;
	public static final int TIMEOUT_READ_MS = 30000;

	/** A client using the system properties (proxy) and the timeouts above. */
	public static CloseableHttpClient createClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_CONNECT_MS)
				.setConnectionRequestTimeout(TIMEOUT_CONNECT_MS).setSocketTimeout(TIMEOUT_READ_MS).build();
		return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config).build();
	}

	/** @return an HttpPost when post is true, else an HttpGet */
	public HttpRequestBase GetRequest(String url, boolean post) {
		return post ? new HttpPost(url) : new HttpGet(url);
	}

	/** Sets the parameters as an UTF-8 url-encoded form */
	public void setPostParams(HttpPost post, Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
	}

	public HttpClient getClient() {
		return createClient();
	}

	/** Executes the request and closes the client. @return the body of a 2xx answer, or null on any error */
	public String executeRequest(HttpClient client, HttpUriRequest request) {
		try {
			HttpResponse response = client.execute(request);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				JavaApplication.log("HTTP " + status + " from " + request.getURI());
				return null;
			}
			return body;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		} finally {
			if (client instanceof CloseableHttpClient) {
				try {
					((CloseableHttpClient) client).close();
				} catch (Exception e) {
					JavaApplication.log(e);
				}
			}
		}
	}

	/** @return the body of the GET answer, or null on error */
	public String executeGetRequest(String url) {
		try {
			return executeRequest(getClient(), GetRequest(url, false));
		} catch (Exception e) { // e.g. an illegal url
			JavaApplication.log(e);
			return null;
		}
	}
}
