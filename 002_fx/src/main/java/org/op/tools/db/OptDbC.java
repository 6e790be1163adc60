/*
 * Table and column names for three key/value tables, each with an id and a value column;
 * AppOptionsStore and MiscDataStore pass theirs to OptionsStore.
 */
package org.op.tools.db;

/** Tables and columns of the option stores. */
public class OptDbC{

	public static final String T_APPOPTIONS_AO = "FF_APPOPTIONS";
	public static final String C_AO_ID = "AO_ID";
	public static final String C_AO_VALUE = "AO_VALUE";

	public static final String T_UIOPTIONS_UO = "FF_UIOPTIONS";
	public static final String C_UO_ID = "UO_ID";
	public static final String C_UO_VALUE = "UO_VALUE";

	public static final String T_MISCDATA_MD = "FF_MISCDATA";
	public static final String C_MD_ID = "MD_ID";
	public static final String C_MD_VALUE = "MD_VALUE";

}
