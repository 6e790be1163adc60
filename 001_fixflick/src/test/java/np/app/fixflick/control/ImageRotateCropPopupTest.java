/*
 * Checks the rotate-and-crop popup and the calculator behind its crop box. Crop rectangles are
 * fractions of the picture (0..1). Drags are given in view pixels, so the test scales them by the
 * view width and height. The popup edits a copy of the crop, and only closePopOver writes the crop
 * and angle to the job's rotate part and the job model.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.JobModel;

import org.junit.Test;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JpRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class ImageRotateCropPopupTest {

	/**
	 * Compares the four fields of a crop rectangle within 1e-9.
	 */
	static void assertRect(double x, double y, double w, double h, Rectangle4d r) {
		assertEquals(x, r.x, 1e-9);
		assertEquals(y, r.y, 1e-9);
		assertEquals(w, r.w, 1e-9);
		assertEquals(h, r.h, 1e-9);
	}

	@Test
	public void dragsTheCropWithinThePictureAndWritesItOnClose() throws Exception {
		FxTestKit.start();
		JobModel job = new JobModel(Job.getJobDummy());
		JpRotate rot = job.getJob().getJobParts().jpRotate;
		FxTestKit.fx(() -> {
			FxRootControl<ImageRotateCropPopup> rc = FxTools.load(ImageRotateCropPopup.FXML);
			ImageRotateCropPopup popup = rc.controller;
			// A 320x240 solid image, wider than high, is handed to the popup.
			popup.setImage(new Image2Process(0, 0, new Mat(240, 320, CvType.CV_8UC3, new Scalar(90, 60, 30)), job.getJob()), job, false);
			ImageRotateCrop crop = popup.fxCrop;
			popup.fxSldAngle.setValue(90);
			// At 90 degrees the view becomes taller than wide.
			assertTrue(crop.getViewHeight() > crop.getViewWidth());
			// Typing 30 into the angle field replaces the slider's 90; that angle is what is
			// written on close.
			popup.fxTxtAngle.setText("30");
			double w = crop.getViewWidth(), h = crop.getViewHeight();

			// Dragging the top-left corner by (0.2w, 0.1h) keeps the bottom-right at (1,1): x 0.2,
			// y 0.1, size 0.8x0.9.
			crop.dragCorner(crop.fxBtnCropTL, 0.2 * w, 0.1 * h);
			assertRect(0.2, 0.1, 0.8, 0.9, crop.getCropTarget().getCropRect());
			// Pulling the bottom-right a full width to the left stops at MIN_SIZE, and the left
			// edge stays at 0.2.
			crop.dragCorner(crop.fxBtnCropBR, -w, 0);
			assertRect(0.2, 0.1, ImageRotateCrop.MIN_SIZE, 0.9, crop.getCropTarget().getCropRect());
			// Moving far right and down clamps x to 1 - MIN_SIZE; y stays 0.1 because 0.1 + 0.9
			// already reaches the bottom.
			crop.dragRect(ImageRotateCrop.MOVE, 10 * w, 10 * h);
			assertRect(1 - ImageRotateCrop.MIN_SIZE, 0.1, ImageRotateCrop.MIN_SIZE, 0.9, crop.getCropTarget().getCropRect());
			// The left edge stops at 0 while the right edge stays at 1, so the width grows back to
			// 1.
			crop.dragRect(ImageRotateCrop.LEFT, -10 * w, 0);
			// The bottom is already at 1, so this leaves the rectangle at (0, 0.1, 1, 0.9).
			crop.dragRect(ImageRotateCrop.BOTTOM, 0, 5 * h);
			// only a copy was edited so far
			assertRect(0, 0, 1, 1, rot.getCropRect());

			popup.closePopOver();
			// Closing writes the edited copy and the typed angle.
			assertRect(0, 0.1, 1, 0.9, rot.getCropRect());
			assertEquals(30, rot.getAngle(), 1e-9);
			assertEquals(30, job.getRotAngle().get(), 1e-9);

			// edges dragged past the picture stop at its border, the opposite edges stay
			Rectangle4d r = new Rectangle4d(0.2, 0.1, 0.5, 0.5);
			ImageRotateCropCalculator calc = new ImageRotateCropCalculator(crop);
			calc.moveLeftEdge(-w, r);
			calc.moveTopEdge(-h, r);
			// Left to 0 keeps the right edge at 0.7 and top to 0 keeps the bottom at 0.6, which
			// gives width 0.7 and height 0.6.
			assertRect(0, 0, 0.7, 0.6, r);
			// square: the top left corner dragged above the picture leaves the rectangle as it was
			crop.setSquareCrop(true);
			crop.setCropRect(new Rectangle4d(0.25, 0.125, 0.5, 0.5));
			crop.dragCorner(crop.fxBtnCropTL, -0.125 * w, -0.25 * h);
			assertRect(0.25, 0.125, 0.5, 0.5, crop.getCropTarget().getCropRect());
			return null;
		});
	}
}
