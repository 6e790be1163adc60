/*
 * Tutorial hint with id 8505 that points at the fisheye toggle of the first job's list widget,
 * with the arrow at right center, and waits for the drag-here hint. The widget is looked up in the
 * job-to-widget map the caller passed in. That map is kept by reference, so entries the caller
 * adds later are seen.
 */
package np.app.fixflick.hints;

import java.util.HashMap;

import javafx.scene.Node;

import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintWidgetBasicFilters extends FxAppHint{
	private final JobsView jobsView;
	private final HashMap<JobModel, ListWidgetJobsViewBasic> modelCells;
	
	public HintWidgetBasicFilters(JobsView jv, HashMap<JobModel, ListWidgetJobsViewBasic> modelCells){
		this.jobsView=jv;
		this.modelCells=modelCells;
	}
	

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.RIGHT_CENTER;
	}

	@Override
	public int getDependsOnHint(){
		return new HintDragHere(null).getHintId();
	}	 

	@Override
	public Node getHintedNode(){
		Node n=null;
		
		// An empty job list throws IndexOutOfBoundsException. A job with no widget yet gives a
		// null widget and then a NullPointerException. Either way, or with a null view, the method
		// returns null.
		try {
			JobModel jm=jobsView.fxListJobs.getItems().get(0);
			ListWidgetJobsViewBasic widget=modelCells.get(jm);
			n=widget.fxTbFisheye;
		}
		catch (Exception e){
			// no job or cell available yet: nothing to point at
		}
		
		return n;
	}

	@Override
	public int getSubId(){
		return 5;
	}	

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_jwb_filt");
	}
	
}
