/*
 * Tutorial hint with id 8506 that points at the output button of the first job's list widget, with
 * the arrow at left center, and waits for the filters hint. The widget comes from the
 * job-to-widget map the caller passed in, which is kept by reference, so later entries are seen.
 */
package np.app.fixflick.hints;

import java.util.HashMap;

import javafx.scene.Node;

import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintWidgetBasicOutput extends FxAppHint{
	private final JobsView jobsView;
	private final HashMap<JobModel, ListWidgetJobsViewBasic> modelCells;
	
	public HintWidgetBasicOutput(JobsView jv, HashMap<JobModel, ListWidgetJobsViewBasic> modelCells){
		this.jobsView=jv;
		this.modelCells=modelCells;
	}
	

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override
	public int getDependsOnHint(){
		return new HintWidgetBasicFilters(null,null).getHintId();
	}	 

	@Override
	public Node getHintedNode(){
		Node n=null;
		
		// An empty job list, a job without a widget yet, or a null view or map each throws here.
		// The exception is swallowed, and the method returns null.
		try {
			JobModel jm=jobsView.fxListJobs.getItems().get(0);
			ListWidgetJobsViewBasic widget=modelCells.get(jm);
			n=widget.fxBtnOutput;
		}
		catch (Exception e){
			// no job or cell available yet: nothing to point at
		}
		
		return n;
	}

	@Override
	public int getSubId(){
		return 6;
	}	

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_jwb_out");
	}
	
}
