/*
 * Manages the user's camera profiles in a modal dialog: it lists the saved names, deletes or
 * submits the selected ones, and creates a new profile from chessboard photos. Calibration runs on
 * a worker. Each photo is loaded in gray, its inner corners are found on a reduced copy and
 * refined at full size, and with at least three usable photos OpenCV's calibrateCamera produces
 * the camera matrix and distortion, which are saved under the typed name. The running flag and the
 * bindings in initialize keep the buttons disabled while a run is in progress or input is missing.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.RootScene;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.web.CameraSubmitter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Lists, creates (from photos of a chessboard), deletes and submits the user's camera profiles.
 */
public class CameraCalib extends ModalDialog {
	@FXML
	public ListView<String> fxListCams;
	@FXML
	public Button fxBtnDelete;
	@FXML
	public Button fxBtnSubmit;
	@FXML
	public TextField fxTxtName;
	@FXML
	public Spinner<Integer> fxSpCols;
	@FXML
	public Spinner<Integer> fxSpRows;
	@FXML
	public ListView<String> fxListPhotos;
	@FXML
	public Label fxLblStatus;
	@FXML
	public Button fxBtnCalibrate;
	/**
	 * True from the start of a calibration until its callback runs; part of the Calibrate button's
	 * disable binding.
	 */
	private final BooleanProperty running=new SimpleBooleanProperty(false);
	/**
	 * Set through setParent; the Submit handler uses it for the owner stage.
	 */
	private RootScene rootScene;

	/**
	 * Calibrates from the photos in which the chessboard is found and saves the profile (replacing one of the same name).
	 *
	 * @param cols, rows	the inner corners of the chessboard
	 * @return null when the profile was saved, else the error to show
	 */
	String calibrate(String name, List<String> photos, int cols, int rows) {
		Size pattern=new Size(cols, rows), size=null;
		// One object point per inner corner, row by row, one unit per square on the z=0 plane;
		// e.g. 9x6 gives 54 points from (0,0,0) to (8,5,0), in the same row-major order in which
		// findChessboardCorners returns corners.
		List<Point3> grid=new ArrayList<>();
		for (int y=0; y < rows; y++) {
			for (int x=0; x < cols; x++) {
				grid.add(new Point3(x, y, 0));
			}
		}
		MatOfPoint3f object=new MatOfPoint3f();
		object.fromList(grid);
		List<Mat> objectPoints=new ArrayList<>(), imagePoints=new ArrayList<>();
		for (String photo:photos) {
			Mat gray=CvTools.loadImage(photo, Imgcodecs.CV_LOAD_IMAGE_GRAYSCALE);
			// Unreadable photos are skipped. The first photo whose board is found fixes the image
			// size, and later photos of another size are skipped, since calibrateCamera takes one
			// size for all views.
			if (gray.empty() || (size != null && !size.equals(gray.size()))) {
				continue;
			}
			MatOfPoint2f corners=findCorners(gray, pattern);
			if (corners != null) {
				size=gray.size();
				// The same object Mat serves every view, as every board has the same layout.
				objectPoints.add(object);
				imagePoints.add(corners);
			}
		}
		if (imagePoints.size() < 3) {
			// With no usable photo the result is caliberr; otherwise it is calibfew filled with
			// the found and total counts, e.g. 2 and 5.
			return imagePoints.isEmpty() ? JavaApplication.getLabel("caliberr") : String.format(JavaApplication.getLabel("calibfew"), imagePoints.size(), photos.size());
		}
		Mat camera=new Mat(), dist=new Mat();
		Calib3d.calibrateCamera(objectPoints, imagePoints, size, camera, dist, new ArrayList<>(), new ArrayList<>());
		UserCameras userCameras=new UserCameras();
		// Deleting first lets the new profile replace one of the same name.
		userCameras.deleteCameras(List.of(name));
		// also hands the profiles to the CameraLibrary
		userCameras.saveCamera(name, new CalibData(size, camera, dist));
		return null;
	}

	@Override
	protected void doWhenDialogOpen() {
		updateList();
	}

	@FXML
	public void fxHandleBtnAddPhotos() {
		FileChooser chooser=FileChooserManager.createFileChooser(true, false);
		List<File> files=chooser.showOpenMultipleDialog(dialogStage);
		if (files != null && !files.isEmpty()) {
			FileChooserManager.saveOpenedDir(files.get(0), 56);
			for (File file:files) {
				if (!fxListPhotos.getItems().contains(file.getAbsolutePath())) {
					fxListPhotos.getItems().add(file.getAbsolutePath());
				}
			}
		}
	}

