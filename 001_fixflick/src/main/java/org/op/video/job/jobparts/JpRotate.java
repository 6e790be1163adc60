package org.op.video.job.jobparts;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterRotateCrop;
import org.opencv.core.Size;

/**
 * Rotation by an angle (degrees) and a crop rectangle (fractions 0..1 of the rotated frame).
 */
public class JpRotate extends JobPart {

	private double angle = 0;
	private Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1);

	JpRotate(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setAngle(0);
		setCropRect(new Rectangle4d(0, 0, 1, 1));
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		if (this.angle != angle) {
			this.angle = angle;
			changed();
		}
	}

	/**
	 * @return a copy of the crop rectangle
	 */
	public Rectangle4d getCropRect() {
		return new Rectangle4d(cropRect);
	}

	public void setCropRect(Rectangle4d r) {
		Rectangle4d c = cropRect;
		if (c.x != r.x || c.y != r.y || c.w != r.w || c.h != r.h) {
			cropRect = new Rectangle4d(r);
			changed();
		}
	}

	/**
	 * @return the largest axis-aligned rectangle inside the frame rotated by the angle,
	 * times the crop rectangle (pixels of the original size)
	 */
	public Size getRecommendedSize() {
		Size orig = getJob().getOriginalSize();
		return FilterRotateCrop.getOutputSize(orig.width, orig.height, angle, cropRect);
	}

}
