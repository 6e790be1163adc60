/*
 * Popover for the job's output format, size and quality. setJob creates the quality slider and
 * lets ListOutputHelper set up the format list and the quality and size labels. It then binds the
 * width and height text, the slider value and the format choice to the job in both directions.
 * closePopOver removes those four bindings, and the reset handler writes the job's original size
 * back as the output size.
 */
package np.app.fixflick.control;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.IntStringConverter;
import org.opencv.core.Size;

public class PopOverOutput extends AnchorPane implements IPopOverCloseable
{
    public static final String FXML = "/np/app/fixflick/view/PopOverOutput.fxml";

    @FXML
    public Label fxLbExpectedSize;
    @FXML
    public ChoiceBox<String> fxCbFormat;
    @FXML
    public HBox fxHbSlider;
    @FXML
    public TextField fxTxtWidth;
    @FXML
    public TextField fxTxtHeight;
    @FXML
    public Label fxLabelQuality;
    @FXML
    public Button fxBtnOk;
    
    /**
     * Reference to the job object.
     */
    private JobModel job = null;
    /**
     * Created by initSlider during setJob; closePopOver unbinds it, so setJob has to run before
     * the popover closes.
     */
    protected SliderWithTextField sldtxtQuality;

    @Override
    public void closePopOver()
    {
        if(job != null)
        {
            Bindings.unbindBidirectional(fxTxtWidth.textProperty(), job.getOutWidth());
            Bindings.unbindBidirectional(fxTxtHeight.textProperty(), job.getOutHeight());
            fxCbFormat.valueProperty().unbindBidirectional(job.getOutFormat());
            sldtxtQuality.fxSlider.valueProperty().unbindBidirectional(job.getOutQuality());
        }
    }


    /**
     * Writes the original size to the job; the width and height fields follow through their
     * bindings.
     */
    @FXML
    public void fxHandleBtnResetSize()
    {
        Size s = job.getJob().getOriginalSize();
        job.setOutSizeExactly(s);
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Button getCloseButton()
    {
        return fxBtnOk;
    }

    /**
     * Nothing is set up here; all wiring needs the job and happens in setJob.
     */
    @FXML
    public void initialize()
    {

    }

    protected void initSlider()
    {
        // The slider starts at the job's quality. The bind in setJob copies the slider value into
        // the job, so the job keeps its setting.
        sldtxtQuality = SliderWithTextField.create(1, 1, 1, 100, job.getOutQuality().get(), 0, true, false, true, 0);
        fxHbSlider.getChildren().add(sldtxtQuality.fxRoot);
        sldtxtQuality.setTextOffsetValue(0);
        // Lets the slider take the remaining width of the box.
        HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);
    }

    @Override
    public boolean isNoArrow()
    {
        return false;
    }

    public void setJob(JobModel j)
    {
        job = j;
        // The slider is created first because the output helper receives it in its constructor.
        initSlider();
        ListOutputHelper out = new ListOutputHelper(fxCbFormat, sldtxtQuality, fxLabelQuality, fxLbExpectedSize, job);
        out.init();
        if(job != null)
        {
            // Text and number stay in step through this converter, which is built with bounds 1
            // and 10000; the same converter serves both fields.
            IntStringConverter conv = new IntStringConverter(1,10000);
            Bindings.bindBidirectional(fxTxtWidth.textProperty(), job.getOutWidth(), conv);
            Bindings.bindBidirectional(fxTxtHeight.textProperty(), job.getOutHeight(), conv);
            job.getOutQuality().bindBidirectional(sldtxtQuality.fxSlider.valueProperty());
            job.getOutFormat().bindBidirectional(fxCbFormat.valueProperty());
        }
    }
}
