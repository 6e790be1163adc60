package org.op.video.processor.image;

import java.util.List;

import org.op.video.filter.ImageFilter;
import org.op.video.processor.Image2Process;

/**
 * Applies a list of filters to single images, in the caller's thread.
 */
public class ImageFilterer {

	private final List<ImageFilter> filters;


	/**
	 * The list is kept, not copied, so later changes to it apply to later filter() calls.
	 */
	public ImageFilterer(List<ImageFilter> filters) {
		this.filters = filters;
	}

	/**
	 * Filters the image in place: the result is i2p.getMat().
	 */
	public void filter(Image2Process i2p) {
		ImageFilter.applyAll(filters, i2p);
	}

}
