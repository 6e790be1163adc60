/*
 * FXML-backed pane shown inside a pop-over to display a hint. The label text comes from a
 * HintedControl, which can arrive before or after FXML injection. Both the setter and initialize
 * refresh the label, so either order fills it. The pane supplies OK as its close button, a
 * separate cancel button, and an arrow location that falls back to the left centre.
 */
package org.op.tools.fx.controls.popover;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;

/**
 *
 * FXML Controller class
 *
 */
public class HintPopOver extends AnchorPane implements IPopOverCloseable {

    /**
     * Resource path of the layout that injects the fields below.
     */
    public static final String FXML = "/org/op/tools/fx/controls/popover/HintPopOver.fxml";

    @FXML
    public Button fxBtnOk;
    @FXML
    public Button fxBtnCancel;
    @FXML
    public Label fxLblHint = null;

    private HintedControl hintControl = null;

    @Override
    public void closePopOver() {
        // Only hides this pane; hiding the pop-over window is left to the caller.
        setVisible(false);
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation() {
        if (hintControl != null) {
            return hintControl.getArrowLocation();
        } else {
            // Used when no hinted control has been set yet.
            return PopOver.ArrowLocation.LEFT_CENTER;
        }
    }

    public Button getCancelButton() {
        return fxBtnCancel;
    }

    @Override
    public Button getCloseButton() {
        // The OK button is the one the creator wires to the normal close action.
        return fxBtnOk;
    }

    @FXML
    public void initialize() {
        // Covers the case where the hinted control was set before FXML injection.
        updateHint();
    }

    @Override
    public boolean isNoArrow() {
        return false;
    }

    public void setHintControl(final HintedControl hintCtrl) {
        hintControl = hintCtrl;
        updateHint();
    }

    private void updateHint() {
        // Either side may still be missing, depending on the order of injection and
        // setHintControl.
        if (fxLblHint != null && hintControl != null) {
            fxLblHint.setText(hintControl.getText());
        }
    }

}
