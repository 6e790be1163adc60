/*
 * Base list view of job models; subclasses supply the cells, the selection mode and the row
 * widgets. setJobList shares one observable list with the ListView. Selection changes are
 * snapshotted and sent to the binder, the export pane's count, the selection undo history and the
 * observers. doSelect can mute that path while it selects. setJobsBinder must be called before any
 * selection changes.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public abstract class JobsView extends AnchorPane {

	@FXML
	public ListView<JobModel> fxListJobs;

	private JobsPaneJobsBinder binder = null;

	public ArrayList<Delegs.VoidObserver> observersListChanged = new ArrayList<Delegs.VoidObserver>();
	protected ObservableList<JobModel> jobs;
	/**
	 * While this is true, handleListSelectionChanged ignores events, so a programmatic select does
	 * not notify anyone.
	 */
	private boolean suppressSelection = false;
	private JobsViewSelectionUndoRedo selectionUndoRedo = null;

	/**
	 * Wraps each job in a new model and skips any that the list already contains, as judged by
	 * contains.
	 */
	public void addJobs(List<Job> addJobs) {
		JobModel jm = null;
		for (Job j : addJobs) {
			jm = new JobModel(j);
			if (!jobs.contains(jm))
				jobs.add(jm);
		}
	}

	/**
	 * Clears the selection and then selects the given model. The finally block always unmutes,
	 * even if the selection throws.
	 */
	public void doSelect(JobModel jobModel) {
		try {
			suppressSelection = true;
			fxListJobs.getSelectionModel().clearSelection();
			fxListJobs.getSelectionModel().select(jobModel);
		} finally {
			suppressSelection = false;
		}
	}

	// delete selected jobs / Ctrl+D clears selection
	@FXML
	public void fxHandleListKeyRelease(final KeyEvent ke) {
		final KeyCombination keyReset = new KeyCodeCombination(KeyCode.D,
				KeyCombination.CONTROL_DOWN);

		Object o = ke.getTarget();

		// Requires the exact ListView class, so events whose target is a cell or a subclass are
		// ignored.
		if (o.getClass().equals(ListView.class)) {
			if (ke.getCode() == KeyCode.DELETE
					|| ke.getCode() == KeyCode.BACK_SPACE) {

				final ObservableList<JobModel> list = FXCollections
						.observableArrayList(fxListJobs.getSelectionModel()
								.getSelectedItems());

				// With zero or one row selected, a row that has a widget is removed through that
				// widget, which is handed this runnable. A row with no widget is removed directly
				// and the first row is reselected.
				if (list.size() <= 1) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (list.size() > 0) {
								JobModel jm = list.get(0);
								list.remove(0);
								ListWidgetJobsView widget = getWidget(jm);
								if (widget == null) // row not shown: nothing to animate
									removeJob(jm);
								else
									widget.removeJob(true, this);
							}
						}
					};
					r.run();
				} else {
					// Items and jobs are the same list after setJobList, so this removes all the
					// selected jobs at once.
					fxListJobs.getItems().removeAll(list);
				}
				return;
			}

			if (keyReset.match(ke)) {
				fxListJobs.getSelectionModel().clearSelection();
				return;
			}

		}
	}

	public ObservableList<JobModel> getAllJobs() {
		return jobs;
	}

	protected abstract ListCell<JobModel> getListCellFactory();

	protected abstract SelectionMode getListSelectionMode();

	public ObservableList<JobModel> getSelectedJobs() {
		return fxListJobs.getSelectionModel().getSelectedItems();
	}

	protected abstract ListWidgetJobsView getWidget(JobModel jm);

	/**
	 * Deferred with runLater so that the list finishes changing before the selection is
	 * reprocessed. Errors are logged rather than propagated.
	 */
	protected void handleListContentsChanged() {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (fxListJobs.getSelectionModel().getSelectedItem() != null) {
						handleListSelectionChanged();
					}
				} catch (Exception e) {
					JavaApplication.log(e);
				}
			}
		});
	}

	protected void handleListSelectionChanged() {
		if (suppressSelection)
			return;

		// The selection is copied so that later selection changes do not alter what the binder and
		// the undo history receive.
		ObservableList<JobModel> jobsSelected = FXCollections
				.observableArrayList(fxListJobs.getSelectionModel()
						.getSelectedItems());
		binder.doBinding(jobsSelected);

		RootScene rootScene = (RootScene) FxApp.getApp().getMainStage().getScene();
		rootScene.getExportPane()
				.updateSelectedItemCount(
						jobsSelected != null ? jobsSelected.size() : 0);

		if (selectionUndoRedo != null)
			selectionUndoRedo.recordSelection(jobsSelected);

		for (Delegs.VoidObserver observer : observersListChanged) {
			observer.invoke();
		}
	}

	/**
	 * The undo recorder is created after initLists, so it does not record selections made during
	 * setup.
	 */
	@FXML
	public void initialize() {
		initLists();
		selectionUndoRedo = new JobsViewSelectionUndoRedo(fxListJobs);
	}

	protected void initLists() {
		fxListJobs.getSelectionModel().setSelectionMode(getListSelectionMode());
		fxListJobs
				.setCellFactory(new Callback<ListView<JobModel>, ListCell<JobModel>>() {
					@Override
					public ListCell<JobModel> call(ListView<JobModel> listView) {
						return getListCellFactory();
					}
				});

		fxListJobs.getSelectionModel().getSelectedItems()
				.addListener(new ListChangeListener<JobModel>() {

					@Override
					public void onChanged(Change<? extends JobModel> change) {
						handleListSelectionChanged();
					}
				});
	}

	public void removeJob(JobModel jobModel) {
		jobs.remove(jobModel);
		selectFirst();
	}

	/**
	 * Selects row 0 only when there are items and nothing is selected.
	 */
	protected void selectFirst() {
		if (fxListJobs.getItems().size() > 0
				&& (fxListJobs.getSelectionModel().getSelectedItem() == null || fxListJobs
						.getSelectionModel().getSelectedIndices().size() == 0)) {
			fxListJobs.getSelectionModel().select(0);
		}

	}

	/**
	 * Both listeners are registered on the same list. One reprocesses the selection after the
	 * change; the other selects the first row when the selection becomes empty.
	 */
	public void setJobList(ObservableList<JobModel> jobs) {
		this.jobs = jobs;
		jobs.addListener(new ListChangeListener<JobModel>() {
			@Override
			public void onChanged(Change<? extends JobModel> c) {
				handleListContentsChanged();
			}
		});
		fxListJobs.setItems(jobs);
		this.jobs.addListener(new ListChangeListener<JobModel>() {
			@Override
			public void onChanged(Change<? extends JobModel> c) {
				selectFirst();
			}
		});
		selectFirst();
	}

	public void setJobsBinder(JobsPaneJobsBinder binder) {
		this.binder = binder;
	}

}
