/*
 * Pairs the root object loaded from FXML with its controller, as FxTools.load returns them.
 */
package org.op.tools.fx;

public class FxRootControl<T>{

	public final Object root;
	public final T controller;


	public FxRootControl(final Object root, final T controller){
		this.root = root;
		this.controller = controller;
	}
}
