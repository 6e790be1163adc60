/*
 * Persists the state of check boxes, labels, text fields and stages in UiOptionsStore under an id
 * supplied by the caller, and restores it when bind is called. Each overload gets the option id
 * from UiOptionsStore.getId(id, "text") and applies a stored value if one exists. It then attaches
 * a listener that writes each later change back. Restoring comes before the listener, so loading a
 * saved value does not itself trigger a write. A null control or id makes bind do nothing, and
 * exceptions are logged through JavaApplication.log rather than thrown.
 */
package org.op.tools.fx.controls;

import com.sun.glass.ui.Screen;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.fx.FxTools;

/**
 * Used to bind control properties to user settings so they can be restored the next time
 * the control object is loaded.
 */
public class ValueRestore {

    /**
     * The selection is restored with getOptionBool only when a stored string exists; each toggle
     * stores the new boolean.
     */
    public static void bind(final CheckBox checkBox, String id) {
        if (null != checkBox && null != id) {
            try {
                int optionId = UiOptionsStore.getId(id, "text");
                String option = UiOptionsStore.getInstance().getOption(optionId);
                if (null != option) {
                    checkBox.setSelected(UiOptionsStore.getInstance().getOptionBool(optionId));
                }
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean selected) {
                        UiOptionsStore.getInstance().setOption(optionId, selected.booleanValue());
                    }
                });
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    /**
     * Accepts any Labeled, such as a label or button, and stores its full text on every change.
     */
    public static void bind(final Labeled label, String id) {
        if (null != label && null != id) {
            try {
                int optionId = UiOptionsStore.getId(id, "text");
                String option = UiOptionsStore.getInstance().getOption(optionId);
                if (null != option) {
                    label.setText(option);
                }
                label.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String text) {
                        UiOptionsStore.getInstance().setOption(optionId, text);
                    }
                });
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    /**
     * Keeps track of a Stage's xywh.
     */
    public static void bind(final Stage stage, String id) {
        if (null != stage && null != id) {
            try {
                // The stored format is x#y#w#h, optionally prefixed with "max" when the stage was
                // saved maximized.
                final int optionId = UiOptionsStore.getId(id, "text");
                String option = UiOptionsStore.getInstance().getOption(optionId);
                if (null != option) {
                    if (null != stage) {
                        try {
                            boolean maximized = false;
                            if (option.startsWith("max")) {
                                maximized = true;
                                option = option.replace("max", "");
                            }
                            int maxW = (int)Screen.getMainScreen().getWidth();
                            int maxH = (int)Screen.getMainScreen().getHeight();
                            // For example, with a 1920x1080 main screen, "max-20#30#500#2000"
                            // gives x 0, y 30, width 600 and height 1080, and the stage is then
                            // maximized.
                            String[] sizes = option.split("#");
                            stage.setX(Math.max(0, Integer.parseInt(sizes[0])));
                            stage.setY(Math.max(0, Integer.parseInt(sizes[1])));
                            // Width is kept between 600 and the screen width, and height between
                            // 400 and the screen height; on a smaller screen the screen size wins.
                            stage.setWidth(Math.min(maxW, Math.max(600, Integer.parseInt(sizes[2]))));
                            stage.setHeight(Math.min(maxH, Math.max(400, Integer.parseInt(sizes[3]))));
                            if (maximized) {
                                stage.setMaximized(true);
                                // After maximizing, the stage is also placed over the main
                                // screen's full bounds.
                                Screen screen = Screen.getMainScreen();
                                stage.setX(screen.getX());
                                stage.setY(screen.getY());
                                stage.setWidth(screen.getWidth());
                                stage.setHeight(screen.getHeight());
                            }
                        } catch (Exception e) {
                            // A malformed option is only logged; the listener below is still
                            // attached, so the next move or resize overwrites it.
                            JavaApplication.log(e);
                        }
                    }
                }
                // One listener serves x, y, width and height, so a single move or resize can
                // schedule several saves, one per changed property.
                ChangeListener<Number> listener = new ChangeListener<Number>() {

                    // Per-listener lock; it covers only the call to FxTools.runInWorker.
                    private Object lock = new Object();

                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        synchronized(lock) {
                            if (null != stage) {
                                FxTools.runInWorker(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // When the stage is not maximized, or OsTools.isOsMac
                                            // is true, the live bounds are saved.
                                            if (!stage.isMaximized() || OsTools.isOsMac()) {
                                                String bounds = "";
                                                bounds += (int)stage.getX() + "#";
                                                bounds += (int)stage.getY() + "#";
                                                bounds += (int)stage.getWidth() + "#";
                                                bounds += (int)stage.getHeight();
                                                UiOptionsStore.getInstance().setOption(optionId, bounds);
                                            } else {
                                                // When maximized, the last saved bounds are kept and
                                                // only marked with the "max" prefix. replace first
                                                // drops any existing prefix so it never doubles,
                                                // e.g. 10#20#800#600 becomes max10#20#800#600.
                                                // Nothing is saved if no option exists yet.
                                                String bounds = UiOptionsStore.getInstance().getOption(optionId);
                                                if (null != bounds) {
                                                    bounds = bounds.replace("max", "");
                                                    bounds = "max" + bounds;
                                                    UiOptionsStore.getInstance().setOption(optionId, bounds);
                                                }
                                            }
                                        } catch (Exception e) {
                                            JavaApplication.log(e);
                                        }
                                    }
                                });
                            }
                        }
                    }
                };

                stage.xProperty().addListener(listener);
                stage.yProperty().addListener(listener);
                stage.widthProperty().addListener(listener);
                stage.heightProperty().addListener(listener);

            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    /**
     * Works the same way as the Labeled overload; each edit stores the field's full text.
     */
    public static void bind(final TextField textField, String id) {
        if (null != textField && null != id) {
            try {
                int optionId = UiOptionsStore.getId(id, "text");
                String option = UiOptionsStore.getInstance().getOption(optionId);
                if (null != option) {
                    textField.setText(option);
                }
                textField.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String text) {
                        UiOptionsStore.getInstance().setOption(optionId, text);
                    }
                });
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

}
