/*
 * Popover that lets the user pick the camera for a job. setJob fills the choice box through
 * ListCamerasHelper, binds the job's camera to it in both directions and installs the OK handler.
 * closePopOver removes the binding, so the box no longer edits the job.
 */
package np.app.fixflick.control;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.opencv.profile.Camera;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class PopOverCamera extends AnchorPane implements IPopOverCloseable
{
	public static final String FXML = "/np/app/fixflick/view/PopOverCamera.fxml";
	
    @FXML
    public ChoiceBox<String> fxCbCamera;
    @FXML
    public Button fxBtnOk;
        
    /**
     * Reference to the job object.
     */
    JobModel job = null;    

    @Override
    public void closePopOver()
    {
        if(job != null)
        {
        	fxCbCamera.valueProperty().unbindBidirectional(job.getCamera());
        }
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
    	job = j;
    	ListCamerasHelper h = new ListCamerasHelper();
    	h.initCamerasList(fxCbCamera, j.getJob());
        if(job != null)
        {
        	// At bind time JavaFX copies the choice box's value into the job's camera, so the list
        	// helper has to set the selection before this line.
        	job.getCamera().bindBidirectional(fxCbCamera.valueProperty());
        }
        fxBtnOk.setOnAction(new EventHandler()
        {
            @Override
            public void handle(Event event)
            {
            	// Fisheye correction stays on only if it was already on and a known camera is
            	// chosen. Camera.UNKNOWN turns it off, and this handler never turns it on.
            	boolean isFixFisheye = job.getFixFisheye().get();
            	isFixFisheye = isFixFisheye && !(job.getCamera().get().equals(Camera.UNKNOWN));
            	job.getFixFisheye().set(isFixFisheye);
            }
        });
    }
}
