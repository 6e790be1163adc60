/*
 * Controller for a modal message dialog whose icon and buttons follow one of four type constants.
 * setData stores the message and type before opening. doWhenDialogOpen writes the message, removes
 * Cancel for the info, warning and error types so that only a question offers a choice, and loads
 * the matching icon. getResponse reports which button closed the dialog.
 */
package org.op.tools.fx.dialogs;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

//Shows an alert dialog
public class AlertDialog extends ModalDialog
{
	//MEMBERS
	@FXML public Label fxLblMessage;
	@FXML public Button fxBtnOk;
	@FXML public HBox fxHboxBtn;
	@FXML public ImageView fxImg;
	@FXML public Button fxBtnCancel;
	/**
	 * Starts as cancel, so a dialog closed by any means other than OK reads as cancel.
	 */
	private int response = RESPONSE_CANCEL;
	private String message = "";
	private int alertType = TYPE_INFO;

	//CONSTANTS
	public static final int RESPONSE_CANCEL = 0;
	public static final int RESPONSE_OK = 1;
	public static final int TYPE_INFO = 0;
	public static final int TYPE_WARN = 1;
	public static final int TYPE_ERROR = 2;
	public static final int TYPE_QUESTION = 3;

	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/AlertDialogFxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
		fxLblMessage.setText(message);
		if (alertType == TYPE_INFO || alertType == TYPE_ERROR || alertType == TYPE_WARN)
			fxHboxBtn.getChildren().remove(fxBtnCancel);
		//Get image
		Image image;
		switch (alertType) {
			case TYPE_INFO:
				image = new Image(getClass().getResourceAsStream("/images/icon_info.png")); //$NON-NLS-1$
				break;
			case TYPE_WARN:
				image = new Image(getClass().getResourceAsStream("/images/icon_warning.png")); //$NON-NLS-1$
				break;
			case TYPE_ERROR:
				image = new Image(getClass().getResourceAsStream("/images/icon_error_red.png")); //$NON-NLS-1$
				break;
			case TYPE_QUESTION:
				image = new Image(getClass().getResourceAsStream("/images/icon_question.png")); //$NON-NLS-1$
				break;
			// A type outside 0 to 3 keeps both buttons and shows no icon.
			default:
				image = null;
				break;
		}
		fxImg.setImage(image);
	}

	//EVENTS
	@FXML public void fxHandleBtnCancel() { response = RESPONSE_CANCEL; close(); }
	@FXML public void fxHandleBtnOk() { response = RESPONSE_OK; close(); }

	//METHODS
	public int getResponse() { return response; }
	/**
	 * dialogType should be one of the TYPE constants; both values are read only when the dialog
	 * opens.
	 */
	public void setData(int dialogType, String msg) { message = msg; alertType = dialogType; }
}
