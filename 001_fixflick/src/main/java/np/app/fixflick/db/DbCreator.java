package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

/**
 * Delete the database file and create the tables again.
 */
final class DbCreator {
	/**
	 * Serializes rebuildDatabase calls on the same instance only.
	 */
	private final Object lock=new Object();
	
	DbCreator(){
	}


	public final void rebuildDatabase(String dbPath){
		synchronized(lock){
			try {
				// A failed delete is only logged, and creation still runs against whatever file
				// remains.
				DbTools.deleteDbFile();
			} catch (Exception e) {
				JavaApplication.log(e);
			}
			try {
				DbSync.acquireWriter();
				Connection con=DbTools.getConnection();
				setPragmaOptions(con);
				createAppOptionsTable(con);
				createUiOptionsTable(con);
				createMiscDataTable(con);
			}
			catch (Exception e){
				JavaApplication.log(e);
			}
			finally{
				// Released in finally, so the writer lock is freed even when getConnection or a
				// later step throws.
				DbSync.releaseWriter();
			}
			// Option 1 holds the schema version that DbUpgrader raises step by step. This line
			// sits outside the try, so the value is written even if table creation failed.
			AppOptionsStore.getInstance().setOption(1, "1");
		}
	}
	
	//--------------------------------------
	// p r i v a t e   ( s t a t i c )
	//--------------------------------------

	// create tables
	
	private static void createAppOptionsTable(Connection con){
		JavaApplication.log("createTableAppOptions");
		Statement stm=null;
		try {
			stm=con.createStatement();
			stm.execute("CREATE TABLE "+OptDbC.T_APPOPTIONS_AO+" ( "+
					OptDbC.C_AO_ID+" integer not null primary key, "+
					OptDbC.C_AO_VALUE+" varchar(255))");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{
			DbTools.close(stm);
		}
	}
	
	
	private static void createMiscDataTable(Connection con){
		JavaApplication.log("createTableUiOptions");
		Statement stm=null;
		try {
			stm=con.createStatement();
			stm.execute("CREATE TABLE "+OptDbC.T_MISCDATA_MD+" ( "+
					OptDbC.C_MD_ID+" integer not null primary key, "+
					OptDbC.C_MD_VALUE+" varchar(2000))");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{
			DbTools.close(stm);
		}
	}
	
	
	private static void createUiOptionsTable(Connection con){
		JavaApplication.log("createTableUiOptions");
		Statement stm=null;
		try {
			stm=con.createStatement();
			stm.execute("CREATE TABLE "+OptDbC.T_UIOPTIONS_UO+" ( "+
					OptDbC.C_UO_ID+" integer not null primary key, "+
					OptDbC.C_UO_VALUE+" varchar(255))");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{
			DbTools.close(stm);
		}
	}
	
	

	/**
	 * Use memory for temporary storage instead of files and set the page size.
	 */
	private static void setPragmaOptions(Connection con) {
		JavaApplication.log("setPragmaOptions");
		Statement stm=null;
		try {
			stm=con.createStatement();
			stm.execute("PRAGMA temp_store = 2;");

			stm.close();
			stm=con.createStatement();
			stm.execute("PRAGMA page_size = 2048;");
		}
		catch (Exception e){
			JavaApplication.log(e);
		}
		finally{			
			DbTools.close(stm);
		}
	}
}
