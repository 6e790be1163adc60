/*
 * Builds the main window's scene: it loads the header, toolbar, view tabs and export pane from
 * FXML into the root's #fxMainBox, and keeps the single job list that the views show and that the
 * JobPersistor saves after every change. Files dropped on the scene or passed to createJobs are
 * checked against the list by absolute path, turned into jobs on a worker, and appended in one
 * batch, with an error message naming the files that failed. The player methods stop, resume and
 * dispose the shared video player and the editor open in the advanced view.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.control.ExportPane;
import np.app.fixflick.control.Header;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.ViewTabs;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.player.VideoPlayerC;

/**
 * The scene of the main window: header, toolbar, the Basic and Advanced views
 * of the jobs (one shared list) and the export pane, over an overlay pane that
 * darkens the window behind transparent dialogs. Files dropped on the window
 * become jobs.
 */
public class RootScene extends Scene
{
  private final ObservableList<JobModel> jobs = FXCollections.observableArrayList();
  private final Pane overlayPane;
  private final Toolbar toolbar;
  private final ViewTabs viewTabs;
  private final ExportPane exportPane;
  private boolean showingModalDialog = false;

  public RootScene(final Parent root)
  {
    super(root);
    // Set first, before the list listener or createJobs can create or save any job.
    Job.setPersistor(JobPersistor.getInstance());
    // Both lookups depend on the ids in the root's FXML; a missing id gives null, and for main the
    // addAll below would then throw.
    this.overlayPane = (Pane) root.lookup("#fxOverlayPane");
    final VBox main = (VBox) root.lookup("#fxMainBox");

    final FxRootControl<Header> header = FxTools.load(Header.FXML);
    final FxRootControl<Toolbar> tb = FxTools.load(Toolbar.FXML);
    final FxRootControl<ViewTabs> tabs = FxTools.load(ViewTabs.FXML);
    final FxRootControl<ExportPane> exp = FxTools.load(ExportPane.FXML);
    this.toolbar = tb.controller;
    this.viewTabs = tabs.controller;
    this.exportPane = exp.controller;
    this.toolbar.setParent(this);
    this.exportPane.setRootScene(this);
    // Only the tabs grow vertically, so the header, toolbar and export pane keep their preferred
    // heights and the tabs take the rest.
    VBox.setVgrow((Node) tabs.root, Priority.ALWAYS);
    main.getChildren().addAll((Node) header.root, (Node) tb.root, (Node) tabs.root, (Node) exp.root);

    // Any change, whether an add, a removal or a reorder, saves the whole list again; restoring
    // the last session's files also triggers a save of what was added.
    this.jobs.addListener((ListChangeListener<JobModel>) c -> JobPersistor.getInstance().saveFilesList(this.jobs));
    this.viewTabs.setJobList(this.jobs);
    // the Start count follows the selection of the shown view, which is what Start exports
    this.viewTabs.addSelectionObserver(this.exportPane::updateSelectedItemCount);

    setOnDragOver(e ->
    {
      // COPY is accepted only when the dragboard holds files, so only file drags are offered a
      // drop; other drags are consumed but refused.
      if (e.getDragboard().hasFiles())
      {
        e.acceptTransferModes(TransferMode.COPY);
      }
      e.consume();
    });
    setOnDragDropped(e ->
    {
      final boolean files = e.getDragboard().hasFiles();
      if (files)
      {
        createJobs(new ArrayList<File>(e.getDragboard().getFiles()));
      }
      // Success is reported only for file drops.
      e.setDropCompleted(files);
      e.consume();
    });
  }

  public void checkLicense(final boolean showIfActivated)
  {
    new FxLicenseCheck().checkLicense(this.toolbar.fxHypTrial, showIfActivated);
  }

  /**
   * Adds a job for each file not yet in the list (read in a worker thread);
   * files that are no video or photo are named in an error message.
   */
  public void createJobs(final List<File> files)
  {
    createJobs(files, true);
  }

