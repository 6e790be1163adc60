/*
 * Modal dialog that takes a license key and checks it off the UI thread. It stores the key as
 * option 0 and closes only when the check succeeds; otherwise it shows an error label and stays
 * open for another try.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;

/**
 * Asks for the license key; the key is stored only when the license server confirms it.
 */
public class LicenseKeyDialog extends ModalDialog {

	@FXML
	public TextField fxTxtKey;
	@FXML
	public Label fxLblError;
	@FXML
	public Button fxBtnOk;

	@Override
	protected void doWhenDialogOpen() {
		fxTxtKey.requestFocus();
	}

	@FXML
	public void fxHandleBtnCancel() {
		close();
	}

	/** checks the key with the license server in a worker thread */
	@FXML
	public void fxHandleBtnOk() {
		final String key = fxTxtKey.getText().trim();
		fxLblError.setVisible(false);
		// OK stays disabled while a check runs, so a second check cannot start; it is enabled
		// again on the FX thread whatever the result.
		fxBtnOk.setDisable(true);
		FxTools.runInWorker(() -> {
			// An empty key counts as invalid and is never sent to the checker.
			final boolean valid = !key.isEmpty() && FxLicenseCheck.getLicenseChecker().hasLicense(key);
			Platform.runLater(() -> {
				fxBtnOk.setDisable(false);
				if (valid) {
					AppOptionsStore.getInstance().setOption(0, key);
					close();
				} else {
					fxLblError.setText(JavaApplication.getLabel("lickeyinvalid"));
					fxLblError.setVisible(true);
				}
			});
		});
	}

	@FXML
	public void fxHandleHypBuy() {
		FxBrowser.navigate(JavaApplication.getApp().getString("urlhomepagepurchase"));
	}
}
