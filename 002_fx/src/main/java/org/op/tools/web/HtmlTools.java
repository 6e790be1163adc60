package org.op.tools.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HtmlTools {

	/**
	 * Unescapes HTML entities and %-escapes (UTF-8), e.g. of the path of a file: url.
	 * A '+' stays a '+' (it is no space in a path). Malformed %-escapes are left as they are.
	 */
	public static String fixHtml(String s) {
		if (s == null) return null;
		String r = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		try {
			return URLDecoder.decode(r.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return r;
		}
	}
}
