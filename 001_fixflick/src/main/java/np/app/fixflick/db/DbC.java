/*
 * Names of the FF_-prefixed calibration and settings tables and their columns, shared by the SQL
 * in JobReader and JobWriter.
 */
package np.app.fixflick.db;

/**
 * Database constants
 */
public class DbC {

	public static int DB_MAXSIZE_DEFAULT = 200;

	/**
	 * checkVersion upgrades whenever the stored version differs from this.
	 */
	public static int DB_VERSION = 3;

	public static String TABLENAMEPREFIX = "FF_";

	public static String T_CALIBS_C = TABLENAMEPREFIX + "CALIBS";
	public static String C_C_ID = "C_ID";
	public static String C_C_NAME = "C_NAME";
	public static String C_C_XML = "C_XML";

	public static String T_SETTINGS_S = TABLENAMEPREFIX + "SETTINGS";
	public static String C_S_ID = "S_ID";
	public static String C_S_FILENAME = "S_FILENAME";
	public static String C_S_FILESIZE = "S_FILESIZE";
	public static String C_S_XML = "S_XML";
	public static String C_S_DATA = "S_DATA";

}
