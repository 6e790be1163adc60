package np.app.fixflick.control;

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
		if (!selectedJobs.isEmpty() && !other.getSelectedJobs().contains(selectedJobs.get(0)))
			other.doSelect(selectedJobs.get(0));
	}
}
