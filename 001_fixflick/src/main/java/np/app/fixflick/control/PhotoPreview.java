/*
 * Shows a still photo in the player pane and previews the job's filters on a copy sized for the
 * view. setJob loads the full-resolution image and starts the base class's update pass, which
 * calls applyFilters. applyFilters scales the source to the view's fit size, or keeps full size at
 * 100% and 200% zoom, runs the filter chain on a clone, then schedules showPreviewImage on the FX
 * thread and resizes the view. Zoom toggles and scroll pane resizes first recompute the fit size
 * and then request new filtering, because the scaled copy depends on that size. sourceMat,
 * scaledMat and filteredMat are written during the pass and read by the FX thread in
 * showPreviewImage.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.filter.ImageFilter;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PhotoPreview extends PlayerAnchorPane
{
    public static final String FXML = "/np/app/fixflick/view/PhotoPreview.fxml";
    /**
     * 0 - Fit image fully
     * 1 - Use fill
     * 2 - Zoom to 100%
     * 3 - Zoom to 200%
     */
    private int zoomMode = 0;

    @FXML
    public ToggleButton fxTbFit, fxTbFill, fxTb100, fxTb200;

    @FXML
    public ImageView fxImgPhoto;
    @FXML
    public ScrollPane fxScrollPane;

    /**
     * Width divided by height of the source, set in setJob; for example, 4000x3000 gives 1.333.
     * Fill zoom uses it to derive one side from the other.
     */
    private double imageRatio = 1.0;

    /**
     * Full-resolution image loaded in setJob; the unfiltered view and getCurrentImage use it
     * unscaled.
     */
    private Mat sourceMat = null;

    /**
     * Result of the last filter pass, shown when filter preview is on.
     */
    private Mat filteredMat = null;

    /**
     * Unfiltered copy of the source at preview size. Filtering works on a clone of it, so it stays
     * unfiltered and side-by-side view can pair it with filteredMat at the same size.
     */
    private Mat scaledMat = null;

    /**
     * Single permit that guards the release and replacement of scaledMat.
     */
    private Semaphore filterLock = new Semaphore(1);

    @Override
    protected void applyFilters()
    {
        // With filter preview off nothing is recomputed; only the display and the fit size are
        // refreshed below.
        if(isPreviewFilters && sourceMat != null)
        {
            List<ImageFilter> filters = job.getJob().getFilters(true);
            if (sourceMat != null && sourceMat.total() != 0) {
                try {
                    if (SemaphoreTools.acquire(filterLock)) {
                        if (scaledMat != null) {
                            scaledMat.release();
                        }
                        // At 100% and 200% zoom the filters run on a full-resolution clone.
                        // Otherwise they run on a copy scaled to the view's current fit size,
                        // which is smaller than the source for large images.
                        if (zoomMode == 2 || zoomMode == 3) {
                            scaledMat = sourceMat.clone();
                        } else {
                            double boundWidth = fxImgPhoto.getFitWidth();
                            double boundHeight = fxImgPhoto.getFitHeight();
                            // Takes the larger of the two factors so the copy covers both fit
                            // bounds: a 4000x3000 source with a 400x600 fit gives max(0.1, 0.2) =
                            // 0.2, which yields an 800x600 copy.
                            double scaleNeeded = Math.max(Math.abs(boundWidth / sourceMat.width()), Math.abs(boundHeight / sourceMat.height()));
                            scaledMat = CvTools.resize(sourceMat, new Size(sourceMat.width() * scaleNeeded, sourceMat.height() * scaleNeeded));
                        }
                    }
                } finally {
                    filterLock.release();
                }
            }
            if(scaledMat != null && scaledMat.total() > 0) {
                ImageReader imgReader = new ImageReader();
                // The filters get a clone, so scaledMat keeps its unfiltered pixels for
                // side-by-side view.
                Image2Process i2p = imgReader.createI2p(job.getJob(), scaledMat.clone());
                new ImageFilterer(filters).filter(i2p);
                filteredMat = i2p.getMat();
            }
            else
            {
                // With no usable scaled copy, the full-resolution source is shown unfiltered.
                filteredMat = sourceMat.clone();
            }
        }

        // These run on every pass, including with filters off, so a change of preview mode or zoom
        // still refreshes the view.
        showPreviewImage();
        updateFitSize();
    }

    @FXML
    public void fxHandleTbZoom()
    {
        // The toggle group lets the user unselect the pressed button; the last branch then
        // reselects Fit so that a mode stays selected.
        if(fxTbFit.isSelected())
        {
            zoomMode = 0;
        }
        else if(fxTbFill.isSelected())
        {
            zoomMode = 1;
        }
        else if(fxTb100.isSelected())
        {
            zoomMode = 2;
        }
        else if(fxTb200.isSelected())
        {
            zoomMode = 3;
        }
        else
        {
            fxTbFit.setSelected(true);
            zoomMode = 0;
        }

        // The fit size is set before filtering is requested, because applyFilters reads the view's
        // fit width and height to size its scaled copy.
        updateFitSize();
        updateFilters();
    }

    @Override
    public Image2Process getCurrentImage()
    {
        // Wraps the full-resolution source, not the scaled or filtered preview.
        return new Image2Process(0,0,sourceMat,job.getJob());
    }

    @FXML
    public void initialize()
    {
        ToggleGroup tbGroup = new ToggleGroup();
        fxTbFit.setSelected(true);
        fxTbFit.setToggleGroup(tbGroup);
        fxTbFill.setToggleGroup(tbGroup);
        fxTb100.setToggleGroup(tbGroup);
        fxTb200.setToggleGroup(tbGroup);

        // A resize of the scroll pane reruns the same fit-then-filter sequence as a zoom change.
        ChangeListener<Number> updateSize = new ChangeListener() {
            @Override
            public final void changed(ObservableValue v, Object o, Object n)
            {
                updateFitSize();
                updateFilters();
            }
        };

        fxScrollPane.widthProperty().addListener(updateSize);
        fxScrollPane.heightProperty().addListener(updateSize);
    }

    @Override
    public void setJob(JobModel job)
    {
        this.job = job;
        // The ratio is computed in float; for example, 3000x4000 gives 0.75.
        sourceMat = CvTools.loadImage(this.job.getInFileName().get());
        imageRatio = sourceMat.width() / (float)sourceMat.height();
        ImageReader rdr = new ImageReader();
        Image2Process i2p = rdr.createI2p(job.getJob(), sourceMat);
        i2p.getMeta();
        updateImage();
    }

    @Override
    public void setPreviewFilters(boolean previewFilters, boolean previewSideBySide)
    {
        super.setPreviewFilters(previewFilters, previewSideBySide);
        // Only the display changes here; no refiltering is requested, so filteredMat is the one
        // from the last pass.
        showPreviewImage();
    }

    private void showPreviewImage()
    {
        // Runs on the FX thread, because applyFilters calls this from the update pass; it also
        // hides the loading indicator that updateImage showed.
        Platform.runLater(new Runnable(){
            @Override
            public final void run()
            {
                fxImgLoad.setVisible(false);
                Mat m = sourceMat;
                // Side-by-side view pairs the unfiltered scaled copy with its filtered result,
                // which has the same size.
                if(isPreviewFilters && isPreviewFiltersSideBySide)
                {
                    m = CvTools.getSideBySide(scaledMat, filteredMat);
                }
                else if(isPreviewFilters)
                {
                    m = filteredMat;
                }
                else if(!isPreviewFilters)
                {
                    m = sourceMat;
                }
                Image img = FxCvTools.getImage(m);
                fxImgPhoto.setImage(img);
            }
        });
    }

    /**
     * Reshape the image to fit the window.
     */
    final void updateFitSize()
    {

        if(sourceMat == null)
        {
            return;
        }

        try {

            double w = sourceMat.width();
            double h = sourceMat.height();
            double ratio = imageRatio;

            // For quarter turns (90, -90 or 270) the shown image has its sides swapped, so the
            // width, height and ratio are swapped too.
            if((job.getFixRotate().get()) &&
                    (job.getRotAngle().get() == 90 || job.getRotAngle().get() == -90 || job.getRotAngle().get() == 270))
            {
                ratio = 1 / imageRatio;
                w = sourceMat.height();
                h = sourceMat.width();
            }


            // Padding is zero while the pane size is read; it is then set to 5 for Fit and 15 for
            // Fill.
            double padding = 0;
            double scrW = fxScrollPane.widthProperty().get() - padding;
            double scrH = fxScrollPane.heightProperty().get() - padding;

            double fw = w;
            double fh = h;

            padding = 5;

            // Fit caps each side at the pane size, then subtracts 5. For example, a 4000x3000
            // image in a 1000x700 pane gives 995x695, and an image smaller than the pane keeps its
            // own size minus 5.
            if(zoomMode == 0)
            {
                fw = Math.min(w, scrW) - padding;
                fh = Math.min(h, scrH) - padding;
            }
            else if(zoomMode == 1)
            {
                // Fill fits the height of a landscape image (ratio > 1) and derives the width from
                // it; a portrait image fits the width and derives the height. The derived side may
                // exceed the pane and scroll. For example, 4000x3000 in a 1000x700 pane gives fh
                // 685 and fw 913.3.
                padding = 15;
                if(ratio > 1)
                {
                    fh = Math.min(h, scrH) - padding;
                    fw = fh * ratio;
                }
                else
                {
                    fw = Math.min(w, scrW) - padding;
                    fh = fw / ratio;
                }
            }
            else if(zoomMode == 2)
            {
                // 100% and 200% divide the image size by the app's UI scale; a 4000-pixel width at
                // UI scale 2 gives 2000 at 100% and 4000 at 200%.
                fw = w / FxApp.getApp().getUiScale();
                fh = h / FxApp.getApp().getUiScale();
            }
            else if(zoomMode == 3)
            {
                fw = w * 2 / FxApp.getApp().getUiScale();
                fh = h * 2 / FxApp.getApp().getUiScale();
            }

            fxImgPhoto.setFitHeight(fh);
            fxImgPhoto.setFitWidth(fw);
        }
        catch(Exception e)
        {
            // Any exception, such as one from an unset job, is logged, and the fit size stays as
            // it was.
            JavaApplication.log(e);
        }
    }
}
