/*
 * Renders each job in the basic jobs list through one widget per cell, loaded from FXML and reused
 * as the list scrolls. A static map records which widget currently shows which job. Every update
 * clears the cell's old entry, restores the loaded look and registers the new job. Filled cells
 * also add two hints that receive that map.
 */
package np.app.fixflick.view;

import java.util.HashMap;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewBasic;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.hints.HintWidgetBasicFilters;
import np.app.fixflick.hints.HintWidgetBasicOutput;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.AppHints;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class ListCellJobsViewBasic extends ListCell<JobModel> {

	////////////////////////
	// Static manager 

	private static HashMap<JobModel, ListWidgetJobsViewBasic> widgetMap = new HashMap<JobModel, ListWidgetJobsViewBasic>();

	public static ListWidgetJobsView getWidget(JobModel jm) {
		return widgetMap.get(jm);
	}

	////////////////////////
	// Object

	private JobModel job;

	private ListWidgetJobsViewBasic widget = null;
	private HBox root = new HBox();
	private JobsViewBasic jobsView;

	/**
	 * Loaded values, restored on each update because a reused cell may have had them changed for a
	 * previous job.
	 */
	private double defaultOpacity;
	private double defaultPrefHeight;

	public ListCellJobsViewBasic(JobsViewBasic parent) {
    	super();

    	jobsView = parent;

		FxRootControl control = FxTools.load(ListWidgetJobsViewBasic.FXML);
		root = (HBox)control.root;
		
		defaultOpacity = root.getOpacity();
		defaultPrefHeight = root.getPrefHeight();
	
		widget = (ListWidgetJobsViewBasic)control.controller;
		widget.setJobsView(jobsView);
		HBox.setHgrow(widget, Priority.ALWAYS);
		
		setGraphic(root);
    }
    
	@Override
	protected void updateItem(JobModel item, boolean empty) {
		
		// The two-argument remove deletes the entry only when it still points at this cell's
		// widget. This keeps the entry of another cell that now shows the same job.
		widgetMap.remove(this.job, widget);		// Invalidate the cache
		
		super.updateItem(item, empty);
		setText(null);
		
		// Clear all settings
		if (root != null) {
			root.setOpacity(defaultOpacity);	        	// Restore default opacity
			root.setPrefHeight(defaultPrefHeight);		// Restore default height
		}

		// The widget keeps its last job's details while empty, and they are replaced by the next
		// showDetails call.
		if (empty) {
			this.job = null;
			setGraphic(null);
		} else {
			this.job = item;
			setGraphic(root);
			
			// Setup binding			
			widget.showDetails(this.job);
	        if (this.job != null) widgetMap.put(this.job, widget);
	        
	        // Each non-empty update registers two new hint objects built from the jobs view and
	        // the shared widget map.
	        AppHints.getInstance().addHint(new HintWidgetBasicFilters(jobsView, widgetMap));
	        AppHints.getInstance().addHint(new HintWidgetBasicOutput(jobsView, widgetMap));
		}
	}

}
