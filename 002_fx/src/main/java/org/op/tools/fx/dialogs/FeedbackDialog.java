/*
 * Controller for a modal feedback dialog with a five-star rating control and a message box.
 * feedback loads the FXML and shows it over a parent stage. initialize loads the rating control
 * and places it in the grid at column 1, row 0. Send posts the rating, plus the message followed
 * by the logger's full text, to the URL from the app's urlfeedback string and records a sent flag
 * in the option store. Never records a never-send flag instead, and Not now just closes.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.Rating5Star;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

//Shows the feedback dialog
public class FeedbackDialog extends ModalDialog
{
	//MEMBERS
	public static final int APPOPT_FEEDBACK_SENT = 54967433;
    /**
     * Option keys in AppOptionsStore; the two values must differ or the sent and never-send flags
     * would share one option.
     */
    public static final int APPOPT_FEEDBACK_NEVERSEND = 54967431;
    @FXML public GridPane fxGridPane;
	@FXML public TextArea fxTxtMessage;
	private Rating5Star ratingControl;
	
	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/FeedbackDialogFxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
	}

	//EVENTS
	@FXML public void fxHandleBtnNever() {
		AppOptionsStore.getInstance().setOption(APPOPT_FEEDBACK_NEVERSEND, true);
		close();
	}
	@FXML public void fxHandleBtnNotNow() {
		close();
	}
	@FXML public void fxHandleBtnSend() {
		String url = JavaApplication.getApp().getString("urlfeedback"); //$NON-NLS-1$
		HttpRequestHelper helper = new HttpRequestHelper();
		HttpPost post = (HttpPost)helper.GetRequest(url, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("rating", String.valueOf(ratingControl.getRating())); //$NON-NLS-1$
		// The user's text comes first, followed by three line breaks and the full log, and the
		// joined string is passed to truncate with a limit of 4000.
		params.put("msg", StringTools.truncate(fxTxtMessage.getText() + StringTools.BR + StringTools.BR + StringTools.BR + Logger.getLogger().getFullMessage(), 4000));  //$NON-NLS-1$
	    params.put("check", "CHECK_TOKEN_PLACEHOLDER"); //$NON-NLS-1$ //$NON-NLS-2$
		helper.setPostParams(post, params);
		helper.executeRequest(helper.getClient(), post);
		// Runs only after executeRequest returns, so an exception from the request leaves the flag
		// unset and the dialog open.
		AppOptionsStore.getInstance().setOption(APPOPT_FEEDBACK_SENT, true);
		close();
	}

	//GUI EVENTS
	@FXML public void initialize() {
		//Add rating control
		FxRootControl ctrlRating = FxTools.load(Rating5Star.FXML); //$NON-NLS-1$
		ratingControl = (Rating5Star)ctrlRating.controller;
		fxGridPane.add((Parent)ctrlRating.root, 1, 0);
	}

	//METHODS
	public static void feedback(Stage parentStage) {
		FxRootControl ctrl = FxTools.load(FeedbackDialog.FXML);
		((FeedbackDialog)ctrl.controller).showModal(ctrl, parentStage, JavaApplication.getLabel("cfbtellus"), StageStyle.UTILITY); //$NON-NLS-1$
	}
}
