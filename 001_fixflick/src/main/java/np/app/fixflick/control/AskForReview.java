/*
 * Controller for a modal dialog whose buttons close it, open a contact form owned by the dialog's
 * stage, or open a review link in the system browser; for contact and review, any exception is
 * logged and the dialog stays open.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;

import np.app.fixflick.FxAppAskReview;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.ui.SystemBrowser;

public class AskForReview extends ModalDialog {
	public static final String FXML="/np/app/fixflick/view/AskForReview.fxml";
	protected void doWhenDialogOpen() {

	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@FXML
	public void fxHandleBtnContact() {
		try {
			new ContactUs().contact(dialogStage);
			close();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
	public void fxHandleBtnReview() {
		try {
			String link=new FxAppAskReview().getLink();
			SystemBrowser.navigate(link);
			close();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}
}
