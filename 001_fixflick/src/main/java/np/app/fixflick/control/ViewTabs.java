package np.app.fixflick.control;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.hints.HintDragHere;
import np.app.fixflick.hints.HintTabAdvanced;
import np.app.fixflick.hints.HintTabBasic;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.AppHints;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.undo.UndoRedoTabSelection;
import org.op.tools.observers.Delegs;

/**
 * The Basic and Advanced tabs with their views of the jobs; tab changes can be undone.
 */
public class ViewTabs extends AnchorPane {

	public static final String FXML = "/np/app/fixflick/view/ViewTabs.fxml";

	@FXML
	public TabPane fxTabPane;
	@FXML
	public Tab fxTabBasic;
	@FXML
	public Tab fxTabAdvanced;
	@FXML
	public Node fxImageDragHere;
	@FXML
	public Node fxDragHere;

	private JobsViewBasic viewBasic;
	private JobsViewAdvanced viewAdvanced;

	/** @return the view of the selected tab */
	public JobsView getShownView() {
		return fxTabAdvanced.isSelected() ? viewAdvanced : viewBasic;
	}

	public JobsViewAdvanced getViewAdvanced() {
		return viewAdvanced;
	}

	@FXML
	public void initialize() {
		FxRootControl<JobsViewBasic> basic = FxTools.load(JobsViewBasic.FXML);
		FxRootControl<JobsViewAdvanced> advanced = FxTools.load(JobsViewAdvanced.FXML);
		viewBasic = basic.controller;
		viewAdvanced = advanced.controller;
		fxTabBasic.setContent((Node) basic.root);
		fxTabAdvanced.setContent((Node) advanced.root);
		// shown while the list is empty
		viewBasic.fxListJobs.setPlaceholder(fxDragHere);

		fxTabPane.getSelectionModel().selectedItemProperty().addListener((o, before, after) -> {
			viewAdvanced.setIsShowing(after == fxTabAdvanced);
			if (!Boolean.TRUE.equals(fxTabPane.getUserData()))
				JavaApplication.getApp().getUndoRedo().push(new UndoRedoTabSelection(fxTabPane, before, after));
		});

		AppHints.getInstance().addHint(new HintDragHere(this));
		AppHints.getInstance().addHint(new HintTabBasic(this));
		AppHints.getInstance().addHint(new HintTabAdvanced(this));
	}

	/** the observer is told when a view's selection or the shown view changes */
	public void addSelectionObserver(Delegs.VoidObserver observer) {
		viewBasic.observersListChanged.add(observer);
		viewAdvanced.observersListChanged.add(observer);
		fxTabAdvanced.selectedProperty().addListener((o, before, after) -> observer.invoke());
	}

	/** both views show the one list; each keeps the other's selection in step */
	public void setJobList(ObservableList<JobModel> jobs) {
		viewBasic.setJobsBinder(new JobsPaneJobsBinder(viewAdvanced));
		viewAdvanced.setJobsBinder(new JobsPaneJobsBinder(viewBasic));
		viewBasic.setJobList(jobs);
		viewAdvanced.setJobList(jobs);
	}
}
