package org.op.tools.application;

import java.util.Locale;

/** Operating system and Java runtime facts. */
public class OsTools{

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static boolean isOsMac(){
		return OS.startsWith("mac");
	}

	public static boolean isOsWindows(){
		return OS.startsWith("windows");
	}

	/** the user's home folder */
	public static String getUserDir(){
		return System.getProperty("user.home");
	}

	/** major version of the Java runtime (8, 17, ...) */
	public static int getJavaVersion(){
		return Runtime.version().feature();
	}

}
