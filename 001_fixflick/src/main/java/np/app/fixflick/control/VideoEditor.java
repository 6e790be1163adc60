/*
 * Editor controller for one job. initialize loads the filters panel and starts the delayed update
 * thread. setJob must run next: it builds the cut-section models, runs analysis if needed, and
 * loads the player, key handler, cell factory and data-reset observer. The cutSections list is the
 * list view's items and wraps the job's CutSection objects, so add and remove change both and mark
 * the job changed. stop and resume pause the player and thumbnail extraction, and analysis runs
 * between them.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.VideoEditorCutSectionListCell;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * 
 * Handles UI interactions for the video editor jobsubs dialog of the jobs list program part.
 * 
 */
public class VideoEditor extends EditorBase
{
	public static final String FXML = "/np/app/fixflick/view/VideoEditor1.fxml";

	@FXML
	public SplitPane fxSplitPlayer;

	@FXML
	public VBox fxVboxPlayer;

	@FXML
	public ImageView fxImgLoader;

	@FXML
	public AnchorPane fxPlayerPane;

	// Cutsections Panel
	private final ObservableList<CutSectionModel> cutSections = FXCollections.observableArrayList();
	@FXML
	public ListView<CutSectionModel> fxListCutSections;

	private VideoPlayerV player;
	private AnchorPane playerRoot;

	// Preview Filters
	@FXML
	public ToggleButton fxTogPreview, fxTogPreviewSbs;
	@FXML
	public ToggleGroup fxGroupSectionExport;

	@FXML
	public AnchorPane fxAnchorRight;

	@FXML
	public ToggleButton fxToggleSectIndividual, fxToggleSectMerged;

	private JobModel job = null;
	private VideoPlayerKeyHandler keyHandler;
	private float dividerPosition = 0.5f;
	private FiltersPanel filtersPanel;

	private JobsViewAdvanced jobsView = null;


	/**
	 * The finally block restarts playback and thumbnail extraction even when analysis is canceled
	 * or throws.
	 */
	@Override
	public boolean analyzeVideo()
	{
		try
		{
			stop();
			return new VideoAnalysisRunner(job).analyzeVideo();
			
		} finally
		{
			resume();
		}
	}

	protected void createCutSections()
	{
		for (CutSection cutSec : job.getJob().getCutSections().getList())
			cutSections.add(new CutSectionModel(cutSec, job));

		// Selecting the first entry gives setCutSectionStart and setCutSectionEnd a target.
		if (cutSections.size() > 0)
			fxListCutSections.getSelectionModel().select(0);
	}

