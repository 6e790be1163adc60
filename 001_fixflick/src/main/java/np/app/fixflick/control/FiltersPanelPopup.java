/*
 * Popover content that hosts the editor's cut-section filters panel. setCutSectModel takes the
 * panel's controller and root from the editor, configures the controller, and then moves the
 * panel's VBox into fxContainer. Closing the popover disposes that controller. There is no arrow,
 * and the arrow location is fixed at left-center.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.CutSectionModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class FiltersPanelPopup extends AnchorPane implements
		IPopOverCloseable {

	public static final String FXML = "/np/app/fixflick/view/FiltersPanelPopup.fxml";

	@FXML
	public Button fxBtnClose;
	@FXML
	public HBox fxContainer;

	@Override
	public void closePopOver() {
		if (fpCutSectionController != null)
			fpCutSectionController.dispose(); // a closed popup's panel no longer writes into the job
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	@Override
	public boolean isNoArrow() {
		return true;
	}

	private CutSectionModel cutSectionModel = null;
	private FiltersPanelCutSection fpCutSectionController = null;

	/**
	 * The controller is configured in this order: parent, editor, section, job. Setting the
	 * section first is what makes getJobParts valid before setJob. Adding the VBox to fxContainer
	 * detaches it from its former JavaFX parent, and it grows to fill the row.
	 */
	public void setCutSectModel(CutSectionModel model, VideoEditor editor, Node popOverParent) {
		this.cutSectionModel = model;

		FxRootControl cutSectionPanel = editor.getFiltersPanel().getFpCutSectionRC();

		fpCutSectionController = (FiltersPanelCutSection) cutSectionPanel.controller;

		fpCutSectionController.setPopOverParent(popOverParent);
		fpCutSectionController.setEditor(editor);
		fpCutSectionController.setCutSection(cutSectionModel.getCutSection());
		fpCutSectionController.setJob(cutSectionModel.getJobModel());

		AnchorPane pane = (AnchorPane) cutSectionPanel.root;

		VBox filtersPanel = (VBox) pane.getChildren().get(0);
		HBox.setHgrow(filtersPanel, Priority.ALWAYS);
		fxContainer.getChildren().add(filtersPanel);
	}

}
