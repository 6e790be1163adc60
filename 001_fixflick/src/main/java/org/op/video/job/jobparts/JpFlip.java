package org.op.video.job.jobparts;

/**
 * Flipping (vertical or horizontal): only the enabled state.
 */
public class JpFlip extends JobPart {

	JpFlip(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
	}

}
