package org.op.opencv.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Node;

/** The camera profiles: the ones the user calibrated (no built-in profiles ship) */
public class CameraLibrary {

	private static final CameraLibrary instance = new CameraLibrary();
	private final List<Camera> camsUser = new CopyOnWriteArrayList<>();

	public static CameraLibrary getInstance() {
		return instance;
	}

	public void setCamsUser(List<Camera> cams) {
		camsUser.clear();
		camsUser.addAll(cams);
	}

	/** A new, modifiable list of the display names, sorted ignoring case */
	public List<String> getCameraDisplayNamesSorted() {
		List<String> names = new ArrayList<>();
		for (Camera c : camsUser) {
			names.add(c.getDisplayName());
		}
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** null for Camera.UNKNOWN or a name no camera has */
	public Camera getCameraByDisplayName(String displayName) {
		for (Camera c : camsUser) {
			if (c.getDisplayName().equals(displayName) && !Camera.UNKNOWN.equals(displayName)) {
				return c;
			}
		}
		return null;
	}

	/** The camera with this name and mode, or null */
	public Camera getCamera(String camera, String mode) {
		for (Camera c : camsUser) {
			if (c.getCamera().equals(camera) && c.getMode().equals(mode)) {
				return c;
			}
		}
		return null;
	}

	/** Puts the numeric child elements of a &lt;calibration&gt; node (w, h, fx, ... k3) into the map */
	public void parseCalibrationNode(Node calibNode, HashMap<String, Double> out) {
		for (Node n = calibNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				out.put(n.getNodeName(), Double.parseDouble(n.getTextContent().trim()));
			}
		}
	}
}
