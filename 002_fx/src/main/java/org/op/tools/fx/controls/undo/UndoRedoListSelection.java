/*
 * Restores a ListView's selection to an earlier or later recorded set of items when the step is
 * undone or redone. While the selection is being replaced, the list's user data is set to true,
 * and it is reset to null afterwards, so a selection listener that reads the user data can tell a
 * replayed change from a user one.
 */
package org.op.tools.fx.controls.undo;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

import org.op.tools.app.undo.UndoRedoStep;

//Tracks list selection changes
public class UndoRedoListSelection implements UndoRedoStep{

	//MEMBERS
	private final ListView listView;
	private final ObservableList selectedBeforeItems;
	private final ObservableList selectedAfterItems;
	
	//CONSTRUCTOR
	public UndoRedoListSelection(ListView listView, ObservableList selectedItemsBefore, ObservableList selectedItemsAfter) {
		this.listView = listView;
		this.selectedBeforeItems = selectedItemsBefore;
		this.selectedAfterItems = selectedItemsAfter;
	}
	
	//METHODS
	public void redo() {
    	if (listView!=null && selectedAfterItems!=null) {
    		select(selectedAfterItems);
    	}
	}

	/**
	 * Clears first so the result matches lst exactly instead of adding to the current selection;
	 * the finally block resets the marker even if a select call throws.
	 */
	protected void select(ObservableList lst)
	{
		try {
			listView.setUserData(new Boolean(true));
			listView.getSelectionModel().clearSelection();
			for (Object obj : lst)
				listView.getSelectionModel().select(obj);
		}
		finally {
			listView.setUserData(null);
		}
	}

	//IMPLEMENTATION
    public void undo() {
    	if (listView!=null && selectedBeforeItems!=null) {
    		select(selectedBeforeItems);
    	}
    }
}
