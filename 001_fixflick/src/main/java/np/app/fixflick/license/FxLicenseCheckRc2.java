/*
 * A license check that does nothing: checkLicense returns false without touching the label, and
 * showLicenseKeyInput shows no dialog.
 */
package np.app.fixflick.license;

import javafx.scene.control.Labeled;

import org.op.tools.fx.dialogs.IAboutLicenseCheck;

/**
 * A empty license check for rc2
 *
 */
public class FxLicenseCheckRc2 implements IAboutLicenseCheck {

	@Override
	public boolean checkLicense(Labeled show, boolean showIfActivated) {
		return false;	}

	@Override
	public void showLicenseKeyInput() {

	}

}
