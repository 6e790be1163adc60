package org.op.tools.web;

import java.util.regex.Pattern;

public class WebTools {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.!#$%&'*+/=?^`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	/** @return true if s looks like a mail address (local part, @, a domain with a top level domain) */
	public static boolean isValidEmailAddress(String s) {
		return s != null && s.length() <= 254 && EMAIL.matcher(s.trim()).matches();
	}
}
