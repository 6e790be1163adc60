package np.app.fixflick.control;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ListView;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.undo.UndoRedoListSelection;

/**
 * Records the selection changes of a jobs list as undo steps.
 */
public class JobsViewSelectionUndoRedo {

	private final ListView<JobModel> list;
	private ObservableList<JobModel> last = FXCollections.observableArrayList();

	public JobsViewSelectionUndoRedo(ListView<JobModel> list) {
		this.list = list;
		// runs after the view's own listener (which calls recordSelection): keeps the selection before the change
		list.getSelectionModel().getSelectedItems().addListener((ListChangeListener<JobModel>) c ->
			last = FXCollections.observableArrayList(list.getSelectionModel().getSelectedItems()));
	}

	/** pushes the change from the previous selection to this one, unless it comes from undo/redo or the list is on a hidden tab */
	public void recordSelection(ObservableList<JobModel> selected) {
		if (Boolean.TRUE.equals(list.getUserData()) || selected.equals(last) || !isShown())
			return;
		JavaApplication.getApp().getUndoRedo().push(new UndoRedoListSelection(list, last, selected));
	}

	/** the tab pane hides the content of the tabs that are not selected */
	private boolean isShown() {
		for (Node n = list; n != null; n = n.getParent())
			if (!n.isVisible())
				return false;
		return true;
	}
}
