/*
 * Pins formats other code relies on: milliseconds as hh:mm:ss.mmm with negatives shown as zero,
 * int parsing that gives 0 for bad input, dot decimals in any locale, and null from the converters
 * for empty text.
 */
package org.op.tools.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.fx.misc.IntStringConverter;

public class StringToolsTest{

	@Test
	public void msToFfmpegTime(){
		assertEquals("00:00:00.000", StringTools.getMsToTimeString(0));
		// 3723004 ms = 1 h (3600000) + 2 min (120000) + 3 s (3000) + 4 ms.
		assertEquals("01:02:03.004", StringTools.getMsToTimeString(3723004));
		assertEquals("00:00:00.000", StringTools.getMsToTimeString(-40));
	}

	@Test
	public void parseIntGivesZeroForInvalid(){
		assertEquals(1920, StringTools.parseInt(" 1920 "));
		assertEquals(-3, StringTools.parseInt("-3"));
		// A decimal text is rejected with 0 rather than cut to 12.
		assertEquals(0, StringTools.parseInt("12.5"));
		assertEquals(0, StringTools.parseInt("abc"));
		assertEquals(0, StringTools.parseInt(""));
		assertEquals(0, StringTools.parseInt(null));
	}

	@Test
	public void decimalsUseDotInAnyLocale(){
		final Locale old = Locale.getDefault();
		try{
			// Germany writes decimals with a comma, so any locale-dependent formatting would show.
			// The old default is restored in finally.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("1.25", StringTools.toString(1.25, 2));
			assertEquals("0.3", StringTools.toString(0.333, 1));
			// -0.01 rounded to one decimal gives "0", with no minus sign.
			assertEquals("0", StringTools.toString(-0.01, 1));
		}finally{
			Locale.setDefault(old);
		}
	}

	@Test
	public void convertersGiveNullForEmptyText(){
		// Empty text gives null rather than a value inside the converter's bounds.
		assertNull(new IntStringConverter(1, 10000).fromString(""));
		assertNull(new DoubleStringConverter(-180, 180).fromString(""));
	}

}
