package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

/** Miscellaneous data (table OptDbC.T_MISCDATA_MD); string arrays are stored one element a line. */
public class MiscDataStore extends OptionsStore{

	private static final String SEPARATOR = "\n";

	private static final MiscDataStore instance = new MiscDataStore();

	public static MiscDataStore getInstance(){
		return instance;
	}

	private MiscDataStore(){
		super(OptDbC.T_MISCDATA_MD, OptDbC.C_MD_ID, OptDbC.C_MD_VALUE);
	}

	/** the stored array or null if absent */
	public String[] getOptionAsArray(final int id){
		final String value = getOption(id);
		if (value==null){
			return null;
		}
		return value.isEmpty() ? new String[0] : value.split(SEPARATOR, -1);
	}

	/** stores the array; its elements must not contain a line break */
	public void setOption(final int id, final String[] values){
		setOption(id, values==null ? null : String.join(SEPARATOR, values));
	}

}
