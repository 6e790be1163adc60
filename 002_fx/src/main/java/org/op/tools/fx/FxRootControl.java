package org.op.tools.fx;

public class FxRootControl{

	public final Object root;
	public final Object controller;


	public FxRootControl(final Object root, final Object controller){
		this.root = root;
		this.controller = controller;
	}
}
