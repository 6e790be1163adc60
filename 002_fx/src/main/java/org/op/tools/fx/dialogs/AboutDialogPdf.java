/*
 * Controller for an about dialog variant that offers the license and the manual as PDF files
 * bundled as classpath resources. Each PDF button copies its resource to a temporary file, marks
 * the file for deletion at JVM exit and opens its file URI through FxBrowser. The version,
 * homepage text, PDF resource paths and an optional license check come from setters, and the icon
 * and license label are refreshed each time the dialog opens.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.ResourceLoader;

//Shows an about dialog
public class AboutDialogPdf extends ModalDialog
{
	//MEMBERS
	@FXML public Label fxLblVersion;
	@FXML public Hyperlink fxHypHomepage;
	@FXML public Hyperlink fxHypLicense;
	@FXML public ImageView fxImg;
	private String eulaPdf = null;
	private String manualPdf = null;
	private IAboutLicenseCheck licenseCheck = null;
	
	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
		fxImg.setImage(((JavaFxApplication)JavaApplication.getApp()).getAppIcon());
		if (licenseCheck != null)
			licenseCheck.checkLicense(fxHypLicense, true);
	}

	//EVENTS
	@FXML public void fxHandleBtnContact() { new ContactUs().contact(parentStage); }
	@FXML public void fxHandleBtnEula() { openPdf(eulaPdf); }
	@FXML public void fxHandleBtnFeedback() { FeedbackDialog.feedback(dialogStage); }
	@FXML public void fxHandleBtnManual() { openPdf(manualPdf); }
	@FXML public void fxHandleHyperlink() { FxBrowser.navigate(fxHypHomepage.getText()); }
	@FXML public void fxHandleHypLicense() { if (licenseCheck != null) { licenseCheck.showLicenseKeyInput(); licenseCheck.checkLicense(fxHypLicense, true); } }

	//GUI EVENTS
	private void openPdf(String pdfResource) {
		// A null path, left when its setter was never called, makes the button do nothing; a null
		// file from saveResourceToTempDir is skipped the same way.
		if (pdfResource!=null) {
			//Copy the pdf to a temp file and open it
			InputStream is = getClass().getResourceAsStream(pdfResource);
			File pdf = ResourceLoader.saveResourceToTempDir(is, "pdf");
			if (pdf!=null) {
				// Deleted at exit instead of at once because the viewer still needs the file after
				// navigate returns.
				pdf.deleteOnExit();
				FxBrowser.navigate(pdf.toURI().toString());
			}
		}
	}

	//METHODS
	public void setEulaPdfPath(String pdfPath) { eulaPdf = pdfPath; }
	public void setLicenseCheck(IAboutLicenseCheck licenseCheck) { this.licenseCheck = licenseCheck; }
	public void setManualPdfPath(String pdfPath) { manualPdf = pdfPath; }
	public void setUrl(String url) { fxHypHomepage.setText(url); }
	public void setVersion(String version) { fxLblVersion.setText(version); }
}
