/*
 * Shows a single-selection job list beside a pane that holds a photo or video editor for the
 * selected job. Selection changes made while the view is hidden are not applied at once:
 * handleListSelectionChanged sets selectionPending, and a later setIsShowing(true) replays
 * linkNavigator and refreshEditor one time. refreshEditor runs under a wait cursor. It does
 * nothing if the selection still equals currentJob; otherwise it stops and disposes the old editor
 * before loading a new one.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellJobsViewAdvanced;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class JobsViewAdvanced extends JobsView {
  public static final String FXML = "/np/app/fixflick/view/JobsViewAdvanced.fxml";

  @FXML
  public HBox fxHbox;
  /**
   * Editor currently placed in fxHbox, or null; only refreshEditor replaces or disposes it.
   */
  private IEditor openEditor = null;
  /**
   * Job the open editor was built for, compared by identity so that reselecting the same job keeps
   * the existing editor.
   */
  JobModel currentJob = null;

  private boolean showing = false;
  /**
   * Set when the selection changes while hidden, so that becoming visible triggers exactly one
   * editor refresh.
   */
  private boolean selectionPending = false;

  @Override
  protected ListCell<JobModel> getListCellFactory() {
    return new ListCellJobsViewAdvanced(this);
  }

  @Override
  protected SelectionMode getListSelectionMode() {
    return SelectionMode.SINGLE;
  }

  public IEditor getOpenEditor() {
    return openEditor;
  }

  @Override
  protected ListWidgetJobsView getWidget(JobModel jm) {
    return ListCellJobsViewAdvanced.getWidget(jm);
  }

  @Override
  protected synchronized void handleListSelectionChanged() {
    super.handleListSelectionChanged();

    if (showing) {
      linkNavigator();
      refreshEditor();
    } else {
      selectionPending = true;
    }
  }

  public boolean isShowing() {
    return showing;
  }

  public void linkNavigator() {
    try {
      JobModel jm = fxListJobs.getSelectionModel().getSelectedItem();
      // Any exception thrown by the lookup is swallowed, so the editor refresh that follows still
      // runs.
      getWidget(jm);
    } catch (Exception e) {
    }
  }

  @Override
  public void removeJob(JobModel jm) {
    super.removeJob(jm);

    // The selection index is reset to -1 before selectFirst picks a job from the remaining list.
    fxListJobs.getSelectionModel().select(-1);
    selectFirst();
  }

  public void setIsShowing(boolean show) {
    showing = show;

    if (showing) {
      if (selectionPending) {
        selectionPending = false;
        linkNavigator();
        refreshEditor();
      }
    }
  }

  /** replaces the open editor with one for the selected job */
  private void refreshEditor() {
    final Runnable action = new Runnable() {

      @Override
      public final void run() {
        JobModel selectedItem = fxListJobs.getSelectionModel()
          .getSelectedItem();
        // Identity check: this also returns early when both are null, so nothing is cleared when
        // no job was or is selected.
        if (selectedItem == currentJob) {
          return;
        }
        currentJob = selectedItem;
        // The old editor is stopped and disposed before its pane is removed, so it is released
        // even when no new job follows.
        if (openEditor != null) {
          openEditor.stop();
          openEditor.dispose();
          openEditor = null;
        }

        fxHbox.getChildren().clear();

        if (currentJob != null) {
          JobModel jm = currentJob;
          Pane root;
          // Image jobs get a PhotoEditor and all other jobs a VideoEditor; both controllers are
          // used through IEditor.
          if (currentJob.getJob().isImage()) {
            FxRootControl rc = FxTools.load("/np/app/fixflick/view/PhotoEditor.fxml");
            openEditor = (PhotoEditor) rc.controller;
            root = (Pane) rc.root;
          } else {
            FxRootControl rc = FxTools.load(VideoEditor.FXML);
            openEditor = (VideoEditor) rc.controller;
            root = (Pane) rc.root;
          }

          openEditor.setJobsView(JobsViewAdvanced.this);
          // If setJob rejects the job, the new editor is disposed and the selection is cleared,
          // leaving the pane empty.
          if (openEditor.setJob(jm)) {
            // Unbounded maximum size plus ALWAYS horizontal grow let the editor fill the free
            // width of fxHbox.
            root.setMaxHeight(Double.MAX_VALUE);
            root.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(root, Priority.ALWAYS);
            fxHbox.getChildren().clear();
            fxHbox.getChildren().add(root);
          } else {
            openEditor.dispose();
            openEditor = null;
            fxListJobs.getSelectionModel().clearSelection();
          }
        }
      }
    };
    FxTools.runWithWaitCursor(action);
  }
}
