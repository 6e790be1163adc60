/*
 * Wires one callback to value changes on many controls or properties, or adds one event filter to
 * many controls. Each call adds new listeners and none are ever removed, so registering the same
 * control twice runs the callback twice per change.
 */
package org.op.tools.fx.misc;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

import org.op.tools.fx.controls.controlsfx.RangeSlider3;

public class StandardEventsListener {
	public static void initStandardEvents(final Control[] controls, final Runnable callback) {
		for (Control control : controls) {
			// TextFields get their own check; every other type goes through one else-if chain, and
			// controls of no listed type are skipped without error.
			if (control instanceof TextField) {
				((TextField) control).textProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> prop, String oldVal, String newVal) {
						callback.run();
					}
				});
			}
			if (control instanceof CheckBox) {
				((CheckBox) control).selectedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> prop, Boolean oldVal, Boolean newVal) {
						callback.run();
					}
				});
			} else if (control instanceof RadioButton) {
				((RadioButton) control).selectedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> prop, Boolean oldVal, Boolean newVal) {
						callback.run();
					}
				});
			} else if (control instanceof Slider) {
				((Slider) control).valueProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> prop, Number oldVal, Number newVal) {
						// Numeric listeners here and below run the callback only when the double
						// value actually differs.
						if (oldVal.doubleValue() != newVal.doubleValue())
							callback.run();
					}
				});
			} else if (control instanceof RangeSlider3) {
				((RangeSlider3) control).lowValueProperty().addListener(new ChangeListener<Number>() {
					// The low, mid and high values each get their own listener, so a change to any
					// of them triggers the callback.
					@Override
					public void changed(ObservableValue<? extends Number> prop, Number oldVal, Number newVal) {
						if (oldVal.doubleValue() != newVal.doubleValue())
							callback.run();
					}
				});
				((RangeSlider3) control).midValueProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> prop, Number oldVal, Number newVal) {
						if (oldVal.doubleValue() != newVal.doubleValue())
							callback.run();
					}
				});
				((RangeSlider3) control).highValueProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> prop, Number oldVal, Number newVal) {
						if (oldVal.doubleValue() != newVal.doubleValue())
							callback.run();
					}
				});
			} else if (control instanceof ChoiceBox) {
				((ChoiceBox<?>) control).getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
					// Fires on every change of the selected item, including a change to null when
					// the selection is cleared.
					@Override
					public void changed(ObservableValue<? extends Object> prop, Object oldVal, Object newVal) {
						callback.run();
					}
				});
			}
		}
	}

	/**
	 * Raw Property types let any property be passed; the callback ignores the old and new values.
	 */
	public static void initStandardEvents(final Property[] props, final Runnable callback) {
		for (Property prop : props) {
			prop.addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> prop, Object oldVal, Object newVal) {
					callback.run();
				}
			});
		}
	}

	/**
	 * The same filter instance is added to every control for the given event type.
	 */
	public static <T> void setEventFilter(final Control[] controls, EventType eventType, EventHandler eventFilter) {
		for (Control control : controls) {
			control.addEventFilter(eventType, eventFilter);
		}
	}

}
