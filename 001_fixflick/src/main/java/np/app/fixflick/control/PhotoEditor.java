/*
 * Editor for a single photo. It loads the filters panel once in initialize, and builds and adds a
 * new preview each time a job is set. Filter and toggle changes are forwarded to that preview.
 * Refreshes are skipped until a preview exists, while stopped, and while the advanced jobs view is
 * hidden. stop and resume only set the stopped flag, and resume refreshes right away.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.opencv.core.Mat;

/**
 * 
 * Handles UI interactions for the photo editor of the jobs list program part.
 * 
 */
public class PhotoEditor extends EditorBase
{
	@FXML
	public VBox fxVboxPreview;

	// Preview Filters
	@FXML
	public ToggleButton fxTogPreview, fxTogPreviewSbs;

	@FXML
	public AnchorPane fxAnchorRight;

	private JobModel job = null;
	private PhotoPreview preview;
	private FiltersPanel filtersPanel;
	private JobsViewAdvanced jobsView = null;
	// while stopped (e.g. during an export) the preview is not recomputed
	private volatile boolean stopped = false;

	/**
	 * A photo needs only its histogram (for auto levels).
	 */
	@Override
	public boolean analyzeVideo()
	{
		// The progress callback ignores its reports and the cancel check always answers false, so
		// the analysis cannot be cancelled.
		return new VideoAnalyzer().analyze(job.getJob(), p -> {}, () -> false);
	}

	@FXML
	public void fxHandleTogPreview()
	{
		preview.setPreviewFilters(fxTogPreview.isSelected(), fxTogPreviewSbs.isSelected());
		preview.updateFilters();
	}

	@Override
	public Stage getEditorDialogStage()
	{
		return FxApp.getApp().getMainStage();
	}

	@Override
	public FiltersPanel getFiltersPanel()
	{
		return filtersPanel;
	}

	@Override
	public PlayerAnchorPane getPlayer()
	{
		return preview;
	}

	@FXML
	public void initialize()
	{
		FxRootControl filtersRoot = FxTools.load(FiltersPanel.FXML);
		filtersPanel = ((FiltersPanel) filtersRoot.controller);
		filtersPanel.setEditor(this);
		fxAnchorRight.getChildren().add((AnchorPane) filtersRoot.root);

		startDelayedUpdateThread();
	}

	@Override
	public void resume()
	{
		stopped = false;
		updateFilterCacheAndShowCurrentFrame();
	}

	/**
	 * @return false if the photo can't be read
	 */
	@Override
	public boolean setJob(JobModel newJob)
	{
		job = newJob;

		filtersPanel.setJob(job);

		// Analysis runs only when the job's parts ask for it, and it runs before the preview is
		// built.
		if (job.getJob().getJobParts().needsAnalysis())
			analyzeVideo();

		// Each call loads a fresh preview and adds it to the box; the preview toggles are applied
		// before the job is handed to it.
		FxRootControl root = FxTools.load(PhotoPreview.FXML);
		preview = ((PhotoPreview) root.controller);
		preview.setPreviewFilters(fxTogPreview.isSelected(), fxTogPreviewSbs.isSelected());
		AnchorPane previewRoot = (AnchorPane) root.root;
		VBox.setVgrow(previewRoot, Priority.ALWAYS);
		fxVboxPreview.getChildren().add(previewRoot);
		preview.setJob(job);

		Mat photo = preview.getCurrentImage().getMat();
		return photo != null && !photo.empty();
	}

	@Override
	public void setJobsView(JobsViewAdvanced parent)
	{
		this.jobsView = parent;
	}

	@Override
	public void stop()
	{
		stopped = true;
	}

	@Override
	public void updateFilterCacheAndShowCurrentFrame()
	{
		// With no jobs view set this check passes; with one set, the preview is refreshed only
		// while that view is showing.
		if (jobsView != null && !jobsView.isShowing())
			return;

		if (preview == null || stopped)
			return;

		preview.updateFilters();
	}
}
