package np.app.fixflick.control;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.opencv.CvTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.video.filter.FilterRotateCrop;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.jobparts.JpRotate;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Pop-up to rotate a frame and crop it: edits a copy of the rotation and writes it to the job
 * (or to the cut section with own filters) when it closes.
 */
public class ImageRotateCropPopup extends AnchorPane implements IPopOverCloseable
{
	public static final String FXML = "/np/app/fixflick/view/ImageRotateCropPopup.fxml";
	private static final int MAX_FRAME_WIDTH = 800;

	@FXML
	public ImageRotateCrop fxCrop;
	@FXML
	public Slider fxSldAngle;
	@FXML
	public TextField fxTxtAngle;
	@FXML
	public CheckBox fxChkSquare;
	@FXML
	public Button fxBtnClose;

	private PopOver.ArrowLocation arrowLoc = PopOver.ArrowLocation.RIGHT_CENTER;
	// the frame is shown rotated only (crop 0,0,1,1); the crop is edited on a copy (not saved)
	private final Job shownJob = Job.getJobDummy();
	private final JpRotate shown = shownJob.getJobParts().jpRotate;
	private final JpRotate edited = Job.getJobDummy().getJobParts().jpRotate;
	private JpRotate target = null;
	private JobModel job = null;
	private Mat frame = null;

	@FXML
	public void initialize()
	{
		shown.setEnabled(true);
		edited.setEnabled(true);
		fxCrop.setCropTarget(edited);
		Bindings.bindBidirectional(fxTxtAngle.textProperty(), fxSldAngle.valueProperty(),
				new DoubleStringConverter(fxSldAngle.getMin(), fxSldAngle.getMax()));
		fxSldAngle.valueProperty().addListener((o, a, b) -> showRotated());
		fxChkSquare.selectedProperty().addListener((o, a, b) -> fxCrop.setSquareCrop(b));
	}

	@FXML
	public void fxHandleResetCrop()
	{
		fxCrop.resetCrop();
	}

	/**
	 * @param img          the frame (unfiltered)
	 * @param isCutSection true: edit the parts of the cut section with own filters containing the frame
	 */
	public void setImage(Image2Process img, JobModel job, boolean isCutSection)
	{
		this.job = job;
		JobParts parts = job.getJob().getJobParts();
		if (isCutSection)
		{
			img.setCutSectionFromJob();
			parts = img.getJobParts();
		}
		target = parts.jpRotate;

		Mat m = img.getMat();
		frame = m == null || m.empty() ? null
				: m.width() > MAX_FRAME_WIDTH ? CvTools.resize(m, new Size(MAX_FRAME_WIDTH, MAX_FRAME_WIDTH * m.height() / m.width())) : m;
		edited.setCropRect(target.getCropRect());
		fxSldAngle.setValue(target.getAngle());
		showRotated();
	}

	private void showRotated()
	{
		if (frame == null)
			return;
		shown.setAngle(fxSldAngle.getValue());
		Image2Process i2p = new Image2Process(0, 0, frame, shownJob);
		new FilterRotateCrop().filter(i2p);
		fxCrop.setImage(FxCvTools.getImage(i2p.getMat()));
	}

	public void setArrowLoc(PopOver.ArrowLocation loc)
	{
		arrowLoc = loc;
	}

	/**
	 * Writes the angle and the crop rectangle.
	 */
	@Override
	public void closePopOver()
	{
		if (target == null)
			return;
		if (target != job.getJob().getJobParts().jpRotate) // the parts of a cut section, else the job's (through the model)
			target.setAngle(fxSldAngle.getValue());
		else
			job.getRotAngle().set(fxSldAngle.getValue());
		target.setCropRect(edited.getCropRect());
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation()
	{
		return arrowLoc;
	}

	@Override
	public Button getCloseButton()
	{
		return fxBtnClose;
	}

	@Override
	public boolean isNoArrow()
	{
		return false;
	}
}
