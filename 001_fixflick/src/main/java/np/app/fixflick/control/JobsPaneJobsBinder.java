package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import np.app.fixflick.model.JobModel;

/**
 * Keeps the selection of another jobs view in step with a view's selection, so
 * that switching tabs shows the same job.
 */
public class JobsPaneJobsBinder {

	private final JobsView other;

	public JobsPaneJobsBinder(JobsView other) {
		this.other = other;
	}

	/** the other view selects the first of the selected jobs unless it has it selected already */
	public void doBinding(ObservableList<JobModel> selectedJobs) {
		if (selectedJobs.isEmpty())
			return;
		try {
			if (other.getSelectedJobs().contains(selectedJobs.get(0)))
				return;
		} catch (RuntimeException ex) {
			// the other view has not yet caught up with a removal from the shared list
			Platform.runLater(() -> doBinding(selectedJobs));
			return;
		}
		other.doSelect(selectedJobs.get(0));
	}
}
