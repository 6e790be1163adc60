package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.opencv.core.Size;

/** A camera (lens) profile with its calibration */
public class Camera {

	/** display name of "no camera"; equals the English label "cunkcam" */
	public static String UNKNOWN = "unknown camera";

	private final String camera;
	private final String mode;
	private final Size calibSize;
	private final double zoom;
	private final String displayName;
	private final String lens;
	private final CalibData calibData;

	/**
	 * @param camera      the camera's name
	 * @param mode        the recording mode (e.g. a resolution/field of view), "" for none
	 * @param calibSize   the image size of the calibration
	 * @param zoom        the zoom factor the calibration was made at
	 * @param displayName the name shown in lists
	 * @param lens        the lens, "" for the built-in one
	 */
	public Camera(String camera, String mode, Size calibSize, double zoom, String displayName, String lens, CalibData calibData) {
		this.camera = camera;
		this.mode = mode;
		this.calibSize = calibSize;
		this.zoom = zoom;
		this.displayName = displayName;
		this.lens = lens;
		this.calibData = calibData;
	}

	public String getCamera() {
		return camera;
	}

	String getMode() {
		return mode;
	}

	public String getDisplayName() {
		return displayName;
	}

	public CalibData getCalibData() {
		return calibData;
	}

	@Override
	public String toString() {
		return displayName + " (" + camera + (mode.isEmpty() ? "" : ", " + mode) + (lens.isEmpty() ? "" : ", " + lens) + ", "
				+ (int) calibSize.width + "x" + (int) calibSize.height + ", zoom " + zoom + ")";
	}
}
