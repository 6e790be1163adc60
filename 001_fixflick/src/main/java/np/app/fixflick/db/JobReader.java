/*
 * Loads saved settings for a job by its file name and size. The XML is appended to the job's
 * snapshots, then parsed into the job, and the serialized analysis map from the second column is
 * restored. Returns true only when a row was found and the parsing did not throw.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

public class JobReader extends JobDb {

	protected void readAnalysisData(Job job, ResultSet rs) {
		try {
			byte bytes[] = rs.getBytes(2);
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object>) SerializerTools.getObject(bytes);
			// A null map leaves the analysis data untouched; a failed deserialisation is logged,
			// and the settings still count as loaded.
			if (data != null) {
				job.getAnalysisData().setPersistedData(data);
			}
		} catch (Exception e) {
			JavaApplication.log("could not load binary data:");
			JavaApplication.log(e);
		}
	}

	public boolean readSettings(Job job) {
		Connection con = DbTools.getConnection();
		try {
			if (DbTools.semaAcquire()) {
				PreparedStatement statement = con.prepareStatement("SELECT " + DbC.C_S_XML + ", " + DbC.C_S_DATA + " FROM " + DbC.T_SETTINGS_S + " WHERE "
						+ DbC.C_S_FILENAME + " = ? AND " + DbC.C_S_FILESIZE + " = ?;");
				ResultSet rs = null;
				try {
					statement.setString(1, getFileName(job));
					statement.setLong(2, getFileSize(job));
					rs = statement.executeQuery();

					if (rs.next()) {
						String xml = rs.getString(1);
						// Recording the loaded XML gives JobPersistor a base to compare the next
						// saved snapshot with.
						job.getSavedSettingsXml().add(xml);
						JobXml jobXml = new JobXml();
						jobXml.parseSettings(job, xml);
						readAnalysisData(job, rs);
						return true;
					}

				} catch (Exception e) {
					JavaApplication.log(e);
				} finally {
					DbTools.close(rs);
					DbTools.close(statement);
				}
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.semaRelease();
		}
		return false;
	}

}
