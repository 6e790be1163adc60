package org.op.video.job;

import org.op.tools.misc.ArrayTools;
import org.opencv.core.Size;

/**
 * The output settings of a job: format, quality, size, speed, audio.
 */
public class OutputSettings {

	public static final String OUT_FORMAT_AVI = "AVI";
	public static final String[] OUT_FORMATS_VID = { "MP4", "MOV", OUT_FORMAT_AVI };
	public static final String[] OUT_FORMATS_IMG = { "JPG", "PNG" };

	/**
	 * @return the file extension of a format (lower case, without dot)
	 */
	public static String getExtension(String format) {
		return format.toLowerCase();
	}

	private final Job job;
	private String format;
	private int quality = 85;
	private int outWidth;
	private int outHeight;
	private boolean removeAudio = false;
	private boolean changeSpeed = false;
	private double outSpeed = 1;
	private boolean exportSectionsIndividually = false;

	OutputSettings(Job job) {
		this.job = job;
		format = job.isImage() ? OUT_FORMATS_IMG[0] : OUT_FORMATS_VID[0];
		Size size = job.getOriginalSize();
		outWidth = (int) size.width;
		outHeight = (int) size.height;
	}

	/**
	 * Sets the defaults (the job's original size, format MP4 or JPG).
	 */
	public void reset() {
		Size size = job.getOriginalSize();
		setFormat(job.isImage() ? OUT_FORMATS_IMG[0] : OUT_FORMATS_VID[0]);
		setQuality(85);
		setSize((int) size.width, (int) size.height);
		setRemoveAudio(false);
		setChangeSpeed(false);
		setOutSpeed(1);
		setCutSectionsExportIndividually(false);
	}

	public String getFormat() {
		return format;
	}

	/** Sets the format if it is one of the job's kind (video or image); others are ignored. */
	public void setFormat(String format) {
		if (format != null && !format.equals(this.format)
				&& ArrayTools.contains(job.isImage() ? OUT_FORMATS_IMG : OUT_FORMATS_VID, format)) {
			this.format = format;
			job.changed(false);
		}
	}

	/**
	 * @return the quality 1..100
	 */
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		quality = Math.max(1, Math.min(100, quality));
		if (this.quality != quality) {
			this.quality = quality;
			job.changed(false);
		}
	}

	public int getOutWidth() {
		return outWidth;
	}

	public int getOutHeight() {
		return outHeight;
	}

	public Size getOutSize() {
		return new Size(outWidth, outHeight);
	}

	/**
	 * Sets both sides as they are.
	 */
	public void setOutSize(Size size) {
		setSize((int) Math.round(size.width), (int) Math.round(size.height));
	}

	/**
	 * Sets the size keeping the aspect ratio of the original size, or of the rotated and cropped
	 * frame when rotation is on: the side that did not change is recomputed (the height when both changed).
	 */
	public void setOutSize(int w, int h) {
		Size orig = job.getJobParts().jpRotate.isEnabled() ? job.getJobParts().jpRotate.getRecommendedSize() : job.getOriginalSize();
		if (orig.width > 0 && orig.height > 0) {
			if (w != outWidth) {
				h = (int) Math.round(w * orig.height / orig.width);
			} else if (h != outHeight) {
				w = (int) Math.round(h * orig.width / orig.height);
			}
		}
		setSize(w, h);
	}

	private void setSize(int w, int h) {
		if (w > 0 && h > 0 && (w != outWidth || h != outHeight)) {
			outWidth = w;
			outHeight = h;
			job.changed(false);
		}
	}

	public boolean isRemoveAudio() {
		return removeAudio;
	}

	public void setRemoveAudio(boolean b) {
		if (removeAudio != b) {
			removeAudio = b;
			job.changed(false);
		}
	}

	public boolean isChangeSpeed() {
		return changeSpeed;
	}

	public void setChangeSpeed(boolean b) {
		if (changeSpeed != b) {
			changeSpeed = b;
			job.changed(false);
		}
	}

	/**
	 * @return the speed factor (1 = unchanged), applied when {@link #isChangeSpeed()}
	 */
	public double getOutSpeed() {
		return outSpeed;
	}

	public void setOutSpeed(double speed) {
		if (outSpeed != speed && speed > 0) {
			outSpeed = speed;
			job.changed(false);
		}
	}

	public boolean isExportSectionsIndividually() {
		return exportSectionsIndividually;
	}

	public void setCutSectionsExportIndividually(boolean b) {
		if (exportSectionsIndividually != b) {
			exportSectionsIndividually = b;
			job.changed(false);
		}
	}

}
