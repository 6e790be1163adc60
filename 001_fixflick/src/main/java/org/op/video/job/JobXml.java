/*
 * Serialises a job's settings to an XML string and applies such a string back to a job.
 * getSettings builds a job root with the interlaced attribute, an output element, the job's parts
 * and one section element per cut section, each with its own parts. parseSettings walks the same
 * layout with child, children and the str, num and bool readers, which return the current value
 * when an attribute is absent, so a partial XML changes only what it names. readParts mirrors
 * writeParts.
 */
package org.op.video.job;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes all settings of a job to XML and reads them back (the file itself is not needed).
 */
public class JobXml {

	/**
	 * @return the settings of the job (parts, output, interlacing, cut sections) as XML
	 */
	public String getSettings(Job job) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("job");
			doc.appendChild(root);
			root.setAttribute("interlaced", String.valueOf(job.isInterlaced()));
			OutputSettings os = job.getOutputSettings();
			// Attributes go as name, value pairs, so names must stay at even positions;
			// parseSettings looks them up by the same names.
			add(root, "output", "format", os.getFormat(), "quality", os.getQuality(), "width", os.getOutWidth(), "height", os.getOutHeight(),
					"removeaudio", os.isRemoveAudio(), "changespeed", os.isChangeSpeed(), "speed", os.getOutSpeed(), "individually",
					os.isExportSectionsIndividually());
			writeParts(root, job.getJobParts());
			Element sections = add(root, "sections");
			for (CutSection cs : job.getCutSections().getList()) {
				// Each section writes its full parts list even when override is false, so its own
				// values survive a round trip.
				Element s = add(sections, "section", "start", cs.getStartFrame(), "end", cs.getEndFrame(), "enabled", cs.isEnabled(), "override",
						cs.isOverrideJobParts());
				writeParts(s, cs.getJobParts());
			}
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			// Parser and transformer configuration errors are checked exceptions; wrapping them
			// means callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private static void writeParts(Element parent, JobParts jp) {
		Element p = add(parent, "parts");
		Camera cam = jp.jpFisheye.getCamera();
		// The camera is stored by its camera name, not its display name, and an absent camera is
		// written as an empty string.
		add(p, "fisheye", "enabled", jp.jpFisheye.isEnabled(), "camera", cam != null ? cam.getCamera() : "", "strength", jp.jpFisheye.getStrength());
		add(p, "sharpen", "enabled", jp.jpSharpen.isEnabled(), "strength", jp.jpSharpen.getStrength());
		add(p, "noise", "enabled", jp.jpNoise.isEnabled(), "strength", jp.jpNoise.getStrength(), "device", jp.jpNoise.getDenoiseDevice());
		add(p, "shake", "enabled", jp.jpShake.isEnabled(), "sensitivity", jp.jpShake.getSensitivity(), "smooth", jp.jpShake.getSmoothNrFrames(),
				"adaptivecrop", jp.jpShake.isAdaptiveCrop());
		add(p, "color", "enabled", jp.jpColor.isEnabled(), "low", jp.jpColor.getLevelsLow(), "mid", jp.jpColor.getLevelsMid(), "high",
				jp.jpColor.getLevelsHigh(), "exposure", jp.jpColor.getExposure(), "saturation", jp.jpColor.getSaturation(), "temp",
				jp.jpColor.getTemp(), "tint", jp.jpColor.getTint(), "autolevels", jp.jpColor.isAutoLevelsRequested());
		add(p, "flipv", "enabled", jp.jpFlipV.isEnabled());
		add(p, "fliph", "enabled", jp.jpFlipH.isEnabled());
		Rectangle4d r = jp.jpRotate.getCropRect();
		add(p, "rotate", "enabled", jp.jpRotate.isEnabled(), "angle", jp.jpRotate.getAngle(), "x", r.x, "y", r.y, "w", r.w, "h", r.h);
		add(p, "effect", "enabled", jp.jpEffect.isEnabled(), "name", jp.jpEffect.getEffectName());
		add(p, "flicker", "enabled", jp.jpFlicker.isEnabled(), "threshold", jp.jpFlicker.getThreshold(), "window", jp.jpFlicker.getWindow());
	}

	/**
	 * Adds an element with attributes given as name, value pairs.
	 */
	private static Element add(Element parent, String name, Object... attributes) {
		Element e = parent.getOwnerDocument().createElement(name);
		for (int i = 0; i < attributes.length; i += 2) {
			// An odd count of attributes makes attributes[i + 1] run past the end and throw; each
			// value becomes text through String.valueOf, so numbers and booleans can be read back
			// by num and bool.
			e.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * Applies settings written by {@link #getSettings(Job)} to the job (without saving them);
	 * values missing in the XML stay as they are.
	 */
	public void parseSettings(Job job, String xml) {
		boolean wasLoading = job.loading;
		// The flag is raised for the whole parse and restored in finally to its earlier value,
		// even on failure, so a caller that had already set it keeps it set.
		job.loading = true;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
			job.setInterlaced(bool(root, "interlaced", job.isInterlaced()));
			OutputSettings os = job.getOutputSettings();
			Element out = child(root, "output");
			if (out != null) {
				os.setFormat(str(out, "format", os.getFormat()));
				os.setQuality((int) num(out, "quality", os.getQuality()));
				os.setOutSize(new Size(num(out, "width", os.getOutWidth()), num(out, "height", os.getOutHeight())));
				os.setRemoveAudio(bool(out, "removeaudio", os.isRemoveAudio()));
				os.setChangeSpeed(bool(out, "changespeed", os.isChangeSpeed()));
				os.setOutSpeed(num(out, "speed", os.getOutSpeed()));
				os.setCutSectionsExportIndividually(bool(out, "individually", os.isExportSectionsIndividually()));
			}
			readParts(root, job.getJobParts());
			Element sections = child(root, "sections");
			if (sections != null) {
				// Existing sections are replaced only when the XML has a sections element; without
				// one the job keeps its current sections.
				job.getCutSections().clear();
				for (Element s : children(sections, "section")) {
					// A new section spans the whole clip, so a missing start or end falls back to
					// 0 or the job's frame count.
					CutSection cs = new CutSection(job);
					cs.setStartFrame((int) num(s, "start", cs.getStartFrame()));
					cs.setEndFrame((int) num(s, "end", cs.getEndFrame()));
					cs.setEnabled(bool(s, "enabled", cs.isEnabled()));
					cs.setOverrideJobParts(bool(s, "override", cs.isOverrideJobParts()));
					readParts(s, cs.getJobParts());
					job.getCutSections().add(cs);
				}
				// An empty sections element would leave the job with no section, so one spanning
				// the clip is added.
				if (job.getCutSections().size() == 0) {
					job.getCutSections().add(new CutSection(job));
				}
			}
		} catch (Exception e) {
			// Any parse or number-format error lands here; settings applied before the failing one
			// stay on the job.
			JavaApplication.log(e);
		} finally {
			job.loading = wasLoading;
		}
	}

	private static void readParts(Element parent, JobParts jp) {
		Element p = child(parent, "parts");
		if (p == null) {
			return;
		}
		Element e = part(p, "fisheye", jp.jpFisheye);
		if (e.hasAttribute("camera")) {
			// An empty name clears the camera; otherwise the lookup needs a profile with this
			// camera name and an empty mode, and yields null if none matches.
			String name = e.getAttribute("camera");
			jp.jpFisheye.setCamera(name.isEmpty() ? null : CameraLibrary.getInstance().getCamera(name, ""));
		}
		jp.jpFisheye.setStrength(num(e, "strength", jp.jpFisheye.getStrength()));
		e = part(p, "sharpen", jp.jpSharpen);
		jp.jpSharpen.setStrength(num(e, "strength", jp.jpSharpen.getStrength()));
		e = part(p, "noise", jp.jpNoise);
		jp.jpNoise.setStrength(num(e, "strength", jp.jpNoise.getStrength()));
		jp.jpNoise.setDenoiseDevice(str(e, "device", jp.jpNoise.getDenoiseDevice()));
		e = part(p, "shake", jp.jpShake);
		jp.jpShake.setSensitivity(num(e, "sensitivity", jp.jpShake.getSensitivity()));
		jp.jpShake.setSmoothNrFrames(num(e, "smooth", jp.jpShake.getSmoothNrFrames()));
		jp.jpShake.setAdaptiveCrop(bool(e, "adaptivecrop", jp.jpShake.isAdaptiveCrop()));
		e = part(p, "color", jp.jpColor);
		// The three levels are set in one call; each falls back on its own to the current value.
		jp.jpColor.setLevels(num(e, "low", jp.jpColor.getLevelsLow()), num(e, "mid", jp.jpColor.getLevelsMid()),
				num(e, "high", jp.jpColor.getLevelsHigh()));
		jp.jpColor.setExposure(num(e, "exposure", jp.jpColor.getExposure()));
		jp.jpColor.setSaturation(num(e, "saturation", jp.jpColor.getSaturation()));
		jp.jpColor.setTemp((int) num(e, "temp", jp.jpColor.getTemp()));
		jp.jpColor.setTint((int) num(e, "tint", jp.jpColor.getTint()));
		jp.jpColor.setAutoLevelsRequested(bool(e, "autolevels", jp.jpColor.isAutoLevelsRequested()));
		part(p, "flipv", jp.jpFlipV);
		part(p, "fliph", jp.jpFlipH);
		e = part(p, "rotate", jp.jpRotate);
		jp.jpRotate.setAngle(num(e, "angle", jp.jpRotate.getAngle()));
		Rectangle4d r = jp.jpRotate.getCropRect();
		// Each crop coordinate falls back separately, so x alone can change while y, w and h keep
		// their current values.
		jp.jpRotate.setCropRect(new Rectangle4d(num(e, "x", r.x), num(e, "y", r.y), num(e, "w", r.w), num(e, "h", r.h)));
		e = part(p, "effect", jp.jpEffect);
		jp.jpEffect.setEffectName(str(e, "name", jp.jpEffect.getEffectName()));
		e = part(p, "flicker", jp.jpFlicker);
		jp.jpFlicker.setThreshold((int) num(e, "threshold", jp.jpFlicker.getThreshold()));
		jp.jpFlicker.setWindow((int) num(e, "window", jp.jpFlicker.getWindow()));
	}

	/**
	 * Reads the enabled state of a part.
	 * @return the part's element (an empty one if missing, so the values stay)
	 */
	private static Element part(Element parts, String name, JobPart part) {
		Element e = child(parts, name);
		if (e == null) {
			// This element is created by the document but never attached, so it has no attributes
			// and every reader returns its default.
			e = parts.getOwnerDocument().createElement(name);
		}
		part.setEnabled(bool(e, "enabled", part.isEnabled()));
		return e;
	}

	private static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are matched, so a parts element inside a section is not found
			// from the root.
			if (n instanceof Element && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		// With duplicate elements the first one wins.
		return list.isEmpty() ? null : list.get(0);
	}

	private static String str(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	private static double num(Element e, String name, double def) {
		// Non-numeric text throws NumberFormatException, which parseSettings logs.
		return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : def;
	}

	private static boolean bool(Element e, String name, boolean def) {
		// Boolean.parseBoolean treats anything but "true", in any letter case, as false, so a
		// misspelt value turns the option off.
		return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name)) : def;
	}

}
