/*
 * Reads a file's facts with ffprobe and keeps them. probe checks that the file exists, runs
 * ffprobe with flat output, and parses the "streams." and "format." lines into a key/value map. It
 * then picks the first real video stream and the first audio stream. The private constructor takes
 * that map and derives the upright size, frame rate, frame count, duration, interlacing and the
 * tooltip text.
 */
package org.op.video.processor.ffmpeg.meta;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.op.tools.misc.StringTools;
import org.op.tools.threading.ProcessTools;
import org.op.video.meta.FileTypes;

/**
 * What ffprobe tells about a video or image file.
 */
public class VideoInfo {

	//---------- CLASS ----------------------------------------------------------------------------

	/**
	 * Probes a file with ffprobe.
	 *
	 * @throws Exception when the file can't be read as a video or an image
	 */
	public static VideoInfo probe(String path) throws Exception {
		if (!new File(path).isFile())
			throw new FileNotFoundException(path);
		// stderr is merged into stdout, so the exception thrown on a non-zero exit carries
		// ffprobe's own messages; the output is read in full before waitFor.
		final Process p = ProcessTools.start(new ProcessBuilder("ffprobe", "-v", "error", "-show_streams",
				"-show_format", "-of", "flat", path).redirectErrorStream(true));
		p.getOutputStream().close();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new Exception(path + ": " + out.trim());
		final Map<String, String> m = new HashMap<>();
		// Flat output lines look like streams.stream.0.codec_name="h264"; the key is the text
		// before the first '=' and surrounding quotes are stripped, giving key
		// "streams.stream.0.codec_name" and value h264.
		for (String line : out.split("\\R")) {
			final int i = line.indexOf('=');
			if (i > 0 && (line.startsWith("streams.") || line.startsWith("format."))) {
				String v = line.substring(i + 1);
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				m.put(line.substring(0, i), v);
			}
		}
		String vs = null, as = null;
		// Streams are walked by index 0, 1, 2 …, and the walk stops at the first index with no
		// ".index" key.
		for (int i = 0; m.containsKey("streams.stream." + i + ".index"); i++) {
			final String s = "streams.stream." + i + ".";
			// A video stream with disposition attached_pic=1 is a still picture attached to the
			// file, so it is skipped.
			if (vs == null && "video".equals(m.get(s + "codec_type")) && !"1".equals(m.get(s + "disposition.attached_pic")))
				vs = s;
			if (as == null && "audio".equals(m.get(s + "codec_type")))
				as = s;
		}
		final String format = m.getOrDefault("format.format_name", "");
		// Fails when there is no usable video stream, when the format is "tty", or when the video
		// codec is "ansi".
		if (vs == null || format.equals("tty") || "ansi".equals(m.get(vs + "codec_name")))
			throw new Exception(path + ": no video or image");
		return new VideoInfo(path, m, vs, as);
	}

