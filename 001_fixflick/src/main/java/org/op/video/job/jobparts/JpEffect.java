/*
 * Keeps the effect's name as a filter setting and reports each real change to the owning job.
 */
package org.op.video.job.jobparts;

/**
 * An effect of the effects library, by name.
 */
public class JpEffect extends JobPart {

	private String effectName = "";

	JpEffect(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setEffectName("");
	}

	public String getEffectName() {
		return effectName;
	}

	public void setEffectName(String name) {
		// Null becomes empty, so effectName is never null and equals cannot throw.
		name = name != null ? name : "";
		if (!effectName.equals(name)) {
			effectName = name;
			changed();
		}
	}

}
