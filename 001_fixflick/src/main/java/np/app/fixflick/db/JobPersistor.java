/*
 * Job settings saves are queued and then written by one background thread once a request is at
 * least 50 ms old; a newer request for the same job replaces the queued one. After each write not
 * caused by undo or redo, the job's last two XML snapshots are compared, and an undo entry is
 * pushed when they differ. The recent-files list is kept separately in option 12300. waitForFinish
 * gives queued saves about 200 ms, drops the rest and stops the thread.
 */
package np.app.fixflick.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ObservableList;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.model.JobUndoRedo;

import org.op.tools.app.IApplicationClosePreventor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;

/**
 * persist job settings to db and 'recent opened files' in options.
 */
public class JobPersistor implements IApplicationClosePreventor, IJobPersistor {

	/**
	 * Equality is by job alone, so removing a new PendingSave removes any queued save of that job.
	 */
	final class PendingSave {

		public final Job job;
		public final long timestamp;
		public final boolean undoingOrRedoing;

		public PendingSave(Job job, boolean undoingOrRedoing) {
			super();
			this.job = job;
			this.timestamp = System.currentTimeMillis();
			this.undoingOrRedoing = undoingOrRedoing;
		}

		@Override
		public final boolean equals(Object obj) {
			return this.job.equals(((PendingSave) obj).job);
		}

		@Override
		public final int hashCode() {
			return job.hashCode();
		}

	}

	/**
	 * Created when the class loads, which starts the writer thread.
	 */
	private static JobPersistor instance = new JobPersistor();

	public static JobPersistor getInstance() {
		return instance;
	}

	private final CopyOnWriteArrayList<PendingSave> pendingSaves = new CopyOnWriteArrayList<PendingSave>();

	private Object lock = new Object();
	private volatile boolean running = true;
	private boolean loadingFiles = false;// true while loading the files list; the list is not saved then

	private JobPersistor() {
		NpThreadPool.getInstance().getExecutor(this.getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				while (running) {
					synchronized (lock) {
						long curTime = System.currentTimeMillis();
						for (PendingSave pending : pendingSaves) {

							long cacheTimeout = 50;
							// Each new request restarts the wait for its job, so rapid edits
							// collapse into one write.
							if (curTime - pending.timestamp >= cacheTimeout) {
								// before writing: a save requested while writing stays pending (a replaced entry is stale)
								if (!pendingSaves.removeIf(p -> p == pending)) continue;
								new JobWriter().writeSettings(pending.job);

								if (!pending.undoingOrRedoing) {
									Job job = pending.job;
									String undoStr = null;
									String redoStr = null;
									int size = job.getSavedSettingsXml().size();
									if (size > 1) {
										undoStr = job.getSavedSettingsXml().get(size - 2);
									}
									if (size > 0) {
										redoStr = job.getSavedSettingsXml().get(size - 1);
									}
									// String.valueOf turns a missing undo snapshot into "null", so
									// a first snapshot still differs and pushes an entry whose
									// undo side is null.
									if (!redoStr.equals(String.valueOf(undoStr))) {
										JobUndoRedo undoRedo = new JobUndoRedo(job, undoStr, redoStr);
										JavaApplication.getApp().getUndoRedo().push(undoRedo);

									}
								}
							}
						}
					}
					ThreadTools.sleep(50);
				}
			}
		});
	}

	public List<File> loadFilesList() {
		List<File> ret = new ArrayList<File>();
		try {
			loadingFiles = true;
			String[] files = MiscDataStore.getInstance().getOptionAsArray(12300);
			if (files != null) {
				for (String filename : files) {
					File file = new File(filename);
					// Files that no longer exist are left out of the returned list.
					if (file.exists()) {
						ret.add(file);
					}
				}
			}
		} finally {
			loadingFiles = false;
		}
		return ret;
	}

	public boolean loadSettings(Job job) {
		JobReader reader = new JobReader();
		return reader.readSettings(job);
	}

	public void saveFilesList(ObservableList<JobModel> jobs) {
		if (!loadingFiles) {
			String[] files = new String[jobs.size()];
			for (int idx = 0; idx < files.length; idx++) {
				files[idx] = jobs.get(idx).getJob().getFileName();
			}
			MiscDataStore.getInstance().setOption(12300, files);
		}
	}

	public void saveSettings(Job job, boolean isUndoingOrRedoing) {
		PendingSave pendingSave = new PendingSave(job, isUndoingOrRedoing);
		pendingSaves.remove(pendingSave); // replace a pending save of the same job

		pendingSaves.add(pendingSave);
	}

	public void waitForFinish() {
		if (running) {
			// At most two 100 ms sleeps: idx 0 and 100 run, and 200 ends the loop.
			for (int idx = 0; pendingSaves.size() > 0 && idx < 200; idx += 100) {
				ThreadTools.sleep(100);
			}
			if (pendingSaves.size() > 0) {
				pendingSaves.clear();
			}
			synchronized (lock) { // waits for a write in progress
				running = false;
			}
		}
	}

}
