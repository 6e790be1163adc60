/*
 * Contract that filters panels use to reach the video editor. It covers playback control, the
 * current job, the filters panel and player, and refreshes of the filtered frame, either
 * immediately or delayed.
 */
package np.app.fixflick.control;

import javafx.stage.Stage;

import np.app.fixflick.model.JobModel;

public interface IEditor {
	public boolean analyzeVideo();

	public void dispose();

	public Stage getEditorDialogStage();

	public FiltersPanel getFiltersPanel();

	public PlayerAnchorPane getPlayer();

	public void resume();

	public boolean setJob(JobModel job);

	public void setJobsView(JobsViewAdvanced jobsView);

	public void stop();

	public void updateFilterCacheAndShowCurrentFrame();

	public void updateFilterCacheAndShowCurrentFrameDelayed();
}
