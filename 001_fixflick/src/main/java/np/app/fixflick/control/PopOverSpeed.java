/*
 * Popover for the job's playback speed and frame rate. It passes its speed field, frame-rate
 * choice box, warning label and the job to ListSpeedFpsHelper, which does the wiring. closePopOver
 * does nothing, because this class creates no bindings of its own.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class PopOverSpeed extends AnchorPane implements IPopOverCloseable
{
    public static final String FXML = "/np/app/fixflick/view/PopOverSpeed.fxml";

	@FXML
	public Button fxBtnOk;
    @FXML
    public TextField fxTxtSpeed;
    @FXML
    public ChoiceBox<String> fxCbFps;
    @FXML
    public Label fxLblWarning;

	/**
	 * Helper for the speed and frame rate controls.
	 */
	private ListSpeedFpsHelper speedHelper = null;
    /**
     * Reference to the job object.
     */
    private JobModel job = null;

    @Override
    public void closePopOver()
    {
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

    @Override
    public boolean isNoArrow()
    {
        return false;
    }

    public void setJob(JobModel j)
    {
    	this.job = j;

		// Each setJob call creates and initialises a new helper for the given job.
		this.speedHelper = new ListSpeedFpsHelper(fxTxtSpeed, fxCbFps, fxLblWarning, this.job);
		this.speedHelper.init();
    }
}
