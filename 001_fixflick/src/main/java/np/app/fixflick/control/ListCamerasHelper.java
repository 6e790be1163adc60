/*
 * Fills a ChoiceBox with camera display names and selects the camera that belongs to a job.
 * initCamerasList fills the box only while it is empty and then always calls selectCamFromJob. The
 * job's recorded camera is shown with the "reccamera" label appended, so selection has to match
 * either the plain name or the labelled name.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.scene.control.ChoiceBox;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

public class ListCamerasHelper {
  private static String appendRecLabel(String name) {
    return name + JavaApplication.getLabel("reccamera");
  }

  public void initCamerasList(ChoiceBox<String> cbCamera, Job selectedJob) {
    /** list cameras */
    if (cbCamera.getItems().size() == 0) {

      List<String> cams = CameraLibrary.getInstance()
        .getCameraDisplayNamesSorted();

      /** mark the job's camera with the "reccamera" label */
      if (selectedJob != null && selectedJob.getCamera() != null) {
        for (int i = 0; i < cams.size(); i++) {
          String cam = cams.get(i);
          if (cam.equals(selectedJob.getCamera().getDisplayName())) {
            // Replacing the entry at the same index keeps the sorted order; break stops after the
            // first match.
            cams.remove(i);
            cams.add(i, appendRecLabel(cam));
            break;
          }
        }
      }

      /** add the entry "unknown" on top */
      cams.add(0, Camera.UNKNOWN);

      cbCamera.getItems().addAll(cams);
    }
    selectCamFromJob(cbCamera, selectedJob);
  }

  public void selectCamFromJob(ChoiceBox<String> cbCamera, Job selectedJob) {
    try {
      /** select camera from the job */
      Camera cam = selectedJob.getJobParts().jpFisheye.getCamera();
      if (cam == null) {
        cam = selectedJob.getCamera();
      }
      if (cam == null) {
        // Index 0 is the Camera.UNKNOWN entry added on top.
        cbCamera.getSelectionModel().select(0);
      } else {
        String camName = cam.getDisplayName();
        // Example: camera "X" was listed as "X" plus the label, so the plain "X" is missing and
        // the labelled entry is selected instead.
        if (!cbCamera.getItems().contains(camName) && cbCamera.getItems().contains(appendRecLabel(camName))) {
          camName = appendRecLabel(camName); // else a profile made after the list was filled: selected by its name
        }
        cbCamera.getSelectionModel().select(camName);
      }
    } catch (Exception e) {
      // Any exception, such as a NullPointerException from a null selectedJob, leaves the box with
      // no selection.
      cbCamera.getSelectionModel().select(null);
    }
  }
}
