package org.op.video.filter;

import org.op.video.job.jobparts.JpNoise;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.photo.Photo;

/**
 * Denoising (non-local means) on the CPU; strength 1..10. The preview searches a smaller window.
 */
public class FilterDenoise extends ImageFilter {

	/** suffixes of the device names in the UI: CPU and OpenCL */
	public static final String LQ = " (LQ)", HQ = " (HQ)";

	private final boolean preview;

	public FilterDenoise(boolean preview) {
		this.preview = preview;
	}

	@Override
	public void filter(Image2Process img) {
		JpNoise jp = img.getJobParts().jpNoise;
		if (jp.isEnabled() && jp.getStrength() > 0) {
			Mat dst = new Mat();
			float h = (float) (2 * jp.getStrength());
			Photo.fastNlMeansDenoisingColored(img.getMat(), dst, h, h, preview ? 5 : 7, preview ? 11 : 21);
			img.setMat(dst);
		}
	}
}
