/*
 * Switches a TabPane back to the tab that was selected before a change on undo, or to the tab
 * selected after it on redo. Each direction does nothing when the pane or its tab is null.
 */
package org.op.tools.fx.controls.undo;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.op.tools.app.undo.UndoRedoStep;

//Tracks tab selection changes
public class UndoRedoTabSelection implements UndoRedoStep{

	//MEMBERS
	private final TabPane tbp;
	private final Tab selectedBeforeTab;
	private final Tab selectedAfterTab;
	
	//CONSTRUCTOR
	public UndoRedoTabSelection(TabPane tbp, Tab selectedBeforeTab, Tab selectedAfterTab) {
		this.tbp = tbp;
		this.selectedBeforeTab = selectedBeforeTab;
		this.selectedAfterTab = selectedAfterTab;
	}
	
	//METHODS
	public void redo() {
    	if (tbp!=null && selectedAfterTab!=null) {
    		try {
    			// Marks the pane as replaying only for the select call; finally sets the user data
    			// to null, not to any earlier value, even if select throws.
    			tbp.setUserData(new Boolean(true));
    			tbp.getSelectionModel().select(selectedAfterTab);
    		}
    		finally {
    			tbp.setUserData(null);
    		}
    	}
	}

	//IMPLEMENTATION
    public void undo() {
    	if (tbp!=null && selectedBeforeTab!=null) {
    		try {
    			tbp.setUserData(new Boolean(true));
    			tbp.getSelectionModel().select(selectedBeforeTab);
    		}
    		finally {
    			tbp.setUserData(null);
    		}
    	}
    }
}
