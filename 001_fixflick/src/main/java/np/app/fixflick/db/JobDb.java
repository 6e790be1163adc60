/*
 * Derives the key a job's settings row is matched on: the lower-cased file name and the file's
 * byte length, 0 if the file is missing.
 */
package np.app.fixflick.db;

import java.io.File;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;

public abstract class JobDb {

	protected String getFileName(Job job) {
		String fileName = FileTools.getFileName(job.getFileName());
		return fileName.toLowerCase();
	}

	protected long getFileSize(Job job) {
		File file = new File(job.getFileName());
		long fileSize = file.length();
		return fileSize;
	}

}
