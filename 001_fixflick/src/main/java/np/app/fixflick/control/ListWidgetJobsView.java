/*
 * Base class for a list row widget that shows one JobModel's thumbnail and can remove that job.
 * showDetails swaps the job by unbinding from the old one, assigning, showing and binding to the
 * new one; subclasses supply show and updateThumbnail. Thumbnail reset notifications are merged
 * into at most one queued Platform.runLater through the updateScheduled and resetPending flags.
 * Removal happens either at once or after a short collapse-and-fade animation.
 */
package np.app.fixflick.control;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import np.app.fixflick.model.JobModel;

import org.op.tools.observers.Delegs;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public abstract class ListWidgetJobsView extends HBox {
  private static final Duration collapseDuration = Duration.millis(100);
  @FXML
  public HBox fxRoot;

  protected JobModel job = null;
  protected JobsView jobsView;

  /**
   * Re-renders the thumbnail whenever any fix property changes, as long as a job with an
   * underlying Job is set.
   */
  private final ChangeListener<Object> filterListener = new ChangeListener<Object>() {
    @Override
    public void changed(ObservableValue<? extends Object> observable,
      Object oldValue, Object newValue) {
      if (job != null && job.getJob() != null) {
        updateThumbnail();
      }
    }
  };

  /**
   * Kept as a single instance so that unbind can remove the same observer that bind added.
   */
  private final Delegs.VoidObserver thumbnailObserver = new Delegs.VoidObserver() {
    @Override
    public final void invoke() {
      handleJobThumbnailReset();
    }
  };

  /**
   * updateScheduled is true while one update is queued; resetPending records resets that arrive
   * after that update has started.
   */
  volatile boolean updateScheduled = false;
  volatile boolean resetPending = false;

  protected void addFilterChangedListener() {
    if (job != null) {
      // Each added listener must be removed later with removeFilterChangedListener on the same
      // job, or the old job keeps refreshing this widget.
      Property<?>[] props = job.getAllFixProps();
      for (Property<?> p : props)
        p.addListener(filterListener);
    }
  }

  protected void bind() {
    if (job != null) {
      job.getJob().observersThumbnailReset.add(thumbnailObserver);
    }
  }

  @FXML
  public synchronized void fxHandleBtnRemove() {
    removeJob(true);
  }

  protected Image getImage() {
    if (job == null) {
      return null;
    }
    // On failure the trace is printed and null is returned, so the thumbnail is shown empty.
    try {
      Mat mat = job.getJob().getThumbnailFiltered();
      return FxCvTools.getImage(mat);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  protected void handleJobThumbnailReset() {
    // Set before the check so that a reset arriving while an update is queued or running is not
    // lost.
    resetPending = true;
    if (!updateScheduled) {
      updateScheduled = true;
      Platform.runLater(new Runnable() {
        @Override
        public final void run() {
          // Cleared before rendering: reset A schedules this run, reset B arrives during
          // updateThumbnail and sets resetPending without scheduling, so afterwards one follow-up
          // run is queued.
          resetPending = false;
          updateThumbnail();
          updateScheduled = false;
          if (resetPending) {
            Platform.runLater(new Runnable() {
              @Override
              public final void run() {
                handleJobThumbnailReset();
              }
            });
          }
        }
      });
    }
  }

  protected void removeFilterChangedListener() {
    if (job != null) {
      Property<?>[] props = job.getAllFixProps();
      for (Property<?> p : props)
        p.removeListener(filterListener);
    }
  }

  public void removeJob(boolean animate) {
    removeJob(animate, null);
  }

  public void removeJob(boolean animate, final Runnable callback) {
    // The callback runs only on the animated path; immediate removal ignores it.
    if (!animate) {
      jobsView.removeJob(job);
      return;
    }

    // Height and opacity both go to 0 within the same key frame.
    KeyValue collapse = new KeyValue(fxRoot.prefHeightProperty(), 0);
    KeyValue invisible = new KeyValue(fxRoot.opacityProperty(), 0);
    KeyFrame kfCollapse = new KeyFrame(collapseDuration, collapse, invisible);
    Timeline tl = new Timeline();
    tl.setCycleCount(0);
    tl.setAutoReverse(false);
    tl.getKeyFrames().addAll(kfCollapse);
    // The job is removed from the list only after the animation finishes, and the callback runs
    // after that.
    tl.onFinishedProperty().set(new EventHandler<ActionEvent>() {
      @Override
      public final void handle(ActionEvent event) {
        jobsView.removeJob(job);
        if (callback != null) {
          callback.run();
        }
      }
    });
    tl.play();

  }

  public void setJobsView(JobsView jobsView) {
    this.jobsView = jobsView;
  }

  protected abstract void show();

  public void showDetails(JobModel jm) {
    show();// with old job to clean up
    // If the same job is passed again, it is only shown once more and is not rebound.
    if (jm != job) {
      unbind();
      job = jm;
      show();
      bind();
    }
  }

  protected void unbind() {
    if (job != null) {
      job.getJob().observersThumbnailReset.remove(thumbnailObserver);
    }
  }

  protected abstract void updateThumbnail();
}
