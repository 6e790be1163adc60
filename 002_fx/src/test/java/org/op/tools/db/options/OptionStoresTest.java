/*
 * Runs the three option stores against a database file in a temporary folder. The tables are
 * created by hand once per class. The tests then check that unset ids read as null, false or 0,
 * and that booleans, ints, strings and string arrays read back as written and can be overwritten.
 */
package org.op.tools.db.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;

public class OptionStoresTest{

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createTables() throws Exception{
		// The sub folder is not created here, so the database file's parent folder does not exist
		// before the first connection.
		DbTools.setDbFilePath(new File(tmp.getRoot(), "sub/test.db3").getPath());
		try (Statement stm = DbTools.getConnection().createStatement()){
			// Each table holds one value column keyed by an integer id. Misc data gets a wider
			// column because it stores whole arrays.
			stm.execute("CREATE TABLE "+OptDbC.T_APPOPTIONS_AO+" ( "+OptDbC.C_AO_ID+" integer not null primary key, "+OptDbC.C_AO_VALUE+" varchar(255))");
			stm.execute("CREATE TABLE "+OptDbC.T_UIOPTIONS_UO+" ( "+OptDbC.C_UO_ID+" integer not null primary key, "+OptDbC.C_UO_VALUE+" varchar(255))");
			stm.execute("CREATE TABLE "+OptDbC.T_MISCDATA_MD+" ( "+OptDbC.C_MD_ID+" integer not null primary key, "+OptDbC.C_MD_VALUE+" varchar(2000))");
		}
	}

	@AfterClass
	public static void deleteDb() throws Exception{
		// Removes the database through DbTools once all tests ran, before the TemporaryFolder rule
		// deletes the folder.
		DbTools.deleteDbFile();
	}

	@Test
	public void absentValuesReadAsNullFalseZero(){
		// Id 901 is never written by any test, so each getter shows its value for a missing row.
		assertNull(AppOptionsStore.getInstance().getOption(901));
		assertFalse(AppOptionsStore.getInstance().getOptionBool(901));
		assertEquals(0, AppOptionsStore.getInstance().getOptionAsInt(901));
		assertNull(UiOptionsStore.getInstance().getOption(UiOptionsStore.getId("none", "text")));
		assertNull(MiscDataStore.getInstance().getOptionAsArray(901));
	}

	@Test
	public void valuesRoundTripAndOverwrite(){
		final AppOptionsStore ao = AppOptionsStore.getInstance();
		ao.setOption(1, true);
		assertTrue(ao.getOptionBool(1));
		ao.setOption(1, false);
		assertFalse(ao.getOptionBool(1));
		ao.setOption(2, 570);
		assertEquals(570, ao.getOptionAsInt(2));
		// Overwriting the int with non-numeric text makes getOptionAsInt fall back to 0, while
		// getOption still returns the raw text.
		ao.setOption(2, "not a number");
		assertEquals(0, ao.getOptionAsInt(2));
		assertEquals("not a number", ao.getOption(2));

		final int id = UiOptionsStore.getId("jobspane.txtOutputFolder", "text");
		UiOptionsStore.getInstance().setOption(id, "/out");
		assertEquals("/out", UiOptionsStore.getInstance().getOption(id));
		// The UI and app stores use separate tables, so the same id set in one is absent from the
		// other.
		assertNull(ao.getOption(id));

		// A space and backslashes in the paths must survive being stored as one array value.
		final String[] files = {"/a b/c.mp4", "C:\\x\\y.jpg"};
		MiscDataStore.getInstance().setOption(12300, files);
		assertArrayEquals(files, MiscDataStore.getInstance().getOptionAsArray(12300));
		// An empty array reads back with length 0, not as null like a missing row.
		MiscDataStore.getInstance().setOption(12300, new String[0]);
		assertEquals(0, MiscDataStore.getInstance().getOptionAsArray(12300).length);
	}

}
