package org.op.video.processor;

import java.util.HashMap;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

/**
 * One frame flowing through the filter pipeline, with its job, cut section and meta data.
 */
public class Image2Process {

	private final int frameIndex;
	private final Job job;
	private final HashMap<String, Object> meta = new HashMap<>();
	private Mat mat;
	private CutSection cutSection = null;

	/**
	 * @param seq        the sequence number in a processing queue (not kept)
	 * @param frameIndex the index of the frame in the video
	 * @param mat        the image (null marks the end of a stream)
	 * @param job        the job the frame belongs to
	 */
	public Image2Process(int seq, int frameIndex, Mat mat, Job job) {
		this.frameIndex = frameIndex;
		this.mat = mat;
		this.job = job;
	}

	public Mat getMat() {
		return mat;
	}

	public void setMat(Mat mat) {
		this.mat = mat;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * Uses the job's cut section containing the frame (its parts apply when it overrides them).
	 */
	public void setCutSectionFromJob() {
		cutSection = job.getCutSections().getSectionForFrame(frameIndex);
	}

	/**
	 * @param cs the section whose parts apply, null for the job's parts
	 */
	public void setCutSection(CutSection cs) {
		cutSection = cs;
	}

	/**
	 * @return the parts to apply: the section's when it overrides them, else the job's
	 */
	public JobParts getJobParts() {
		CutSection cs = cutSection;
		return cs != null && cs.isOverrideJobParts() ? cs.getJobParts() : job.getJobParts();
	}

	public void setMeta(String key, Object value) {
		meta.put(key, value);
	}

	public HashMap<String, Object> getMeta() {
		return meta;
	}

	public Object getMeta(String key) {
		return meta.get(key);
	}

}
