/*
 * Shows each cut section of the video editor's list through one widget, loaded from FXML when the
 * cell is built and reused for whichever section the cell is given. Empty cells hide that widget.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoEditorCutSection;
import np.app.fixflick.model.CutSectionModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class VideoEditorCutSectionListCell extends ListCell<CutSectionModel> {

	private VideoEditorCutSection widget = null;
	private HBox root = new HBox();
	private VideoEditor videoEditor;
	
	private CutSectionModel cutSection = null;
	
	public VideoEditorCutSectionListCell(VideoEditor vidEditorParent) {
    	super();
    	
    	videoEditor = vidEditorParent;
    	
		// The controller gets the editor at construction, before any section is shown.
		FxRootControl control = FxTools.load(VideoEditorCutSection.FXML);
		root = (HBox)control.root;
		widget = (VideoEditorCutSection)control.controller;
		widget.setVideoEditor(videoEditor);
		
		setGraphic(root);
    }

	@Override
	protected void updateItem(CutSectionModel item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);
		
		// Empty cells drop the section and graphic, and the widget keeps its last details until
		// the cell is filled again.
		if (empty) {
			cutSection = null;
			setGraphic(null);
		} else {
			cutSection = item;
			setGraphic(root);
			
			// Setup binding			
			widget.showDetails(cutSection);
		}
	}
}
