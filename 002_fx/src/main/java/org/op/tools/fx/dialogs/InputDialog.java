/*
 * Builds a form dialog from field descriptors passed to setInputfields. When the stage opens,
 * doWhenDialogOpen adds one label and one text control per descriptor to grid rows, sorted by the
 * descriptor's order value. OK and Cancel record a response code and close the dialog. getResponse
 * and getInputResult then give the choice and the text typed into each field, keyed by label.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class InputDialog extends ModalDialog {
	public static final int RESPONSE_OK = 1;
	public static final int RESPONSE_CANCEL = 0;
	public static final String FXML = "/org/op/tools/fx/dialogs/InputDialogFxml.fxml";

	@FXML public Button fxBtnOk;
	@FXML public GridPane fxGrid;
	@FXML public Button fxBtnCancel;

	/**
	 * Stays RESPONSE_CANCEL unless OK is pressed, so on a fresh dialog, shutting the window any
	 * other way reads as a cancel.
	 */
	private int response = RESPONSE_CANCEL;
	/**
	 * Only the keys are read when the dialog opens; the String values are not used for layout.
	 */
	private HashMap<InputDescriptor, String> inputFields = new HashMap<>();
	/**
	 * Filled only when the dialog opens, so getInputResult is empty before then; descriptors with
	 * the same label share one key and the later control wins.
	 */
	private final HashMap<String, TextInputControl> inputControls = new HashMap<>();

	public InputDialog() {

	}

	/**
	 * @see org.op.tools.fx.dialogs.ModalDialog#doWhenDialogOpen()
	 */
	@Override
	protected void doWhenDialogOpen() {
		inputControls.clear();

		int row = 0;
		// Starts at 100 and adds each control's preferred height plus a 5 px gap: one single-line
		// and one multiline field give 100 + 30 + 80 = 210.
		double dialogHeight = 100;

		final List<InputDescriptor> keys = new ArrayList<>();
		keys.addAll(inputFields.keySet());
		Collections.sort(keys, (InputDescriptor o1, InputDescriptor o2) -> o1.order.compareTo(o2.order));

		for (InputDescriptor inputDesc : keys) {
			final Label lb = new Label(inputDesc.label);
			lb.setWrapText(true);
			fxGrid.add(lb, 0, row);

			TextInputControl ti;
			if (!inputDesc.multiline) {
				ti = new TextField();
				ti.setPrefHeight(25);
			} else {
				ti = new TextArea();
				((TextArea) ti).setWrapText(true);
				ti.setPrefHeight(75);
			}

			fxGrid.add(ti, 1, row);
			ti.setText(inputDesc.defaultAnswer);
			ti.setEditable(inputDesc.editable);

			inputControls.put(inputDesc.label, ti);

			dialogHeight += ti.getPrefHeight() + 5;

			// Rows beyond those already constrained get a new RowConstraints; only multiline rows
			// are allowed to grow vertically.
			if (row >= fxGrid.getRowConstraints().size()) {
				fxGrid.getRowConstraints().add(new RowConstraints());
			}

			if (!inputDesc.multiline) {
				fxGrid.getRowConstraints().get(row).setVgrow(Priority.NEVER);
			} else {
				fxGrid.getRowConstraints().get(row).setVgrow(Priority.SOMETIMES);
			}
			row++;
		}

		// This hook runs through Platform.runLater after showModal has applied any height
		// argument, so this computed height replaces it.
		dialogStage.setHeight(dialogHeight);
	}

	@FXML
	public void fxHandleBtnCancel() {
		response = RESPONSE_CANCEL;
		this.close();
	}

	@FXML
	public void fxHandleBtnOk() {
		response = RESPONSE_OK;
		this.close();
	}

	/**
	 * @return : entered text for each input label
	 */
	public HashMap<String, String> getInputResult() {
		final HashMap<String, String> result = new HashMap<>();
		for (String key : inputControls.keySet()) {
			result.put(key, inputControls.get(key).getText());
		}
		return result;
	}

	public int getResponse() {
		return response;
	}

	public void setInputfields(HashMap<InputDescriptor, String> inFields) {
		this.inputFields = inFields;
	}

	/**
	 * Clears whichever map is current, including one handed to the other overload, then stores
	 * each descriptor with an empty string.
	 */
	public void setInputfields(List<InputDescriptor> inFields) {
		this.inputFields.clear();
		for (InputDescriptor descriptor : inFields) {
			this.inputFields.put(descriptor, "");
		}
	}

}
