package org.op.video.processor.image;

import org.op.opencv.profile.Camera;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Wraps a photo (or a single frame) for filtering.
 */
public class ImageReader {

	/**
	 * @return the image as frame 0 of the job, with the lens camera's calibration as meta "calibdata"
	 *         when lens correction is enabled
	 */
	public Image2Process createI2p(Job job, Mat mat) {
		final Image2Process i2p = new Image2Process(0, 0, mat, job);
		i2p.setCutSectionFromJob();
		final JobParts parts = i2p.getJobParts();
		final Camera cam = parts.jpFisheye.getCamera();
		if (parts.jpFisheye.isEnabled() && cam != null && cam.getCalibData() != null)
			i2p.setMeta("calibdata", cam.getCalibData());
		return i2p;
	}

}
