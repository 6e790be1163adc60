/*
 * Shows modal alert, exception and input dialogs. Each method loads the dialog's FXML through
 * FxTools, configures the controller taken from the loaded root, and calls showModal with the
 * utility stage style and the shared cssSheets array. Methods that return a result read it from
 * the controller after showModal.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.ExceptionDialog;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialog;

public class FxDialogs {

	/**
	 * Style sheets handed to every dialog; the array is empty at first. Each call reads the field
	 * anew, so replacing the array affects every dialog shown afterwards.
	 */
	public static String[] cssSheets = new String[0];

	public static void error(final Stage parent, final String title, final String msg){
		error(parent, title, msg, null, null);
	}

	public static void error(final Stage parent, final String title, final String msg, final Double defWidth, final Double defHeight){
		FxRootControl root = FxTools.load(AlertDialog.FXML);
		final AlertDialog dlg = (AlertDialog) root.controller;
		dlg.setData(AlertDialog.TYPE_ERROR, msg);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets, defWidth, defHeight);
	}

	/**
	 * Uses the application's main stage as the parent and the cerr label as the title, so the
	 * running application must be a JavaFxApplication.
	 */
	public static void exception(final Throwable ex){
		FxRootControl root = FxTools.load(ExceptionDialog.FXML);
		final ExceptionDialog dlg = (ExceptionDialog) root.controller;
		dlg.setData(ex);
		dlg.showModal(root, ((JavaFxApplication) JavaApplication.getApp()).getMainStage(), JavaApplication.getLabel("cerr"), StageStyle.UTILITY, false, cssSheets);
	}

	public static void info(final Stage parent, final String title, final String msg){
		info(parent, title, msg, null, null);
	}

	public static void info(final Stage parent, final String title, final String msg, final Double defWidth, final Double defHeight){
		FxRootControl root = FxTools.load(AlertDialog.FXML);
		final AlertDialog dlg = (AlertDialog) root.controller;
		dlg.setData(AlertDialog.TYPE_INFO, msg);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets, defWidth, defHeight);
	}

	/**
	 * Returns the map of entered values only when the response equals RESPONSE_OK. Any other
	 * response yields null, so callers must tell null apart from an empty map.
	 */
	public static HashMap<String,String> input(final Stage parent, final String title, final List<InputDescriptor> inputDescriptors){
		FxRootControl root = FxTools.load(InputDialog.FXML);
		final InputDialog dlg = (InputDialog) root.controller;
		dlg.setInputfields(inputDescriptors);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets);
		final int response = dlg.getResponse();
		if (response==InputDialog.RESPONSE_OK){
			return dlg.getInputResult();
		}else{
			return null;
		}
	}

	/**
	 * Builds a single input descriptor whose label is also the key of the result map, which is why
	 * the entered text is read back with get(label).
	 */
	public static String input(final Stage parent, final String title, final String label){
		FxRootControl root = FxTools.load(InputDialog.FXML);
		final InputDialog dlg = (InputDialog) root.controller;
		final List<InputDescriptor> inputDescriptors = new ArrayList<>();
		inputDescriptors.add(new InputDescriptor(0, label, false, "", true));
		dlg.setInputfields(inputDescriptors);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets);
		final int response = dlg.getResponse();
		if (response==InputDialog.RESPONSE_OK){
			return dlg.getInputResult().get(label);
		}else{
			return null;
		}
	}

	/**
	 * Routes through warnInfo with TYPE_WARN. Calling warnInfo with TYPE_INFO makes the same
	 * setData call that info makes.
	 */
	public static void warn(final Stage parent, final String title, final String msg){
		warnInfo(parent, title, msg, AlertDialog.TYPE_WARN);
	}

	public static void warnInfo(final Stage parent, final String title, final String msg, final int type){
		warnInfo(parent, title, msg, type, null, null);
	}

	/**
	 * The type is passed unchecked to the controller, so any AlertDialog type constant can be
	 * shown here with an optional default width and height.
	 */
	public static void warnInfo(final Stage parent, final String title, final String msg, final int type, final Double defWidth, final Double defHeight){
		FxRootControl root = FxTools.load(AlertDialog.FXML);
		final AlertDialog dlg = (AlertDialog) root.controller;

		dlg.setData(type, msg);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets, defWidth, defHeight);
	}

	/**
	 * Shows a question-type alert and returns the controller's response code unchanged, read after
	 * showModal.
	 */
	public static int yesNo(final Stage parent, final String title, final String msg){
		FxRootControl root = FxTools.load(AlertDialog.FXML);
		final AlertDialog dlg = (AlertDialog) root.controller;
		dlg.setData(AlertDialog.TYPE_QUESTION, msg);
		dlg.showModal(root, parent, title, StageStyle.UTILITY, false, cssSheets);
		return dlg.getResponse();
	}

}
