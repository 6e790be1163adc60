/*
 * Builds Camera objects from calibration XML through CameraLibrary.parseCalibrationNode, then
 * checks lookups in the instance returned by getInstance. Those lookups cover sorted display
 * names, lookup by display name and by name plus second string, and null for the unknown entry and
 * for names that don't match. setCamsUser replaces the user cameras on that instance, which later
 * code using getInstance also sees.
 */
package org.op.opencv.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.calibration.CalibData;
import org.opencv.core.Size;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CameraLibraryTest {

	static {
		CvLib.loadLibrary();
	}

	/**
	 * Parses the XML, takes the first calibration element and lets the library fill the map; w and
	 * h from the map become the camera size, and the same map feeds CalibData.
	 */
	private static Camera cam(String name, String xml) throws Exception {
		Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement().getElementsByTagName("calibration").item(0);
		HashMap<String, Double> map = new HashMap<>();
		CameraLibrary.getInstance().parseCalibrationNode(n, map);
		return new Camera(name, "", new Size(map.get("w"), map.get("h")), 1, name, "", new CalibData(map));
	}

	@Test
	public void parsesUserCamerasAndFindsThemByName() throws Exception {
		Camera b = cam("b cam", "<root><calibration id=\"b cam\"><w>1920</w><h>1080</h><fx>1000.5</fx><fy>1001.0</fy>"
				+ "<cx>960.0</cx><cy>540.0</cy><k1>-0.25</k1><k2>0.07</k2><p1>0.0</p1><p2>0.0</p2><k3>-0.01</k3></calibration></root>");
		Camera a = cam("A cam", "<root><calibration id=\"A cam\"><w>640</w><h>480</h><fx>1</fx><fy>1</fy><cx>1</cx><cy>1</cy>"
				+ "<k1>0</k1><k2>0</k2><p1>0</p1><p2>0</p2><k3>0</k3></calibration></root>");
		// fx lands at (0, 0) of the camera matrix and k3 in row 4 of the coefficient column.
		assertEquals(1000.5, b.getCalibData().camera.get(0, 0)[0], 0);
		assertEquals(-0.01, b.getCalibData().distortionCoeffs.get(4, 0)[0], 0);

		CameraLibrary lib = CameraLibrary.getInstance();
		// Given in reverse order, the names must come back sorted.
		lib.setCamsUser(Arrays.asList(b, a));
		List<String> names = lib.getCameraDisplayNamesSorted();
		assertEquals(Arrays.asList("A cam", "b cam"), names);
		// Changing the returned list must not reach the library: the next call still gives two
		// names.
		names.add(0, Camera.UNKNOWN); // the list is the caller's
		assertEquals(2, lib.getCameraDisplayNamesSorted().size());
		assertSame(b, lib.getCameraByDisplayName("b cam"));
		// getCamera matches on the name and a second string: an empty second string finds A, "4k"
		// finds nothing.
		assertSame(a, lib.getCamera("A cam", ""));
		assertNull(lib.getCameraByDisplayName(Camera.UNKNOWN));
		assertNull(lib.getCameraByDisplayName("other"));
		assertNull(lib.getCamera("A cam", "4k"));
	}
}
