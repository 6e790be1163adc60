/*
 * Pairs a slider with a text field that shows and edits the slider's value. The field's text is
 * bound both ways to the slider value through a converter. It subtracts textOffset for display and
 * adds it back when parsing, and on empty, unparsable or out-of-range input it keeps the current
 * slider value. create loads the FXML, takes its controller and copies the slider settings and the
 * range limits into it. Focus changes rewrite the text from the slider value.
 */
package org.op.tools.fx.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;

public class SliderWithTextField extends HBox {

    public static final String FXML = "/org/op/tools/fx/controls/SliderWithTextField.fxml";

    @FXML
    public HBox fxRoot;
    @FXML
    public Slider fxSlider;
    @FXML
    public TextField fxTextField;

    /**
     * minValue and maxValue are set only here; without create they stay 0 and 1, which limits
     * typed input to that range.
     */
    public static SliderWithTextField create(double blockIncrement, double majorTickUnit, double min, double max, double value, int minorTickCount, boolean snapToTicks,
            boolean showTickMarks, boolean intValues, int decimals) {
        FxRootControl<SliderWithTextField> wrapper = FxTools.load(FXML);
        SliderWithTextField stf = wrapper.controller;
        stf.fxSlider.setBlockIncrement(blockIncrement);
        stf.fxSlider.setMajorTickUnit(majorTickUnit);
        stf.fxSlider.setMin(min);
        stf.fxSlider.setMax(max);
        stf.fxSlider.setValue(value);
        stf.fxSlider.setMinorTickCount(minorTickCount);
        stf.fxSlider.setSnapToTicks(snapToTicks);
        stf.fxSlider.setShowTickMarks(showTickMarks);
        stf.intValues = intValues;
        stf.decimals  = decimals;
        stf.minValue  = min;
        stf.maxValue  = max;
        return stf;
    }

    /**
     * The value restored by a double primary click; handlerAdded keeps the click handler from
     * being installed twice.
     */
    double doubleClickDefaultValue = 0;
    private boolean handlerAdded = false;

    boolean intValues = false;

    /**
     * Shown value is the slider value minus textOffset, e.g. offset 10 and value 25 show 15;
     * parsing adds it back.
     */
    double textOffset = 0;

    private int decimals = 2;

    double minValue = 0;
    double maxValue = 1;

    final String formatValue(Number number) {
        // In int mode intValue drops the fraction, so 14.7 shows as 14.
        number = new Double(number.doubleValue() - textOffset);
        if (!intValues) {
            return StringTools.toString(number.doubleValue(), decimals);
        } else {
            return "" + number.intValue();
        }
    }

    @FXML
    public void initialize() {
        fxTextField.textProperty().bindBidirectional(fxSlider.valueProperty(), new StringConverter<Number>() {
            private Number parse(String s) {
                try {

                    // Empty text returns the current value instead of failing, so clearing the
                    // field does not move the slider.
                    if (s.length() == 0) {
                        return fxSlider.getValue();
                    }

                    if (!intValues) {
                        double pval = Double.parseDouble(s);
                        pval += textOffset;
                        if (pval >= minValue && pval <= maxValue) {
                            return pval;
                        }

                    } else {
                        int pval = Integer.parseInt(s);
                        // The offset is cast to int here, e.g. an offset of 2.5 adds 2.
                        pval += (int)textOffset;
                        if (pval >= minValue && pval <= maxValue) {
                            return pval;
                        }
                    }
                    // Reached only when the value is outside minValue..maxValue; the catch treats
                    // it like a parse failure and returns the slider's current value.
                    throw new Exception();

                } catch (Exception e) {}
                return fxSlider.getValue();
            }

            public final Number fromString(String s) {
                return parse(s);
            }

            public final String toString(Number number) {
                return formatValue(number);
            }
        });

        // Runs on both focus gain and loss and rewrites the text from the slider, so rejected or
        // half-typed text is replaced by the formatted value.
        fxTextField.focusedProperty().addListener(new ChangeListener() {
            public final void changed(ObservableValue value, Object oldValue, Object newValue) {
                updateText();
            }
        });
    }

    public void setDoubleClickDefaultValue(double val) {
        doubleClickDefaultValue = val;
        if (!handlerAdded) {
            handlerAdded = true;
            // setOnMousePressed replaces any other pressed handler on the slider; later calls only
            // change doubleClickDefaultValue.
            fxSlider.setOnMousePressed(new EventHandler<MouseEvent>() {
                public final void handle(MouseEvent evt) {
                    if (evt.getButton().equals(MouseButton.PRIMARY) && evt.getClickCount() == 2) {
                        // Double primary click resets the slider to the default.
                        fxSlider.setValue(doubleClickDefaultValue);
                    }
                }
            });
        }
    }

    final void updateText() {
        fxTextField.setText(formatValue(fxSlider.getValue()));
    }

    public void setTextOffsetValue(double textOffsetValue) {
        try {
            // Make the field show the translated value to the user.
            textOffset = textOffsetValue;
            // Update the text field.
            updateText();
        } catch (Exception e) { }
    }

}
