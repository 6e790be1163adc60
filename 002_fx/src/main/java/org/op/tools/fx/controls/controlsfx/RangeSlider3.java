package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.Skin;

/**
 * A range slider with a third thumb between the low and the high one (low &lt;= mid &lt;= high),
 * e.g. black point, gamma and white point of colour levels.
 */
public class RangeSlider3 extends RangeSlider {

    public RangeSlider3(double min, double max, double lowValue, double highValue, double midValue) {
        super(min, max, new double[] { lowValue, midValue, highValue });
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RangeSlider3Skin(this);
    }

    public final DoubleProperty midValueProperty() {
        return values[1];
    }

    public final double getMidValue() {
        return values[1].get();
    }

    public final void setMidValue(double value) {
        values[1].set(value);
    }
}
