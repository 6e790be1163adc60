package org.op.video.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cut sections of a job (at least one for a real job, spanning the clip by default).
 */
public class CutSections {

	private final Job job;
	private final List<CutSection> list = new CopyOnWriteArrayList<>();

	CutSections(Job job) {
		this.job = job;
	}

	public int size() {
		return list.size();
	}

	public CutSection get(int index) {
		return list.get(index);
	}

	/**
	 * @return the sections (read only)
	 */
	public List<CutSection> getList() {
		return Collections.unmodifiableList(list);
	}

	public void clear() {
		if (!list.isEmpty()) {
			list.clear();
			job.changed(false);
		}
	}

	public void add(CutSection section) {
		list.add(section);
		job.changed(false);
	}

	public void remove(CutSection section) {
		if (list.remove(section)) {
			job.changed(false);
		}
	}

	/**
	 * @return the first section containing the frame (start inclusive, end exclusive), or null
	 */
	public CutSection getSectionForFrame(int frameIndex) {
		for (CutSection cs : list) {
			if (frameIndex >= cs.getStartFrame() && frameIndex < cs.getEndFrame()) {
				return cs;
			}
		}
		return null;
	}

	/**
	 * @return one joblet per enabled section, to render the sections individually
	 */
	public List<Job> getCutSectionJobs() {
		List<Job> jobs = new ArrayList<>();
		for (CutSection cs : list) {
			if (cs.isEnabled()) {
				jobs.add(job.createJoblet(cs));
			}
		}
		return jobs;
	}

}
