package org.op.video.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;

/**
 * A filter of the processing chain. Reads its settings from img.getJobParts() and does nothing when its part is
 * disabled. Thread-safe: runs on several frames at once; never changes the Mat it gets, sets a new one.
 */
public abstract class ImageFilter {

	public abstract void filter(Image2Process img);

	/**
	 * @param preview	true: cheaper settings where they cost a lot (denoise)
	 * @return			all filters in processing order: stabilisation follows the lens correction but precedes
	 * 					rotation, crop and flip, as its transforms are measured on the frames as shot
	 */
	public static List<ImageFilter> createFilters(boolean preview) {
		// Fresh instances and a mutable list on every call, in the order the javadoc gives.
		return new ArrayList<>(Arrays.asList(new FilterLens(), new FilterStabilize(), new FilterRotateCrop(), new FilterFlip(),
				new FilterDenoise(preview), new FilterSharpen(), new FilterColor(), new FilterDeflicker(), new FilterEffect()));
	}

	/**
	 * Applies the filters in order; a failing filter is logged and skipped.
	 */
	public static void applyAll(List<ImageFilter> filters, Image2Process img) {
		for (ImageFilter f : filters) {
			// Stops the chain once a filter left no image.
			if (img.getMat() == null || img.getMat().empty()) {
				return;
			}
			try {
				f.filter(img);
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}
	}
}