	/**
	 * A missing or unparseable value gives 0, so absent fields fall through to the defaults below.
	 */
	private static double num(String v) {
		try {
			return v == null ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Rates come as fractions, e.g. "30000/1001" → 29.97; a zero denominator such as "0/0" gives
	 * 0, and a value without '/' is parsed as a plain number.
	 */
	private static double rate(String v) {
		if (v == null || !v.contains("/"))
			return num(v);
		final double d = num(v.substring(v.indexOf('/') + 1));
		return d == 0 ? 0 : num(v.substring(0, v.indexOf('/'))) / d;
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	private final VideoStreamInfo video;
	private final boolean audio;
	private final boolean image;
	private final long durationMs;
	private final String metaText;


	private VideoInfo(String path, Map<String, String> m, String vs, String as) {
		final String format = m.getOrDefault("format.format_name", "");
		// Without a dot, lastIndexOf gives -1, so the whole path, lowercased, is taken as the
		// extension.
		final String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		boolean img = format.equals("image2") || format.endsWith("_pipe");
		for (String e : FileTypes.EXT_IMAGE)
			img |= e.equals(ext);
		image = img;
		audio = as != null;

		int w = (int) num(m.get(vs + "width")), h = (int) num(m.get(vs + "height"));
		String make = "";
		boolean upright = false;
		for (Map.Entry<String, String> e : m.entrySet()) {
			final String k = e.getKey().toLowerCase(Locale.ROOT);
			// ffmpeg turns the frames upright when decoding
			upright |= k.startsWith(vs) && (k.endsWith(".rotation") || k.endsWith("tags.rotate"))
					&& Math.abs(num(e.getValue())) % 180 == 90;
			// Make and model values from any tag are collected, each distinct value once,
			// separated by spaces.
			if (k.contains("tags.") && (k.endsWith("make") || k.endsWith("model")) && !make.contains(e.getValue()))
				make += " " + e.getValue();
		}
		if (upright) {
			final int t = w;
			w = h;
			h = t;
		}
		// Frame rate falls back from avg_frame_rate to r_frame_rate to 25 whenever the value is 0
		// or below, or above 1000.
		double fps = rate(m.get(vs + "avg_frame_rate"));
		if (fps <= 0 || fps > 1000)
			fps = rate(m.get(vs + "r_frame_rate"));
		if (fps <= 0 || fps > 1000)
			fps = 25;
		double dur = num(m.get("format.duration"));
		if (dur <= 0)
			dur = num(m.get(vs + "duration"));
		// Without nb_frames the count is estimated, e.g. 10 s at 29.97 fps → 300; images and
		// counts still at 0 become 1.
		int frames = (int) num(m.get(vs + "nb_frames"));
		if (frames <= 0)
			frames = (int) Math.round(dur * fps);
		if (image || frames <= 0)
			frames = 1;
		// Images get 0; otherwise the probed seconds are used, else frames / fps, e.g. 1 frame at
		// 25 fps → 40 ms.
		durationMs = image ? 0 : dur > 0 ? Math.round(dur * 1000) : Math.round(frames * 1000 / fps);
		// Field orders tt, bb, tb and bt count as interlaced; "progressive", "unknown" or no value
		// do not.
		final String fo = m.getOrDefault(vs + "field_order", "");
		video = new VideoStreamInfo(w, h, fps, frames, fo.equals("tt") || fo.equals("bb") || fo.equals("tb") || fo.equals("bt"));

		final StringBuilder sb = new StringBuilder();
		sb.append(new File(path).getName()).append('\n');
		sb.append(m.getOrDefault("format.format_long_name", format));
		// The size is given in MB, the byte count divided by 1048576.
		if (num(m.get("format.size")) > 0)
			sb.append(", ").append(StringTools.toString(num(m.get("format.size")) / 1048576, 1)).append(" MB");
		sb.append('\n').append(m.get(vs + "codec_name")).append(", ").append(w).append(" x ").append(h);
		if (!image) {
			sb.append(", ").append(StringTools.toString(fps, 2)).append(" fps");
			if (video.isInterlaced())
				sb.append(", interlaced");
			sb.append('\n').append(StringTools.getMsToTimeString(durationMs)).append(", ").append(frames).append(" frames");
		}
		if (audio)
			sb.append('\n').append(m.get(as + "codec_name")).append(", ").append(m.get(as + "sample_rate")).append(" Hz, ")
					.append(m.getOrDefault(as + "channels", "?")).append(" ch");
		if (!make.isEmpty())
			sb.append('\n').append(make.trim());
		metaText = sb.toString();
	}

	public VideoStreamInfo getVideo() {
		return video;
	}

	public boolean hasAudio() {
		return audio;
	}

	public boolean isImage() {
		return image;
	}

	public long getDurationMs() {
		return durationMs;
	}

	/**
	 * @return a description for the tooltip: container, codec, size, fps, duration, audio, make/model
	 */
	public String getMetaText() {
		return metaText;
	}

}
