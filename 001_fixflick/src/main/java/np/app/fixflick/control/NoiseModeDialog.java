/*
 * A modal dialog for choosing a denoise mode with two radio buttons and a remember checkbox. On
 * macOS it shows the Mac button box, and elsewhere the Windows minimize button. Closing it writes
 * either the chosen mode or "ask" to the app's option store.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import org.op.tools.application.OsTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.ModalDialog;

public class NoiseModeDialog extends ModalDialog {
    public final static String FXML = "/np/app/fixflick/view/NoiseModeDialog.fxml";

    @FXML
    public RadioButton fxRbCpuLq;
    @FXML
    public RadioButton fxRbCpuHq;
    @FXML
    public CheckBox fxChkAlways;
    @FXML
    public Button fxBtnMinimizeMac;
    @FXML
    public Button fxBtnMinimizeWin;
    @FXML
    public HBox fxHboxMacButtons;

    /**
     * Stores the chosen denoise mode when it should be remembered, otherwise "ask".
     */
    @Override
    protected void close() {
        // The option is written before super.close(), so it is stored whichever way the dialog is
        // closed through this method.
        if (fxChkAlways.isSelected()) {
            AppOptionsStore.getInstance().setOption(44,
                    getDenoiseMode());
        } else {
            AppOptionsStore.getInstance().setOption(44,
                    "ask");
        }
        super.close();
    }

    /**
     * The low-quality choice is preselected, and both buttons join a new group so only one can be
     * selected at a time.
     */
    protected void doWhenDialogOpen() {
        fxRbCpuLq.setSelected(true);
        final ToggleGroup toggleGroupDenoiseMode = new ToggleGroup();
        fxRbCpuLq.setToggleGroup(toggleGroupDenoiseMode);
        fxRbCpuHq.setToggleGroup(toggleGroupDenoiseMode);

    }

    /**
     * when close-event got fired
     */
    @FXML
    public void fxHandleBtnClose() {
        // Goes through the overridden close(), so the remember choice is saved.
        close();
    }

    /**
     * Returns the fixed string cpu; the radio selection is not read here.
     */
    public String getDenoiseMode() {
        return "cpu";
    }

    @FXML
    public void initialize() {
        // Shows the macOS button box only on a Mac, and the Windows minimize button everywhere
        // else.
        final boolean macMode = OsTools.isOsMac();
        fxHboxMacButtons.setVisible(macMode);
        fxBtnMinimizeWin.setVisible(!macMode);

    }

}
