package np.app.fixflick.license;

import java.util.Date;

import javafx.scene.control.Labeled;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseKeyDialog;

import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.app.license2.LicenseCheckerWebActivation;
import org.op.tools.app.license2.TrialPeriodChecker;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;
import org.op.tools.misc.StringTools;

/**
 * The specific license check for FixFlick
 *
 */
public class FxLicenseCheck implements IAboutLicenseCheck{

	/**
	 * Gets the license checker depending on the property setting
	 *
	 * @return the license checker
	 */
	public static ILicenseChecker getLicenseChecker(){
		try {
			// The class named by the "lcc" property is built through its public no-argument
			// constructor. Each call therefore yields a fresh checker instance.
			return (ILicenseChecker) Class.forName(FxApp.getApp().getPropertyString("lcc")).getConstructor().newInstance();
		}catch (Exception e) {
			// Any failure to find or construct the named class falls back to web activation, so a
			// checker is always returned.
			JavaApplication.log(e);
			return new LicenseCheckerWebActivation();
		}
	}

	/**
	 * @param lbl       the label to show the license status on
	 * @param showIfActivated if we have to show anything if we are activated
	 * @return true if the license is valid or the trial is still running
	 */
	@Override
	public boolean checkLicense(Labeled lbl, boolean showIfActivated) {
		boolean validated = false;
		if (!getLicenseChecker().needsLicenseKey()){
			showIsActivated(lbl, showIfActivated);
			return true;
		}else {
			String buildVers = AppOptionsStore.getInstance().getOption(62);
			// If the stored option 62 equals the running app version, the license counts as valid
			// without checking any key. String.valueOf turns a missing option into the text
			// "null".
			if (JavaApplication.getApp().getAppVersion().equals(String.valueOf(buildVers))) {
				showIsActivated(lbl, showIfActivated);
				return true;
			} else {
				String licence = AppOptionsStore.getInstance().getOption(0); // gets licence from store

				if (getLicenseChecker().hasLicense(licence)) {
					//valid licence
					showIsActivated(lbl, showIfActivated);
					validated = true;
				} else {
					// Without a valid key, the outcome rests on the locally stored trial status.
					// Only an expiry date in the future returns true.
					TrialPeriodChecker tpc = new TrialPeriodChecker();
					TrialPeriodChecker.TrialStatus online = tpc.getTrialLocal();
					if (online != null && online.expire != null) {
						if (online.expire.before(new Date())) {
							lbl.setText(JavaApplication.getLabel("trialexpiredon") + " " + StringTools.toString(online.expire));
						} else if (online.expire.after(new Date())) {
							lbl.setText(JavaApplication.getLabel("trialrunningtill") + " " + StringTools.toString(online.expire));
							validated = true;
						}
					} else {
						// No trial status, or a status without an expiry date, leaves the result
						// false.
						lbl.setText(JavaApplication.getLabel("notrial"));
					}
				}
			}
		}
		return validated;
	}

	/**
	 * @param lbl       the label to show the license status on
	 * @param showIfActivated if we need to show Activated on valid license
	 */
	protected void showIsActivated(Labeled lbl, boolean showIfActivated) {
		// Either branch overwrites the label, so no text from an earlier check stays visible.
		if (showIfActivated) {
			lbl.setText(JavaApplication.getLabel("activated"));
		}else {
			lbl.setText("");
		}
	}

	/**
	 * Shows a popup for the input of the license key
	 */
	@Override
	public void showLicenseKeyInput() {
		// The dialog only opens when the active checker needs a key; otherwise this does nothing.
		if(getLicenseChecker().needsLicenseKey()) {
			FxRootControl note = FxTools.load("/np/app/fixflick/view/LicenseKeyDialog.fxml");
			((LicenseKeyDialog) note.controller).showModal(note, FxApp.getApp().getMainStage(), JavaApplication.getLabel("lickey"), StageStyle.UTILITY);
		}
	}
}
