/*
 * Popover that sets the job's rotation from four fixed angles or a typed angle. setJob binds the
 * angle text field to the job's rotation angle. initRotationButtons then groups the radio buttons,
 * selects the one that matches the current angle and calls applyRotation once. applyRotation also
 * runs on each radio button's action: it writes the rotation flag and the angle back to the job
 * and enables the text field only for the custom choice. closePopOver removes the text binding.
 */
package np.app.fixflick.control;

import javafx.beans.binding.Bindings;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.numbers.MathTools;

public class PopOverRotation extends AnchorPane implements IPopOverCloseable
{
    public static final String FXML = "/np/app/fixflick/view/PopOverRotation.fxml";
    @FXML
    public RadioButton fxRbRot0, fxRbRot90, fxRbRot180, fxRbRot270, fxRbRotAngle;
    @FXML
    public TextField fxTxtAngle;
    @FXML
    public Button fxBtnOk;

    /**
     * Reference to the job object.
     */
    private JobModel job = null;    

    @Override
    public void closePopOver()
    {
        if(job != null)
        {
            Bindings.unbindBidirectional(fxTxtAngle.textProperty(), job.getRotAngle());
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
    
    private void applyRotation()
    {
        // Rotation is switched off only for the 0° choice.
        job.getFixRotate().set(!fxRbRot0.isSelected());
        if(fxRbRot0.isSelected())
        {
            job.getRotAngle().set(0);
        }
        else if(fxRbRot90.isSelected())
        {
            job.getRotAngle().set(90);
        }
        else if(fxRbRot180.isSelected())
        {
            job.getRotAngle().set(180);
        }
        else if(fxRbRot270.isSelected())
        {
            // The 270° button stores -90, which PhotoPreview's updateFitSize treats as a quarter
            // turn when it swaps sides.
            job.getRotAngle().set(-90);
        }
        else if(fxRbRotAngle.isSelected())
        {
            try
            {
                // The text field is bound to this same angle, so the value typed there is parsed
                // here; text that does not parse resets the angle to 0.
                job.getRotAngle().set(Double.parseDouble(fxTxtAngle.getText()));
            }
            catch(Exception e)
            {
                job.getRotAngle().set(0);
            }
        }
        // The text field is editable only while the custom angle is chosen.
        fxTxtAngle.setDisable(!fxRbRotAngle.isSelected());
    }
    
    private void initRotationButtons()
    {
        RadioButton[] btns = {fxRbRot0, fxRbRot90, fxRbRot180, fxRbRot270, fxRbRotAngle};
        ToggleGroup group = new ToggleGroup();
        
        EventHandler eh = new EventHandler()
        {
            @Override
            public void handle(Event event)
            {
                applyRotation();
            }
        };
        
        for(RadioButton rb: btns)
        {
            // Each button is cleared first, and the group allows one selection, so exactly one
            // button ends up selected below.
            rb.setSelected(false);
            rb.setToggleGroup(group);
            rb.setOnAction(eh);
        }
        
        // Angles are compared with MathTools.equals, not ==. Both 180 and -180 select the 180°
        // button, and any other value, such as 45, selects the custom button.
        if(MathTools.equals(job.getRotAngle().get(), 0))
        {
            fxRbRot0.setSelected(true);
        }
        else if(MathTools.equals(job.getRotAngle().get(), 90))
        {
            fxRbRot90.setSelected(true);
        }
        else if(MathTools.equals(job.getRotAngle().get(), 180) || MathTools.equals(job.getRotAngle().get(), -180))
        {
            fxRbRot180.setSelected(true);
        }
        else if(MathTools.equals(job.getRotAngle().get(), -90))
        {
            fxRbRot270.setSelected(true);
        }
        else
        {
            fxRbRotAngle.setSelected(true);
        }
        
        // Runs once to match the job's flag and the text field's state to the chosen button; for
        // example, an angle of 0 turns rotation off and disables the text field.
        applyRotation();
    }

    @Override
    public boolean isNoArrow()
    {
        return false;
    }

    public void setJob(JobModel j)
    {
        job = j;
        if(job != null)
        {
            // Bound before the buttons are set up, so a custom choice in applyRotation reads the
            // text of the current angle.
            DoubleStringConverter conv = new DoubleStringConverter(-180, 180);
            Bindings.bindBidirectional(fxTxtAngle.textProperty(), job.getRotAngle(), conv);
        }
        initRotationButtons();
    }
}
