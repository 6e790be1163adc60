package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

/** Values of UI controls (table OptDbC.T_UIOPTIONS_UO), keyed by getId(control, property). */
public class UiOptionsStore extends OptionsStore{

	private static final UiOptionsStore instance = new UiOptionsStore();

	public static UiOptionsStore getInstance(){
		return instance;
	}

	/** a stable key for a control's property */
	public static int getId(final String controlId, final String property){
		return (controlId+"."+property).hashCode();
	}

	private UiOptionsStore(){
		super(OptDbC.T_UIOPTIONS_UO, OptDbC.C_UO_ID, OptDbC.C_UO_VALUE);
	}

}