	@FXML
	public void fxHandleBtnAddSection()
	{
		// The section is added to the job and the job is marked changed before the list model is
		// created.
		CutSection newSection = new CutSection(job.getJob());
		job.getJob().getCutSections().add(newSection);
		job.getJob().changed(false);

		cutSections.add(new CutSectionModel(newSection, job));
	}

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke)
	{
		keyHandler.handle(ke);
	}

	@FXML
	public void fxHandleToggleSectionExport()
	{
		// Clicking the already selected toggle leaves both toggles off. In that case the selection
		// is restored from the output settings; otherwise the individual flag is written to them.
		if (!fxToggleSectIndividual.isSelected() && !fxToggleSectMerged.isSelected())
		{
			fxToggleSectIndividual.setSelected(job.getJob().getOutputSettings().isExportSectionsIndividually());
			fxToggleSectMerged.setSelected(!fxToggleSectIndividual.isSelected());
		}
		else
			job.getJob().getOutputSettings().setCutSectionsExportIndividually(fxToggleSectIndividual.isSelected());
	}

	@FXML
	public void fxHandleTogPreview()
	{
		boolean isOn = fxTogPreview.isSelected();
		boolean sbs = fxTogPreviewSbs.isSelected();
		player.setPreviewFilters(isOn, sbs);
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

	public JobModel getJob()
	{
		return job;
	}

	@Override
	public PlayerAnchorPane getPlayer()
	{
		return player;
	}

	public void handlePlayerResized()
	{
		// The aspect ratio is raised to at least 1. For example, a width of 800 with a ratio of
		// about 1.78 gives 450 + 40 = 490; over a split height of 1000 that is a divider position
		// of 0.49. The result is capped at 0.95.
		float aspectRatio = Math.max(1, player.getAspectRatio());
		dividerPosition = (float) Math.min(.95, (float) (playerRoot.getWidth() / aspectRatio + 40) / (float) fxSplitPlayer.getHeight());
		
		// The divider is set in a later pulse, since this runs from the width listener during
		// layout.
		Platform.runLater(new Runnable()
		{
			@Override
			public final void run()
			{
				fxSplitPlayer.setDividerPosition(0, dividerPosition);
			}
		});
	}

	public void hideLoaderImage()
	{
		if (fxImgLoader.isVisible())
		{
			// The fit size is zeroed as well, so the hidden loader image no longer asks for its
			// size in the layout.
			fxImgLoader.setFitHeight(0);
			fxImgLoader.setFitWidth(0);
			fxImgLoader.setVisible(false);
		}
	}

	@FXML
	public void initialize()
	{
		FfMpegExecutor.destroyAll();
		
		fxListCutSections.setItems(cutSections);

		FxRootControl filtersRoot = FxTools.load(FiltersPanel.FXML);
		filtersPanel = ((FiltersPanel) filtersRoot.controller);
		filtersPanel.setJob(job);
		filtersPanel.setEditor(this);
		fxAnchorRight.getChildren().add((AnchorPane) filtersRoot.root);

		// Must run after the filters panel is set up.
		startDelayedUpdateThread();
	}

	public void removeCutSection(CutSectionModel removing)
	{
		// The last remaining section is never removed. Instead it is reset to cover the whole
		// video, from frame 0 to the job's frame count.
		if (cutSections.size() > 1)
		{
			job.getJob().getCutSections().remove(removing.getCutSection());
			cutSections.remove(removing);
			job.getJob().changed(false);
		}
		else
		{
			removing.startFrameProperty().set(0);
			removing.endFrameProperty().set(player.getJobFramesCount());
		}
	}

	@Override
	public void resume()
	{
		// Before setJob, player is null, and the resulting exception is swallowed, so the call
		// does nothing.
		try
		{
			player.resume();
			VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job.getJob());
		} catch (Exception e)
		{
		}
	}

	public void setCutSectionEnd(int frame)
	{
		try
		{
			// With no selection, getSelectedItem returns null and the exception is swallowed, so
			// nothing is set.
			fxListCutSections.getSelectionModel().getSelectedItem().endFrameProperty().set(frame);
		} catch (Exception e)
		{
		}
	}

	public void setCutSectionStart(int frame)
	{
		try
		{
			fxListCutSections.getSelectionModel().getSelectedItem().startFrameProperty().set(frame);
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean setJob(JobModel newJob)
	{
		// The job must be set before the cut sections and filters panel use it. Analysis runs
		// before the player exists, and its stop and resume calls on the null player are ignored.
		job = newJob;

		VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job.getJob());

		createCutSections();
		filtersPanel.setJob(job);

		if (job.getJob().getJobParts().needsAnalysis())
			analyzeVideo();

		final boolean sectsInd = job.getJob().getOutputSettings().isExportSectionsIndividually();
		fxToggleSectIndividual.setSelected(sectsInd);
		fxToggleSectMerged.setSelected(!sectsInd);

		// The player pane width is capped at 800 pixels, or at the video's original width if that
		// is smaller.
		fxPlayerPane.setMaxWidth(Math.min(800, newJob.getJob().getOriginalSize().width));

		FxRootControl root = FxTools.load(VideoPlayerV.FXML);
		player = ((VideoPlayerV) root.controller);
		player.setJob(job);
		player.setVideoEditor(this);
		playerRoot = ((AnchorPane) root.root);
		// Index 0 puts the player above the other children of the box.
		fxVboxPlayer.getChildren().add(0, playerRoot);

		// Each width change recomputes the split divider so the player fits its aspect ratio.
		playerRoot.widthProperty().addListener(new ChangeListener<Number>()
		{
			@Override
			public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				handlePlayerResized();
			}
		});
		
		keyHandler = new VideoPlayerKeyHandler(player);
		filtersPanel.setVideoPlayerKeyHandler(keyHandler);
		
		keyHandler.setControlEventFilters(new Control[] { 
				fxTogPreview, fxTogPreviewSbs, fxToggleSectIndividual, fxToggleSectMerged });

		// Set cutsection listcell creator
		final VideoEditor editor = this;

		fxListCutSections.setCellFactory(new Callback<ListView<CutSectionModel>, ListCell<CutSectionModel>>()
		{
			public ListCell<CutSectionModel> call(ListView<CutSectionModel> p)
			{
				return new VideoEditorCutSectionListCell(editor);
			}
		});

		// When the job's data is reset, the list is rebuilt from the job's current cut sections.
		job.getJob().observersDataReset.add(new Delegs.VoidObserver()
		{
			public void invoke()
			{
				fxListCutSections.getItems().clear();
				cutSections.clear();
				createCutSections();
			}
		});

		return true;
	}

	
	
	@Override
	public void setJobsView(JobsViewAdvanced parent)
	{
		this.jobsView = parent;
	}

	@Override
	public void stop()
	{
		try
		{
			player.stop();
			VideoThumbnailExtractor.getExtractor().cancel();
		} catch (Exception e)
		{
		}
	}

	@Override
	public void updateFilterCacheAndShowCurrentFrame()
	{
		// Filter updates are skipped while the jobs view is set but not showing, and before setJob
		// has created the player.
		if (jobsView != null && !jobsView.isShowing())
			return;
		
		if (player == null)
			return;
		
		player.updateFilters();
	}
}
