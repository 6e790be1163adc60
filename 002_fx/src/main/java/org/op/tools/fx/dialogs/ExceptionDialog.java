/*
 * Controller for a modal dialog that shows a throwable with its stack trace beside an error icon
 * and lets the user send a report. setData must be called before opening, because doWhenDialogOpen
 * formats the stored error. The report button posts the application logger's full message, not the
 * displayed trace, to the URL from the app's urlerror string and then closes.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

//Shows a dialog for exception handling
public class ExceptionDialog extends ModalDialog
{
	//MEMBERS
	@FXML public ImageView fxImg;
	@FXML public TextArea fxTxtErr;
	@FXML public Button fxBtnReport;
	private Throwable error = null;
	
	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/ExceptionDialogFxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
		fxImg.setImage(new Image(getClass().getResourceAsStream("/images/icon_error_red.png"))); //$NON-NLS-1$
		fxTxtErr.setText(StringTools.toStringWithStackTrace(error));		
	}

	//EVENTS
	@FXML public void fxHandleBtnOk() { close(); }
	@FXML public void fxHandleBtnReport() {
		String url = JavaApplication.getApp().getString("urlerror"); //$NON-NLS-1$
		String msg = JavaApplication.getApp().getLogger().getFullMessage();
		HttpRequestHelper helper = new HttpRequestHelper();
		// The cast needs GetRequest to return an HttpPost when its second argument is true;
		// otherwise a ClassCastException is thrown here.
		HttpPost post = (HttpPost)helper.GetRequest(url, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("error", msg);
		helper.setPostParams(post, params);
		helper.executeRequest(helper.getClient(), post);
		close();
	}

	//METHODS
	public void setData(Throwable ex) {
		error = ex;
	}
}
