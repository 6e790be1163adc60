package org.op.tools.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/** String conversions. */
public class StringTools{

	public static final String BR = "\n";

	/** the value with at most the given decimals and '.' as separator, e.g. 1.25 or 3 */
	public static String toString(final double v, final int decimals){
		final DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(decimals);
		df.setRoundingMode(RoundingMode.HALF_UP);
		final String s = df.format(v);
		return s.equals("-0") ? "0" : s;
	}

	public static String toString(final int v){
		return Integer.toString(v);
	}

	/** the date in the default locale's medium format, "" for null */
	public static String toString(final Date d){
		return d==null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
	}

	public static String toStringWithStackTrace(final Throwable t){
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String truncate(final String s, final int maxLen){
		return (s==null || s.length()<=maxLen) ? s : s.substring(0, maxLen);
	}

	/** "HH:MM:SS.mmm" (ffmpeg time syntax); negative times give 00:00:00.000 */
	public static String getMsToTimeString(final long ms){
		final long t = Math.max(0, ms);
		return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", t/3600000, t/60000%60, t/1000%60, t%1000);
	}

	/** "M:SS", or "H:MM:SS" from one hour on */
	public static String getMsToTimeStringReadable(final long ms){
		final long s = Math.max(0, ms)/1000;
		if (s>=3600){
			return String.format(Locale.ROOT, "%d:%02d:%02d", s/3600, s/60%60, s%60);
		}
		return String.format(Locale.ROOT, "%d:%02d", s/60, s%60);
	}

	/** the number, or 0 when the text is not an int */
	public static int parseInt(final String s){
		try{
			return Integer.parseInt(s.trim());
		}catch (Exception ex){
			return 0;
		}
	}

	/** e.g. "1920 x 1080" */
	public static String toSizeString(final double w, final double h){
		return Math.round(w)+" x "+Math.round(h);
	}

}
