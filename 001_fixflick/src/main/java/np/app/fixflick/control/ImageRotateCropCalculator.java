/*
 * Edits a crop rectangle that is expressed in normalized 0..1 coordinates of the view. Each method
 * converts a pixel delta by dividing it by the view's width or height, mutates the given
 * Rectangle4d in place, and then pushes it to the crop target. For example, an 80 px drag in an
 * 800 px wide view moves an edge by 0.1. The owner supplies the view size, MIN_SIZE, the corner
 * buttons and the crop target.
 */
package np.app.fixflick.control;

import javafx.scene.control.Button;

import org.op.tools.numbers.Rectangle4d;

public class ImageRotateCropCalculator {
	
	private final ImageRotateCrop imageRotateCrop;
	
	public ImageRotateCropCalculator(ImageRotateCrop c) {
		imageRotateCrop = c;
	}

	/**
	 * Acts only in square-crop mode, and only when oldRect is present. Width and height are kept
	 * equal while the result is held inside 1. The top-left corner stays anchored at (anchorX,
	 * anchorY), and the change is rolled back to oldRect if y would reach 0. For example, with
	 * x=0.3 and w=0.8, the width is capped to 0.7 and h=0.7; an anchor of (0.9, 0.8) then gives
	 * x=0.2 and y=0.1.
	 */
	final void adjustCropCorner(Button corner, Rectangle4d cropRect, double anchorX, double anchorY, Rectangle4d oldRect) {
		if (oldRect == null)
			return;

		if (imageRotateCrop.isSquareCrop())
		{
			if (corner == imageRotateCrop.fxBtnCropTL) {

				// restrain to max left-down margins to 1
				if (cropRect.w + cropRect.x > 1)
					cropRect.w = 1 - cropRect.x;
				cropRect.h = cropRect.w;
				if (cropRect.h + cropRect.y > 1) {
					cropRect.h = 1 - cropRect.y;
					cropRect.w = cropRect.h;
				}

				// anchor to bottom right corner
				cropRect.x = anchorX - cropRect.w;
				cropRect.y = anchorY - cropRect.h;

				// don't allow y to be <= 0
				if (cropRect.y <= 0) {
					cropRect.w = oldRect.w;
					cropRect.x = oldRect.x;
					cropRect.h = oldRect.h;
					cropRect.y = oldRect.y;
				}

			} else if (corner == imageRotateCrop.fxBtnCropTR) {
				// When this corner overflows the right edge, both sides shrink together and the
				// old y is restored.
				cropRect.w = cropRect.h; // lock width to height

				// constrain to 1
				if (cropRect.w + cropRect.x > 1) {
					cropRect.w = 1 - cropRect.x;
					cropRect.h = cropRect.w;
					if (oldRect != null)
						cropRect.y = oldRect.y;
				}
			} else if (corner == imageRotateCrop.fxBtnCropBR
					|| corner == imageRotateCrop.fxBtnCropBL) {

				// restrain to max down/[left/right] margins to 1
				if (cropRect.w + cropRect.x > 1)
					cropRect.w = 1 - cropRect.x;
				cropRect.h = cropRect.w;
				if (cropRect.h + cropRect.y > 1) {
					cropRect.h = 1 - cropRect.y;
					cropRect.w = cropRect.h;

					// bottom left corner: keep previous x
					if (corner == imageRotateCrop.fxBtnCropBL && oldRect != null) {
						cropRect.x = oldRect.x;
					}
				}
			}
			imageRotateCrop.getCropTarget().setCropRect(cropRect);
		}	
	}

	/**
	 * Only the minimum size is enforced here.
	 */
	final void resizeHeight(double deltaY, Rectangle4d cropRect) {
		// up - smaller v (normalized)
		// down - larger v (normalized)
		double delta = deltaY / imageRotateCrop.getViewHeight();
		cropRect.h += delta;
		cropRect.h = Math.max(ImageRotateCrop.MIN_SIZE, cropRect.h);
		imageRotateCrop.getCropTarget().setCropRect(cropRect);
	}

	/**
	 * The delta is capped so that the width never drops below MIN_SIZE. If x passes 0, it is
	 * clamped to 0, and the overshoot is taken back out of the width growth. For example, with
	 * x=0.05, w=0.5 and delta=-0.1, x becomes -0.05, so w=0.55 and x=0.
	 */
	final void moveLeftEdge(double deltaX, Rectangle4d cropRect) {
		double delta = deltaX / imageRotateCrop.getViewWidth();
		delta = Math.min(delta, cropRect.w - ImageRotateCrop.MIN_SIZE);
		cropRect.x += delta;

		// now recalc width!
		if (cropRect.x > 0) {
			cropRect.w -= delta;
		} else {
			// x at or below 0: width grows by x
			cropRect.w = cropRect.x - delta + cropRect.w;
			cropRect.x = 0;
		}
		imageRotateCrop.getCropTarget().setCropRect(cropRect);
	}

	final void resizeWidth(double deltaX, Rectangle4d cropRect) {
		// left - smaller u (normalized)
		// right - larger u (normalized)
		double delta = deltaX / imageRotateCrop.getViewWidth();
		cropRect.w += delta;
		cropRect.w = Math.max(ImageRotateCrop.MIN_SIZE, cropRect.w);
		imageRotateCrop.getCropTarget().setCropRect(cropRect);
	}

	/**
	 * Same as moveLeftEdge, but applied to y and h.
	 */
	final void moveTopEdge(double deltaY, Rectangle4d cropRect) {
		double delta = deltaY / imageRotateCrop.getViewHeight();
		delta = Math.min(delta, cropRect.h - ImageRotateCrop.MIN_SIZE);
		cropRect.y += delta;

		// now recalc height!
		if (cropRect.y > 0) {
			cropRect.h -= delta;
		} else {
			// y at or below 0: height grows by y
			cropRect.h = cropRect.y - delta + cropRect.h;
			cropRect.y = 0;
		}
		imageRotateCrop.getCropTarget().setCropRect(cropRect);
	}

	/**
	 * Clamps x and y after moving, so that the right and bottom edges stay at or below 1.
	 */
	final void translateRect(double deltaX, double deltaY, Rectangle4d cropRect) {
		double deltaU = deltaX / imageRotateCrop.getViewWidth();
		double deltaV = deltaY / imageRotateCrop.getViewHeight();
		cropRect.x += deltaU;
		cropRect.y += deltaV;

		cropRect.x = Math.min(cropRect.x, 1 - cropRect.w);
		cropRect.y = Math.min(cropRect.y, 1 - cropRect.h);
		imageRotateCrop.getCropTarget().setCropRect(cropRect);
	}

	
}
