/*
 * License hooks that the about dialogs call when opening and from their license hyperlink.
 */
package org.op.tools.fx.dialogs;

import javafx.scene.control.Labeled;

public interface IAboutLicenseCheck {
	void showLicenseKeyInput();
	boolean checkLicense(Labeled lblLicense, boolean updateLabel);
}