	@FXML
	public void fxHandleBtnCalibrate() {
		String name=fxTxtName.getText().trim();
		// Inputs are read here, before the worker starts, so the worker touches no controls.
		List<String> photos=new ArrayList<>(fxListPhotos.getItems());
		int cols=fxSpCols.getValue(), rows=fxSpRows.getValue();
		running.set(true);
		showStatus(JavaApplication.getLabel("calibrunning"), false);
		// A one-element array carries the worker's result to the callback, since a lambda cannot
		// assign a local variable.
		String[] error=new String[1];
		FxTools.runInWorker(() -> {
			try {
				error[0]=calibrate(name, photos, cols, rows);
			} catch (Exception ex) {
				JavaApplication.log(ex);
				error[0]=JavaApplication.getLabel("caliberr");
			}
		}, () -> {
			running.set(false);
			if (error[0] != null) {
				showStatus(error[0], true);
				return;
			}
			// On success the inputs are cleared and the list is reloaded with the new profile
			// selected.
			showStatus("", false);
			fxListPhotos.getItems().clear();
			fxTxtName.clear();
			updateList();
			fxListCams.getSelectionModel().select(name);
		});
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@FXML
	public void fxHandleBtnDelete() {
		new UserCameras().deleteCameras(new ArrayList<>(fxListCams.getSelectionModel().getSelectedItems()));
		updateList();
	}

	@FXML
	public void fxHandleBtnSubmit() {
		new CameraSubmitter().submit(rootScene.getStage(), new ArrayList<>(fxListCams.getSelectionModel().getSelectedItems()));
	}

	@FXML
	public void initialize() {
		fxListCams.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Delete and Submit are enabled exactly when at least one profile is selected.
		fxBtnDelete.disableProperty().bind(Bindings.isEmpty(fxListCams.getSelectionModel().getSelectedItems()));
		fxBtnSubmit.disableProperty().bind(fxBtnDelete.disableProperty());
		// The name test uses the raw text, while the run uses the trimmed name.
		fxBtnCalibrate.disableProperty().bind(running.or(fxTxtName.textProperty().isEmpty()).or(Bindings.isEmpty(fxListPhotos.getItems())));
	}

	public void setParent(RootScene rootScene) {
		this.rootScene=rootScene;
	}

	/**
	 * @return the chessboard's inner corners with sub-pixel accuracy, or null when the pattern is not found
	 */
	private MatOfPoint2f findCorners(Mat gray, Size pattern) {
		// searched on a smaller copy of large photos
		double f=Math.min(1, 1280.0 / Math.max(gray.width(), gray.height()));
		// f limits the longer side to 1280; e.g. 4000x3000 gives f=0.32 and a 1280x960 copy, while
		// smaller photos are searched as they are.
		Mat small=f < 1 ? CvTools.resize(gray, new Size(gray.width() * f, gray.height() * f)) : gray;
		MatOfPoint2f corners=new MatOfPoint2f();
		// FAST_CHECK runs a quick pre-test that returns early for photos without a board.
		if (!Calib3d.findChessboardCorners(small, pattern, corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH | Calib3d.CALIB_CB_NORMALIZE_IMAGE | Calib3d.CALIB_CB_FAST_CHECK)) {
			return null;
		}
		if (f < 1) {
			// Scales the corners back to full-size pixels, e.g. by 1/0.32 = 3.125, before they are
			// refined on the full image.
			Core.multiply(corners, new Scalar(1 / f, 1 / f), corners);
		}
		// Refines each corner within an 11x11 window (half-size 5) with no dead zone, stopping
		// after 30 iterations or once a step moves less than 0.01.
		Imgproc.cornerSubPix(gray, corners, new Size(5, 5), new Size(-1, -1), new TermCriteria(TermCriteria.EPS + TermCriteria.COUNT, 30, 0.01));
		return corners;
	}

	private void showStatus(String text, boolean error) {
		fxLblStatus.setText(text);
		// setAll replaces the style classes, so warning and hint never apply together.
		fxLblStatus.getStyleClass().setAll("label", error ? "warning" : "hint");
	}

	private void updateList() {
		List<String> names=new UserCameras().loadCameraNames();
		names.sort(String.CASE_INSENSITIVE_ORDER);
		fxListCams.getItems().setAll(names);
	}
}
