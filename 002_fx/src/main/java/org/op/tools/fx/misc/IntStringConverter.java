/*
 * Converts between text and ints, clamping parsed values only when both bounds are set and
 * formatting through StringTools.
 */
package org.op.tools.fx.misc;

import javafx.util.converter.NumberStringConverter;

import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

public class IntStringConverter extends NumberStringConverter {
	private Integer min = null;
	private Integer max = null;

	public IntStringConverter() {
	}

	public IntStringConverter(Integer min, Integer max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public Number fromString(String value) {
		Number number = super.fromString(value);
		if (number == null)
			return null;
		// intValue truncates, so a parsed 3.9 becomes 3; passing null for either bound turns
		// clamping off entirely.
		int result = number.intValue();
		if (min != null && max != null)
			return Math.round(MathTools.clamp(result, min, max));
		return result;
	}

	@Override
	public String toString(Number v) {
		return StringTools.toString(v.intValue());
	}
}
