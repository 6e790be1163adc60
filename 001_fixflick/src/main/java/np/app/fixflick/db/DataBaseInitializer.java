/*
 * Makes sure the database file exists and has the expected schema version. An absent or empty file
 * is created and an older version is upgraded. If the version check throws, the file is deleted
 * and both steps run once more.
 */
package np.app.fixflick.db;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;

public class DataBaseInitializer {

	private static void checkVersion() {
		String currentDbVersion = AppOptionsStore.getInstance().getOption(1);
		// Option 1 holds the stored version as text; e.g. stored "2" with DB_VERSION 3 calls
		// upgrade(2). A non-numeric value throws NumberFormatException, which triggers the
		// delete-and-recreate path.
		if (!currentDbVersion.equals(Integer.toString(DbC.DB_VERSION))) {
			new DbUpgrader().upgrade(Integer.parseInt(currentDbVersion));
		}

	}

	/**
	 * Belongs to each instance, so it only serialises creation made through the same initializer.
	 */
	private final Object lock = new Object();

	private void createDatabaseFile() {
		synchronized (lock) {
			String file = JavaApplication.getApp().getDataBasePath();

			boolean createFile = !DbTools.dbFileExists();
			if (!createFile) {
				createFile = (new File(file).length() == 0);
			}

			if (createFile) {

				JavaApplication.log("create db file: " + file);

				File f = new File(file);
				String filePath = f.getAbsolutePath().replace(f.getName(), "");
				try {
					f = new File(filePath);
					if (!f.exists()) {
						f.mkdirs();
					}
				} catch (Exception e) {
				}
				DbCreator creator = new DbCreator();
				creator.rebuildDatabase(file);

				// now, check the file again
				DbTools.dbFileExists();
			}
		}
	}

	public boolean initializeDatabase() {
		try {
			createDatabaseFile();
			try {
				checkVersion();
			} catch (RuntimeException e) {
				// version check failed: delete old file and create new db instead
				JavaApplication.log(e);
				JavaApplication.log("deleting and creating new db file");
				File delFile = new File(JavaApplication.getApp().getDataBasePath());
				// If the deletion fails, the outer catch logs the error and the method returns
				// false.
				if (!delFile.delete()) {
					throw new Exception("Database file is corrupt or cannot be created");
				}
				try {
					createDatabaseFile();
					checkVersion();
				} catch (Exception ex) {
					JavaApplication.log(ex);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return false;
	}
}
