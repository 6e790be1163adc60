package org.op.opencv.effects;

import org.opencv.core.Mat;

/** A named look applied to a BGR frame */
public abstract class Effect {

	private final String name;

	protected Effect(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Returns the frame with the effect applied as a new BGR Mat; the input is not changed */
	public abstract Mat apply(Mat bgr);
}
