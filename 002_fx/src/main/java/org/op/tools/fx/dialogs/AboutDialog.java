/*
 * Controller for an FXML modal about dialog that shows the version, homepage link, app icon, an
 * optional license check, and two HTML panes for this product's license and for third-party
 * notices. Callers fill it through the setters after loading. initialize installs listeners that
 * send any http or https location a pane navigates to to the system browser, then reload that
 * pane's remembered HTML so the notice stays visible. The license pane is visible only when the
 * app property abouteula is true.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.web.ContactUs;

//Shows an about dialog
public class AboutDialog extends ModalDialog
{
	//MEMBERS
	@FXML public Label fxLblVersion;
	@FXML public WebView fxWebThis;
	@FXML public WebView fxWebThird;
	@FXML public Hyperlink fxHypHomepage;
	@FXML public Hyperlink fxHypLicense;
	@FXML public ImageView fxImg;
	String thisLicenseText = "";
	String thirdPartyText = "";
	/**
	 * Optional; while null, the license hyperlink does nothing and no check runs when the dialog
	 * opens.
	 */
	private IAboutLicenseCheck licenseCheck = null;

	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/AboutDialog1Fxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
		fxImg.setImage(((JavaFxApplication)JavaApplication.getApp()).getAppIcon());
		if (licenseCheck != null)
			licenseCheck.checkLicense(fxHypLicense, true);
	}

	//EVENTS
	@FXML public void fxHandleBtnContact() { new ContactUs().contact(parentStage); }
	@FXML public void fxHandleBtnFeedback() { FeedbackDialog.feedback(dialogStage); }
	@FXML public void fxHandleHyperlink() { FxBrowser.navigate(fxHypHomepage.getText()); }
	/**
	 * Shows the key input first and then checks again, so the hyperlink label reflects a key that
	 * was just entered.
	 */
	@FXML public void fxHandleHypLicense() { if (licenseCheck != null) { licenseCheck.showLicenseKeyInput(); licenseCheck.checkLicense(fxHypLicense, true); } }

	//GUI EVENTS
	@FXML public void initialize()
	{
		//Open links in web browser
		fxWebThird.getEngine().locationProperty().addListener( new ChangeListener<String>() {
			@Override public final void changed(ObservableValue<? extends String> value, String oldValue, final String newValue) {
				final String url = newValue; //Process new value
				// The prefix test is case-insensitive and covers https as well; locations with
				// other schemes stay in the pane.
				if (url.toLowerCase().startsWith("http")) {
					FxBrowser.navigate(url); //"Open" link
					// Defers the reload until after the current location change has been handled.
					Platform.runLater(new Runnable() { //Reload old content
						@Override public final void run() { fxWebThird.getEngine().loadContent(thirdPartyText); } }); }}
		});
		fxWebThis.getEngine().locationProperty().addListener( new ChangeListener<String>() {
			@Override public final void changed(ObservableValue<? extends String> value, String oldValue, final String newValue) {
				final String url = newValue; //Process new value
				if (url.toLowerCase().startsWith("http")) {
					FxBrowser.navigate(url); //"Open" link
					Platform.runLater(new Runnable() { //Reload old content
						@Override public final void run() { fxWebThis.getEngine().loadContent(thisLicenseText); } }); }}
		});
		//Show license
		fxWebThis.setVisible( ((JavaFxApplication)JavaApplication.getApp()).getPropertyBool("abouteula"));
	}

	//METHODS
	public void setLicenseCheck(IAboutLicenseCheck licenseCheck) { this.licenseCheck = licenseCheck; }
	/**
	 * Keeps a copy of the HTML because the link listener reloads from it; needs fxWebThird to be
	 * injected already.
	 */
	public void setThirdParty(String html) { this.thirdPartyText = html; fxWebThird.getEngine().loadContent(html); }
	public void setThisLicense(String html) { this.thisLicenseText = html; fxWebThis.getEngine().loadContent(html); }
	public void setUrl(String url) { fxHypHomepage.setText(url); }
	public void setVersion(String version) { fxLblVersion.setText(version); }
}
