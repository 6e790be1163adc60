package org.op.tools.db.options;

import org.op.tools.db.OptDbC;
import org.op.tools.misc.StringTools;

/** Application options (table OptDbC.T_APPOPTIONS_AO). */
public class AppOptionsStore extends OptionsStore{

	private static final AppOptionsStore instance = new AppOptionsStore();

	public static AppOptionsStore getInstance(){
		return instance;
	}

	private AppOptionsStore(){
		super(OptDbC.T_APPOPTIONS_AO, OptDbC.C_AO_ID, OptDbC.C_AO_VALUE);
	}

	/** the stored int, 0 when absent or not a number */
	public int getOptionAsInt(final int id){
		return StringTools.parseInt(getOption(id));
	}

	public void setOption(final int id, final int value){
		setOption(id, Integer.toString(value));
	}

}
