/*
 * Looks up labels by id in the bundle FxTools picks at construction, and turns each value into
 * text with String.valueOf.
 */
package org.op.tools.fx;

import java.util.ResourceBundle;

import org.op.tools.app.ILabelProvider;

public class FxBundleLabelProvider implements ILabelProvider {

	private final ResourceBundle bundle;

	public FxBundleLabelProvider(){
		bundle = FxTools.getBundle();
	}

	@Override
	public String getLabel(final String id) {
		return String.valueOf(bundle.getObject(id));
	}

}
