package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Skin;

/**
 * A slider with a low and a high thumb selecting a range of values. The values are kept
 * in order (low &lt;= high) and within [min, max]: setting one value pushes the other.
 */
public class RangeSlider extends BaseControl {

    /** the values in ascending order (low, [mid,] high) */
    final DoubleProperty[] values;

    /**
     * A new bound re-clamps all the values into [min, max].
     */
    private final DoubleProperty min = new SimpleDoubleProperty(this, "min") {
        @Override
        protected void invalidated() {
            orderAll();
        }
    };

    private final DoubleProperty max = new SimpleDoubleProperty(this, "max") {
        @Override
        protected void invalidated() {
            orderAll();
        }
    };

    private double blockIncrement = 10;
    private double majorTickUnit = 25;
    private int minorTickCount = 3;
    private boolean snapToTicks = false;
    private boolean showTickMarks = false;

    private boolean adjusting = false;
    /**
     * True while order() sets values. Each set() fires the pushed value's invalidated(), which
     * would otherwise order again from inside.
     */
    private boolean ordering = false;

    /**
     * Creates a slider with the range [lowValue, highValue] in [min, max].
     */
    public RangeSlider(double min, double max, double lowValue, double highValue) {
        this(min, max, new double[] { lowValue, highValue });
    }

    RangeSlider(double min, double max, double[] vals) {
        super();
        getStyleClass().setAll("range-slider");
        values = new DoubleProperty[vals.length];
        // Ordering is held off while the values and bounds are still being set, and done once for
        // all values at the end.
        ordering = true;
        for (int i = 0; i < vals.length; i++) {
            final int index = i;
            values[i] = new SimpleDoubleProperty(this, "value" + i, vals[i]) {
                @Override
                protected void invalidated() {
                    order(index);
                }
            };
        }
        setMax(max);
        setMin(min);
        ordering = false;
        orderAll();
    }

    /**
     * Clamps value i to [min, max] and pushes the other values so that they stay in order.
     * The pushed values change while isAdjusting() is true.
     */
    private void order(int i) {
        if (ordering) {
            return;
        }
        ordering = true;
        // The outer flag is kept, so a push that happens inside shift() does not clear shift's
        // flag.
        boolean wasAdjusting = adjusting;
        adjusting = true;
        try {
            DoubleProperty v = values[i];
            // Clamps first. With [0, 100], a low value of 120 becomes 100.
            v.set(Math.max(getMin(), Math.min(getMax(), v.get())));
            for (int j = 0; j < values.length; j++) {
                // Lower-index values above v are pulled down to v and higher-index ones below v
                // are pushed up to it. With low 30 and high 50, setting low to 70 makes high 70.
                if ((j < i && values[j].get() > v.get()) || (j > i && values[j].get() < v.get())) {
                    values[j].set(v.get());
                }
            }
        } finally {
            adjusting = wasAdjusting;
            ordering = false;
        }
    }

    private void orderAll() {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                order(i);
            }
        }
    }

    /**
     * Moves all values by delta; only the last value changes while isAdjusting() is false,
     * so listeners that skip adjusting changes see the whole range moved once.
     */
    void shift(double delta) {
        int n = values.length;
        adjusting = true;
        try {
            for (int k = 0; k < n; k++) {
                // The value leading in the direction of travel moves first, so a moved value never
                // pushes one that has not moved yet.
                DoubleProperty v = values[delta > 0 ? n - 1 - k : k];
                // Only the last change is made with adjusting false.
                adjusting = k < n - 1;
                v.set(v.get() + delta);
            }
        } finally {
            adjusting = false;
        }
    }

    /** the value of the slider's tick grid nearest to v, or v when snapToTicks is off */
    double snap(double v) {
        // A negative minor tick count counts as 0. With a major tick unit of 25 and 3 minor ticks
        // the grid step is 6.25; from min 0, v = 14 snaps to 12.5.
        double unit = majorTickUnit / (Math.max(minorTickCount, 0) + 1);
        // A step of 0 or below would divide by zero, so v is returned as it is.
        if (!snapToTicks || unit <= 0) {
            return v;
        }
        return getMin() + Math.round((v - getMin()) / unit) * unit;
    }

    /**
     * @return true while the slider changes several values for one action (moving the range,
     *         pushing a value by another): only the last change is made with false
     */
    public boolean isAdjusting() {
        return adjusting;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RangeSliderSkin(this);
    }

    private RangeSliderSkin skin() {
        // The skin is created on demand, so the thumbs exist even before the slider is shown.
        if (getSkin() == null) {
            setSkin(createDefaultSkin());
        }
        return (RangeSliderSkin) getSkin();
    }

    public Node getLowThumb() {
        return skin().lowThumb;
    }

    public Node getHighThumb() {
        return skin().highThumb;
    }

    public final DoubleProperty lowValueProperty() {
        return values[0];
    }

    public final DoubleProperty highValueProperty() {
        return values[values.length - 1];
    }

    public final double getLowValue() {
        return values[0].get();
    }

    public final void setLowValue(double value) {
        values[0].set(value);
    }

    public final double getHighValue() {
        return highValueProperty().get();
    }

    public final void setHighValue(double value) {
        highValueProperty().set(value);
    }

    public final DoubleProperty minProperty() {
        return min;
    }

    public final double getMin() {
        return min.get();
    }

    public final void setMin(double value) {
        min.set(value);
    }

    public final DoubleProperty maxProperty() {
        return max;
    }

    public final double getMax() {
        return max.get();
    }

    public final void setMax(double value) {
        max.set(value);
    }

    /** the slider is always horizontal */
    public final Orientation getOrientation() {
        return Orientation.HORIZONTAL;
    }

    /** the step of the arrow keys */
    public final double getBlockIncrement() {
        return blockIncrement;
    }

    public final void setBlockIncrement(double value) {
        blockIncrement = value;
    }

    public final double getMajorTickUnit() {
        return majorTickUnit;
    }

    public final void setMajorTickUnit(double value) {
        majorTickUnit = value;
        requestLayout();
    }

    public final void setMinorTickCount(int value) {
        minorTickCount = value;
    }

    public final void setSnapToTicks(boolean value) {
        snapToTicks = value;
    }

    public final boolean isShowTickMarks() {
        return showTickMarks;
    }

    public final void setShowTickMarks(boolean value) {
        showTickMarks = value;
        requestLayout();
    }
}