  /** @param count true to count the added videos (option 58) and photos (59) */
  private void createJobs(final List<File> files, final boolean count)
  {
    final List<File> todo = new ArrayList<File>();
    for (final File f : files)
    {
      if (!todo.contains(f.getAbsoluteFile()) && !isListed(f))
      {
        todo.add(f.getAbsoluteFile());
      }
    }
    if (todo.isEmpty())
    {
      return;
    }
    final List<Job> created = new ArrayList<Job>();
    final StringBuilder refused = new StringBuilder();
    setCursor(Cursor.WAIT);
    // The first lambda creates the jobs and fills created and refused; the second reads them to
    // reset the cursor, extend the list and show errors.
    FxTools.runInWorker(() ->
    {
      for (final File f : todo)
      {
        try
        {
          created.add(Job.getJob(f.getPath()));
        }
        catch (final JobCreateException ex)
        {
          JavaApplication.log(ex);
          // Each refused path goes on its own line, appended after the cnotmedia label text.
          refused.append("\n").append(f.getPath());
        }
      }
    }, () ->
    {
      setCursor(Cursor.DEFAULT);
      final List<JobModel> models = new ArrayList<JobModel>();
      for (final Job job : created)
      {
        // Checked again because the list can change while the worker runs, e.g. when the same file
        // is dropped twice in quick succession; a job skipped here is neither listed nor counted.
        if (!isListed(new File(job.getFileName())))
        {
          models.add(new JobModel(job));
          if (count)
          {
            // Each job actually added bumps option 59 for a photo or 58 for a video by one;
            // restored files pass count=false, so restoring a session leaves the counters
            // unchanged.
            final int option = job.isImage() ? 59 : 58;
            AppOptionsStore.getInstance().setOption(option, AppOptionsStore.getInstance().getOptionAsInt(option) + 1);
          }
        }
      }
      // A single addAll fires one change, so the list is saved once per batch and not once per
      // job.
      this.jobs.addAll(models);
      if (refused.length() > 0)
      {
        FxDialogs.error(getStage(), JavaApplication.getLabel("cerr"), JavaApplication.getLabel("cnotmedia") + refused);
      }
    });
  }

  /**
   * Compares absolute paths, so a relative and an absolute name of the same file match;
   * getAbsoluteFile does not resolve '..' or links.
   */
  private boolean isListed(final File file)
  {
    for (final JobModel jm : this.jobs)
    {
      if (new File(jm.getJob().getFileName()).getAbsoluteFile().equals(file.getAbsoluteFile()))
      {
        return true;
      }
    }
    return false;
  }

  public void disposePlayers()
  {
    // The shared player is stopped here, not disposed; only the open editor is released.
    stopPlayers();
    final IEditor editor = this.viewTabs.getViewAdvanced().getOpenEditor();
    if (editor != null)
    {
      editor.dispose();
    }
  }

  public ObservableList<JobModel> getAllJobs()
  {
    return this.jobs;
  }

  public ExportPane getExportPane()
  {
    return this.exportPane;
  }

  public Pane getOverlayPane()
  {
    return this.overlayPane;
  }

  /** @return the selected jobs of the shown view */
  public ObservableList<JobModel> getSelectedJobs()
  {
    return this.viewTabs.getShownView().getSelectedJobs();
  }

  public Stage getStage()
  {
    // Null until the scene is shown in a window; the cast assumes that window is a Stage.
    return (Stage) getWindow();
  }

  public boolean isShowingModalDialog()
  {
    return this.showingModalDialog;
  }

  /** restores the files list of the last session when the property restorefileslist is set */
  public void loadFilesListFromDb()
  {
    if (FxApp.getApp().getPropertyBool("restorefileslist"))
    {
      // Restored files take the same dedupe and worker path as dropped ones, only without
      // counting.
      createJobs(JobPersistor.getInstance().loadFilesList(), false);
    }
  }

  public void resumePlayers()
  {
    final IEditor editor = this.viewTabs.getViewAdvanced().getOpenEditor();
    // The editor is resumed only while the advanced view is showing; otherwise the shared player
    // restarts buffering, even when an editor is open but hidden.
    if (editor != null && this.viewTabs.getViewAdvanced().isShowing())
    {
      editor.resume();
    }
    else
    {
      VideoPlayerC.getInstance().startBuffering();
    }
  }

  public void setShowingModalDialog(final boolean showing)
  {
    this.showingModalDialog = showing;
  }

  public void stopPlayers()
  {
    VideoPlayerC.getInstance().stop();
    final IEditor editor = this.viewTabs.getViewAdvanced().getOpenEditor();
    if (editor != null)
    {
      editor.stop();
    }
  }
}
