/*
 * Builds a three-thumb range slider with one text field each for the low, mid and high values.
 * initialize creates the RangeSlider3 in code, adds it to fxHbSlider and binds each field both
 * ways to its thumb value. create loads the FXML, takes the controller and applies the caller's
 * range, thumb values and tick settings. Typed text is parsed as a double and passed to
 * MathTools.clamp, with the neighbouring thumbs or the slider limits as bounds.
 */
package org.op.tools.fx.controls;

import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider3;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

public class TripleSliderWithTextField extends HBox {

    public static final String FXML = "/org/op/tools/fx/controls/TripleSliderWithTextField.fxml";

    @FXML
    public HBox fxRoot;
    @FXML
    public HBox fxHbSlider;
    /**
     * Not injected from FXML; it is created in initialize, so it is null until the FXML load has
     * run.
     */
    public RangeSlider3 fxSlider;
    @FXML
    public TextField fxTextField1;
    @FXML
    public TextField fxTextField2;
    @FXML
    public TextField fxTextField3;

    /**
     * Digits used when formatting all three fields; create sets it after the fields are bound,
     * which works because the converters read it at each conversion.
     */
    private int decimals = 2;

    // Creates a control with a RangeSlider3 and 3 text fields.
    public static TripleSliderWithTextField create(double blockIncrement, double majorTickUnit, double min, double max,
            double lVal, double mVal, double hVal, int minorTickCount, boolean snapToTicks, boolean showTickMarks, int decimals) {
        FxRootControl<TripleSliderWithTextField> wrapper = FxTools.load(FXML);
        TripleSliderWithTextField stf = wrapper.controller;
        stf.fxSlider.setBlockIncrement(blockIncrement);
        stf.fxSlider.setMajorTickUnit(majorTickUnit);
        stf.fxSlider.setMin(min);
        stf.fxSlider.setMax(max);
        stf.fxSlider.setLowValue(lVal);
        stf.fxSlider.setMidValue(mVal);
        stf.fxSlider.setHighValue(hVal);
        stf.fxSlider.setMinorTickCount(minorTickCount);
        stf.fxSlider.setSnapToTicks(snapToTicks);
        stf.fxSlider.setShowTickMarks(showTickMarks);
        stf.decimals  = decimals;
        return stf;
    }

    private void bindTextField(final TextField textField, final DoubleProperty value, final DoubleProperty lower, final DoubleProperty upper) {

        textField.textProperty().bindBidirectional(value, new StringConverter<Number>() {
            private Number parse(String s) {
                try {

                    // Keep the value within limits.
                    double val = Double.parseDouble(s);
                    // The bounds are read at parse time, so they follow the neighbours' current
                    // values rather than those at binding time.
                    return MathTools.clamp(val, lower.get(), upper.get());

                } catch (Exception e) {
                    // Reset the text field to the current value.
                    textField.setText(StringTools.toString(value.get(), decimals));
                }
                // On bad text the catch writes the formatted current value back into the field,
                // and this returns that same value, so the thumb does not move.
                return value.getValue();
            }

            public final Number fromString(String s) {
                return parse(s);
            }

            public final String toString(Number number) {
                return StringTools.toString(number.doubleValue(), decimals);
            }
        });
    }

    @FXML
    public void initialize() {
        // These construction values are replaced when create sets the range and the three thumb
        // values.
        fxSlider = new RangeSlider3(0, 1, 0, 1, 0.5);
        fxHbSlider.getChildren().add(fxSlider);
        HBox.setHgrow(fxSlider, Priority.ALWAYS);
        // Each thumb is bounded by its neighbours: low by min and mid, mid by low and high, high
        // by mid and max.
        bindTextField(fxTextField1, fxSlider.lowValueProperty(),  fxSlider.minProperty(), fxSlider.midValueProperty());
        bindTextField(fxTextField2, fxSlider.midValueProperty(),  fxSlider.lowValueProperty(), fxSlider.highValueProperty());
        bindTextField(fxTextField3, fxSlider.highValueProperty(), fxSlider.midValueProperty(), fxSlider.maxProperty());
    }

}
