package org.op.video.job;

/**
 * Thrown when a job can't be created from a file (missing, unreadable, not a video or image).
 */
public class JobCreateException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobCreateException(String message, Throwable cause) {
		super(message, cause);
	}

}
