package org.op.video.filter;

import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.video.job.jobparts.JpEffect;
import org.op.video.processor.Image2Process;

/**
 * Applies the EffectsLibrary effect named by the part; none for null, "" or an unknown name.
 */
public class FilterEffect extends ImageFilter {

	private final EffectsLibrary library = new EffectsLibrary();

	@Override
	public void filter(Image2Process img) {
		JpEffect jp = img.getJobParts().jpEffect;
		Effect e = jp.isEnabled() ? library.getEffect(jp.getEffectName()) : null;
		if (e != null) {
			img.setMat(e.apply(img.getMat()));
		}
	}
}
