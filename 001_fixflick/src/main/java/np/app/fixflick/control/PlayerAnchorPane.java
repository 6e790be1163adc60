/*
 * Base pane for previews, which merges repeated requests to recompute the filtered image. Callers
 * use updateFilters to mark a recalculation as needed. updateImage shows the loading indicator and
 * passes one shared task to FxTools.runInWorker, and that task calls the subclass's applyFilters.
 * A request that arrives while applyFilters runs only sets the flag. The task then schedules one
 * further pass through Platform.runLater, so a burst of requests adds one pass instead of one per
 * request.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.video.processor.Image2Process;

public abstract class PlayerAnchorPane extends AnchorPane
{
    protected JobModel job;

    @FXML
    public ImageView fxImgLoad;

    protected boolean isPreviewFilters = true;
    protected boolean isPreviewFiltersSideBySide = false;
    /**
     * Both flags are volatile because the FX thread and the update task each read what the other
     * writes.
     */
    protected volatile boolean isFiltersRecalcRequired = true;
    protected volatile boolean isRecalculatingFilters = false;

    public abstract void setJob(JobModel job);

    public abstract Image2Process getCurrentImage();

    public void setPreviewFilters(boolean previewFilters, boolean previewSideBySide)
    {
        isPreviewFilters = previewFilters;
        isPreviewFiltersSideBySide = previewSideBySide;
    }

    /**
     * Requests a filter recalculation and updates the image unless a recalculation is already running.
     */
    public void updateFilters()
    {
        isFiltersRecalcRequired = true;
        // If a pass is running, the check after applyFilters picks up the flag set above and
        // schedules the next pass.
        if(!isRecalculatingFilters)
        {
            updateImage();
        }
    }

    protected abstract void applyFilters();

    protected void updateImage()
    {
        // Does nothing until FXML has injected the loading indicator.
        if(fxImgLoad != null)
        {
            fxImgLoad.setVisible(true);
            FxTools.runInWorker(updateTask);
        }
    }

    private final Runnable updateTask = new Runnable(){
        @Override
        public final void run()
        {
            try
            {
                if(isFiltersRecalcRequired)
                {
                    // The flag is cleared before applyFilters, so a request made during the pass
                    // sets it again and is not lost.
                    isFiltersRecalcRequired = false;
                    isRecalculatingFilters = true;
                    applyFilters();
                    isRecalculatingFilters = false;
                }

                if(isFiltersRecalcRequired)
                {
                    // Goes back through the FX thread so that updateImage shows the indicator
                    // again and starts the next pass.
                    Platform.runLater(() -> updateImage());
                }
            }
            catch(Exception e)
            {
                // not retried here, where a failure that recurs would loop: the next request tries again
                JavaApplication.log(e);
                Platform.runLater(new Runnable(){
                    @Override
                    public final void run()
                    {
                        fxImgLoad.setVisible(false);
                    }
                });
            }
            finally
            {
                // Also cleared after a failure, so later updateFilters calls can start a new pass.
                isRecalculatingFilters = false;
            }
        }
    };
}
