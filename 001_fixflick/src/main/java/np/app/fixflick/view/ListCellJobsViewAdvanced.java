/*
 * Renders each job in the advanced jobs list through one widget loaded from FXML per cell, and the
 * widget is reused as the list scrolls. A static map shared by every cell records which widget
 * currently shows which job, so other code can look a job's widget up. Each update drops the
 * cell's old entry before adding the new one. It then asks the jobs view to relink its navigator.
 */
package np.app.fixflick.view;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewAdvanced;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class ListCellJobsViewAdvanced extends ListCell<JobModel> {
	
	////////////////////////
	// Static manager 

	private static HashMap<JobModel, ListWidgetJobsView> widgetMap = new HashMap<JobModel, ListWidgetJobsView>();
	
	/**
	 * Returns null when no cell currently shows the job, for example after its cell has been
	 * reused for another job.
	 */
	public static ListWidgetJobsView getWidget(JobModel jm) {
		return widgetMap.get(jm);
	}
	
	////////////////////////
	// Object

	private JobModel job;

	private ListWidgetJobsViewAdvanced widget = null;
	private HBox root = new HBox();
    final JobsViewAdvanced jobsView;

	/**
	 * Opacity and preferred height as loaded from FXML, restored on every update so changes made
	 * for one job do not carry over to the next.
	 */
	private double defaultOpacity;
	private double defaultPrefHeight;

    public ListCellJobsViewAdvanced(JobsViewAdvanced parent) {
    	super();
    	
    	jobsView = parent;
    	
		FxRootControl control = FxTools.load(ListWidgetJobsViewAdvanced.FXML);
		root = (HBox)control.root;
		defaultOpacity = root.getOpacity();
		defaultPrefHeight = root.getPrefHeight();
		widget = (ListWidgetJobsViewAdvanced)control.controller;
		widget.setJobsView(jobsView);
		HBox.setHgrow(widget, Priority.ALWAYS);
		
		setGraphic(root);

	    jobsView.linkNavigator();
    }

	@Override
	protected void updateItem(JobModel item, boolean empty) {
		
		// The two-argument remove deletes the entry only if it still maps to this cell's widget,
		// so the entry survives if another cell has since taken the same job. On the first call
		// the job is null and nothing matches.
		widgetMap.remove(this.job, widget);		// Invalidate the cache
		
		super.updateItem(item, empty);
		setText(null);
		
		// Clear all settings
		if (root != null) {
			root.setOpacity(defaultOpacity);	        	// Restore default opacity
			root.setPrefHeight(defaultPrefHeight);		// Restore default height
		}

		if (empty) {
			// Cleared before the job is dropped, so the detached widget holds no details of the
			// old job.
			widget.showDetails(null);				// Clear out the details
			this.job = null;
			setGraphic(null);
		} else {
			this.job = item;
			setGraphic(root);
			
			// Setup binding			
			widget.showDetails(this.job);
	        if (this.job != null) widgetMap.put(this.job, widget);
		}
		
		// Relink the navigator once the list has been updated
		Platform.runLater(new Runnable() {
	        @Override public void run() {
			    jobsView.linkNavigator();
	        }
		});
	}
}
