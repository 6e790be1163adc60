/*
 * A job row widget that shows a filtered thumbnail and a tooltip with the file name and metadata.
 * It extends binding with the fix-property listeners, so the thumbnail re-renders on each filter
 * change, and removes those listeners again on unbind.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

public class ListWidgetJobsViewAdvanced extends ListWidgetJobsView {
  public static final String FXML = "/np/app/fixflick/view/ListWidgetJobsViewAdvanced.fxml";

  @FXML
  public ImageView fxImgThumbnail;
  @FXML
  public Tooltip fxTtMeta;

  @Override
  protected void bind() {
    super.bind();
    addFilterChangedListener();
  }

  @FXML
  public void initialize() {
    // Called with no job yet, so show clears the image and tooltip and no binding is made.
    showDetails(null);
  }

  @Override
  protected void show() {
    if (job == null || job.getJob() == null) {
      fxImgThumbnail.setImage(null);
      fxTtMeta.setText("");
    } else {
      updateThumbnail();
      // Tooltip text is the bare file name, a line separator, then the job's metadata.
      fxTtMeta.setText(FileTools.getFileName(job.getInFileName().get()) + StringTools.BR + job.getMeta().get());
    }
  }

  @Override
  protected void unbind() {
    super.unbind();
    removeFilterChangedListener();
  }

  @Override
  protected void updateThumbnail() {
    Image image = getImage();
    fxImgThumbnail.setImage(image);
  }
}
