package org.op.tools.fx.controls.controlsfx;

import javafx.beans.property.DoubleProperty;
import javafx.scene.input.MouseEvent;

/**
 * Turns the mouse and key actions on a RangeSlider's thumbs and range bar into values.
 * Positions are fractions of the track (0 = min, 1 = max).
 */
class RangeSliderBehavior {

    public enum FocusedChild {
        LOW_THUMB, MID_THUMB, HIGH_THUMB, RANGE_BAR, NONE
    }

    private final RangeSlider slider;

    RangeSliderBehavior(final RangeSlider slider) {
        this.slider = slider;
    }

    private double toValue(double position) {
        // Example: position 0.25 with min 0 and max 200 gives 50, before snapping.
        return slider.snap(slider.getMin() + position * (slider.getMax() - slider.getMin()));
    }

    /** moves value i to v, but not past its neighbours */
    private void moveValue(int i, double v) {
        // The value is clamped between its neighbours. The first value is bounded below by min and
        // the last above by max. Example: with values 10, 40, 70, moving index 1 to 90 gives 70.
        DoubleProperty[] values = slider.values;
        double lower = i > 0 ? values[i - 1].get() : slider.getMin();
        double upper = i < values.length - 1 ? values[i + 1].get() : slider.getMax();
        values[i].set(Math.max(lower, Math.min(upper, v)));
    }

    void thumbDragged(int index, double position) {
        moveValue(index, toValue(position));
    }

    void highThumbDragged(final MouseEvent e, double position) {
        thumbDragged(slider.values.length - 1, position);
    }

    /** moves the whole range so that the low value is at position, keeping it in [min, max] */
    void rangeBarDragged(double position) {
        moveRange(toValue(position) - slider.getLowValue());
    }

    private void moveRange(double delta) {
        // Delta is clamped so that low stays at or above min and high at or below max. Example:
        // min 0, max 100, low 20, high 90 and delta +30 shift by only 10.
        delta = Math.max(slider.getMin() - slider.getLowValue(), Math.min(slider.getMax() - slider.getHighValue(), delta));
        if (delta != 0) {
            slider.shift(delta);
        }
    }

    /** moves the thumb nearest to position there (a press on the track) */
    void trackPressed(double position) {
        double v = toValue(position);
        int nearest = 0;
        for (int i = 1; i < slider.values.length; i++) {
            // When two thumbs share a value and the press lies above it, the later thumb is taken.
            // The earlier one could not move up past its equal neighbour.
            if (Math.abs(slider.values[i].get() - v) < Math.abs(slider.values[nearest].get() - v)
                    || (slider.values[i].get() == slider.values[nearest].get() && v > slider.values[i].get())) {
                nearest = i;
            }
        }
        // This passes the position, not v, because thumbDragged converts and snaps again.
        thumbDragged(nearest, position);
    }

    /** moves the focused child one block increment in direction (+1 / -1) */
    void increment(FocusedChild child, int direction) {
        // A negative direction moves down by one block increment.
        double d = direction * slider.getBlockIncrement();
        if (child == FocusedChild.RANGE_BAR) {
            moveRange(d);
        } else if (child == FocusedChild.LOW_THUMB) {
            moveValue(0, slider.getLowValue() + d);
        } else if (child == FocusedChild.MID_THUMB) {
            moveValue(1, slider.values[1].get() + d);
        } else if (child == FocusedChild.HIGH_THUMB) {
            moveValue(slider.values.length - 1, slider.getHighValue() + d);
        }
    }
}
