/*
 * Brings a database up to DbC.DB_VERSION by running, in order, the table step for each version
 * above the stored one, and saving that version in option 1 after each step. Steps only log their
 * errors, so the stored version advances even when a step fails.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;

/**
 * Upgrades the database step by step up to the current version.
 */
final class DbUpgrader {
	DbUpgrader(){
	}

	
	public final void upgrade(int fromVersion){
		// The increment comes first, so the first step run is fromVersion+1. From 1 with
		// DB_VERSION 3: version 2 creates the calibrations table and stores "2", then version 3
		// creates the settings table and stores "3". A fromVersion at or above DB_VERSION runs
		// nothing.
		for (int version=fromVersion;version<DbC.DB_VERSION;){
			version++;
			switch (version) {
		        case 2:
		        	createCalibsTable();
			        break;
		        case 3:
		        	createSettingsTable();
			        break;
			}
			// store the version reached so far
			AppOptionsStore.getInstance().setOption(1, Integer.toString(version));
		}
	}
	
	
	/**
	 * Create calibrations table.
	 */
	private static void createCalibsTable(){
		JavaApplication.getApp().getLogger().log("updateFromV1ToV2 - T_CALIBS_C");
		Connection con=DbTools.getConnection();
		Statement stm=null;
		try {
			stm=con.createStatement();
			// ON CONFLICT REPLACE means inserting an existing name deletes the old row instead of
			// failing.
			stm.execute("CREATE TABLE "+DbC.T_CALIBS_C+" ( "+
					DbC.C_C_ID+" integer not null primary key autoincrement, "+
					DbC.C_C_NAME+" varchar(255) not null, "+
					DbC.C_C_XML+" varchar(2000) not null, "+
					"UNIQUE ("+DbC.C_C_NAME+") ON CONFLICT REPLACE)");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{
			DbTools.close(stm);
		}
	}
	
	/**
	 * Create settings table.
	 */
	private static void createSettingsTable(){
		JavaApplication.getApp().getLogger().log("updateFromV2ToV3 - T_SETTINGS_S");
		Connection con=DbTools.getConnection();
		Statement stm=null;
		try {
			stm=con.createStatement();
			// Uniqueness covers the filename and file size pair, so the same name with a different
			// size gets its own row.
			stm.execute("CREATE TABLE "+DbC.T_SETTINGS_S+" ( "+
					DbC.C_S_ID+" integer not null primary key autoincrement, "+
					DbC.C_S_FILENAME+" text not null, "+
					DbC.C_S_FILESIZE+" integer not null, "+
					DbC.C_S_XML+" text not null, "+
					DbC.C_S_DATA+" blob not null, "+
					"UNIQUE ("+DbC.C_S_FILENAME+","+DbC.C_S_FILESIZE+") ON CONFLICT REPLACE)");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{
			DbTools.close(stm);
		}
	}
}
