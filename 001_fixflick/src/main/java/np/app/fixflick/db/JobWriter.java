/*
 * Writes a job's settings as one row keyed by file name and size, holding the XML and the
 * serialized analysis data; INSERT OR REPLACE overwrites a conflicting row instead of failing.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

public class JobWriter extends JobDb {

	protected byte[] getBytes(Job job) {
		// Stays empty if serialisation fails, so the row is still written, without analysis data.
		byte[] bytes = new byte[0];
		try {
			HashMap<String, Object> data = job.getAnalysisData().getPersistableData();
			bytes = SerializerTools.getBytes(data);
		} catch (Exception e) {
			JavaApplication.log("could not save binary data:");
			JavaApplication.log(e);
		}
		return bytes;
	}

	public void writeSettings(Job job) {
		Connection con = DbTools.getConnection();
		PreparedStatement ps = null;
		try {
			try {
				if (DbTools.semaAcquire()) {
					JobXml jobXml = new JobXml();
					String xml = jobXml.getSettings(job);
					// The XML is appended to the job's snapshots before the insert runs;
					// JobPersistor compares the last two snapshots for undo.
					job.getSavedSettingsXml().add(xml);
					String sql = "INSERT OR REPLACE INTO " + DbC.T_SETTINGS_S + " ( " + DbC.C_S_FILENAME + ", " + DbC.C_S_FILESIZE + ", " + DbC.C_S_XML + ", " + DbC.C_S_DATA
							+ ") VALUES (?,?,?,?);";
					ps = con.prepareStatement(sql);
					ps.setString(1, getFileName(job));
					ps.setLong(2, getFileSize(job));
					ps.setString(3, xml);
					ps.setBytes(4, getBytes(job));
					ps.execute();
				}
			} catch (Exception e) {
				Logger.getLogger().log(e);
			}
		} finally {
			DbTools.close(ps);
			DbTools.semaRelease();
		}
	}
}
