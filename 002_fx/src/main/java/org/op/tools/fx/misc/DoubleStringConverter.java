/*
 * Converts between text and doubles for JavaFX controls, clamping parsed values to an optional
 * range and formatting through StringTools with 2 as its second argument.
 */
package org.op.tools.fx.misc;

import javafx.util.converter.NumberStringConverter;

import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

public class DoubleStringConverter extends NumberStringConverter {
	private Double min = null;
	private Double max = null;

	public DoubleStringConverter() {
	}

	public DoubleStringConverter(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public Number fromString(String value) {
		double result;
		try {
			// Double.parseDouble is tried first; text it rejects goes to NumberStringConverter's
			// parser, and a null from there returns null. Clamping happens only when both bounds
			// were given by the two-argument constructor.
			result = Double.parseDouble(value);
		} catch (Exception e) {
			Number number = super.fromString(value);
			if (number == null)
				return null;
			result = number.doubleValue();
		}
		if (min != null && max != null)
			return MathTools.clamp(result, min, max);
		return result;
	}

	@Override
	public String toString(Number v) {
		return StringTools.toString(v.doubleValue(), 2);
	}
}
