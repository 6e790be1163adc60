/*
 * A job list with multiple selection whose rows and row widgets both come from
 * ListCellJobsViewBasic; unlike the advanced view, it hosts no editor.
 */
package np.app.fixflick.control;

import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.view.ListCellJobsViewBasic;

public class JobsViewBasic extends JobsView {
  public static final String FXML = "/np/app/fixflick/view/JobsViewBasic.fxml";

  @Override
  protected ListCell<JobModel> getListCellFactory() {
    return new ListCellJobsViewBasic(this);
  }

  @Override
  protected SelectionMode getListSelectionMode() {
    // Multiple selection lets several jobs be chosen at once.
    return SelectionMode.MULTIPLE;
  }

  @Override
  protected ListWidgetJobsView getWidget(JobModel jm) {
    return ListCellJobsViewBasic.getWidget(jm);
  }
}
