/*
 * Popover that lets the user pick an effect for a job from a grid. setJob builds the grid inside
 * the container, selects the job's current effect, then binds the job's effect name to the grid's
 * selection. The OK handler looks the name up in EffectsLibrary and sets the effect flag to match.
 * closePopOver removes the binding.
 */
package np.app.fixflick.control;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.fx.controls.popover.IPopOverCloseable;

public class PopOverEffect extends AnchorPane implements IPopOverCloseable
{
	public static final String FXML = "/np/app/fixflick/view/PopOverEffect.fxml";
	
    @FXML
    public AnchorPane fxApContainer;
    @FXML
    public Button fxBtnOk;
        
    /**
     * Reference to the job object.
     */
    private JobModel job = null;    
    /**
     * Filled in setJob; while the popover is open its selection drives the job's effect name.
     */
    private EffectsGrid effectsGrid = new EffectsGrid(null);
    
    @Override
    public void closePopOver()
    {
        if(job != null)
        {
        	effectsGrid.selectedEffectProperty().unbindBidirectional(job.getEffectName());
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
    	
    	effectsGrid.createEffectsGrid(job.getJob(), fxApContainer);
    	// A job without an effect name property gets no selection in the grid.
    	if(null != job.getEffectName())
    	{
        	effectsGrid.select(job.getEffectName().get());
    	}
    	else
    	{
        	effectsGrid.select(null);
    	}
        
        if(job != null)
        {
        	// Bound after select: at bind time JavaFX copies the grid's selection into the job,
        	// and that selection already holds the job's own value.
        	job.getEffectName().bindBidirectional(effectsGrid.selectedEffectProperty());
        }
        
        fxBtnOk.setOnAction(new EventHandler()
        {
            @Override
            public void handle(Event event)
            {
            	String effectName = job.getEffectName().get();
            	EffectsLibrary effLib = new EffectsLibrary();
            	
            	// A name that the library does not resolve is replaced by an empty string and
            	// turns the effect off; a resolved name turns it on.
            	if(effLib.getEffect(effectName) == null)
            	{
            		job.getEffectName().set("");
                	job.getFixEffect().set(false);
            	}
            	else
            	{
            		job.getEffectName().set(effectName);
                	job.getFixEffect().set(true);
            	}
            }
        });
    }
}
