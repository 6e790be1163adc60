/*
 * Keeps integer-keyed string options in one database table whose table and column names the
 * subclass passes in. Both SQL statements are built once in the constructor. Each read and write
 * gets a connection from DbTools and closes its own statement and result set in finally. Writes
 * from every store share one static lock, while reads take no lock. Errors are logged and
 * swallowed: a read then returns null and a write is dropped.
 */
package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;

/** Integer-keyed string values in one table of the database; absent values read as null. */
abstract class OptionsStore{

	/** one writer at a time for all stores */
	private static final Object WRITE_LOCK = new Object();

	private final String selectSql;
	private final String replaceSql;

	OptionsStore(final String table, final String idColumn, final String valueColumn){
		selectSql = "SELECT "+valueColumn+" FROM "+table+" WHERE "+idColumn+" = ?";
		// INSERT OR REPLACE overwrites the row when the id hits a unique key, so setting an id
		// twice leaves the latest value.
		replaceSql = "INSERT OR REPLACE INTO "+table+" ("+idColumn+", "+valueColumn+") VALUES (?, ?)";
	}

	/** the stored value or null if absent (or unreadable) */
	public String getOption(final int id){
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			final Connection con = DbTools.getConnection();
			ps = con.prepareStatement(selectSql);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			// Only the first row counts, and no row gives null, the same result as a failed read.
			return rs.next() ? rs.getString(1) : null;
		}catch (Exception ex){
			JavaApplication.log(ex);
			return null;
		}finally{
			DbTools.close(rs);
			DbTools.close(ps);
		}
	}

	public boolean getOptionBool(final int id){
		// Only "true" in any case parses as true, so an absent or unreadable option reads as
		// false.
		return Boolean.parseBoolean(getOption(id));
	}

	public void setOption(final int id, final String value){
		synchronized (WRITE_LOCK){
			PreparedStatement ps = null;
			try{
				final Connection con = DbTools.getConnection();
				ps = con.prepareStatement(replaceSql);
				ps.setInt(1, id);
				ps.setString(2, value);
				ps.executeUpdate();
			}catch (Exception ex){
				JavaApplication.log(ex);
			}finally{
				DbTools.close(ps);
			}
		}
	}

	public void setOption(final int id, final boolean value){
		// Stores "true" or "false", which getOptionBool reads back.
		setOption(id, Boolean.toString(value));
	}

}
