package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.video.job.jobparts.JpShake;
import org.opencv.core.Point;

/**
 * Results of a job's video analysis: frame transforms (stabilisation), histogram (auto levels) and exposure
 * differences (deflicker). A null result was not analysed.
 */
public class AnalysisData {

	private volatile List<Trans2D> frameTransList;
	/** analysis width, height and the original width */
	private volatile int[] transSize;
	private volatile long[] histogramHist;
	private volatile MinMax histogramMinMax;
	private volatile int[] exposureDiffs;

	// cache of the stabilisation corrections (guarded by this)
	private double[][] shakeCorr;
	private List<Trans2D> shakeCorrList;
	private String shakeCorrKey;

	public List<Trans2D> getFrameTransList() {
		return frameTransList;
	}

	/**
	 * @param list		per frame the motion from the previous frame about the frame centre (FrameAnalyzerMotion),
	 * 					the first one zero
	 */
	public void setFrameTransList(List<Trans2D> list, int analysisWidth, int analysisHeight, int originalWidth) {
		transSize = new int[] { analysisWidth, analysisHeight, originalWidth };
		frameTransList = list;
	}

	public int getAnalysisWidth() {
		return transSize == null ? 0 : transSize[0];
	}

	public MinMax getHistogramMinMax() {
		return histogramMinMax;
	}

	public long[] getHistogramHist() {
		return histogramHist;
	}

	public void setHistogram(long[] hist, MinMax minMax) {
		histogramMinMax = minMax;
		histogramHist = hist;
	}

	/**
	 * @return	per frame the brightness difference to the previous frame (ExposureDifference), the first one zero
	 */
	public int[] getExposureDiffs() {
		return exposureDiffs;
	}

	public void setExposureDiffs(int[] diffs) {
		exposureDiffs = diffs;
	}

	/**
	 * Stabilisation: the cumulative trajectory of the frames is smoothed with a moving average (radius
	 * smoothNrFrames * 20 frames); a frame's correction moves it from its trajectory to the smoothed one, its
	 * translation limited to sensitivity * the frame size.
	 * 
	 * @return	per frame the correction {x, y, a} in analysis pixels about the frame centre (as
	 * 			FrameAnalyzerMotion), then as last element the largest border offsets {x, y} they cause (at most 0.4 * the frame size); null
	 * 			without transforms
	 */
	public synchronized double[][] getShakeCorrections(JpShake shake) {
		List<Trans2D> list = frameTransList;
		int[] size = transSize;
		if (list == null || list.isEmpty() || size == null) {
			return null;
		}
		int n = list.size(), r = Math.max(1, (int) Math.round(shake.getSmoothNrFrames() * 20));
		String key = r + "/" + shake.getSensitivity();
		if (list == shakeCorrList && key.equals(shakeCorrKey)) {
			return shakeCorr;
		}
		// trajectory: composed motions; prefix sums for the moving average
		double[][] traj = new double[n][], sum = new double[n + 1][3];
		double[] c = { 0, 0, 0 };
		for (int i = 0; i < n; i++) {
			Trans2D t = list.get(i);
			traj[i] = c = compose(new double[] { t.getX(), t.getY(), t.getA() }, c);
			for (int k = 0; k < 3; k++) {
				sum[i + 1][k] = sum[i][k] + c[k];
			}
		}
		double[][] corr = new double[n + 1][];
		double hw = size[0] / 2.0, hh = size[1] / 2.0, maxX = shake.getSensitivity() * size[0], maxY = shake.getSensitivity() * size[1];
		double[] off = corr[n] = new double[2];
		for (int i = 0; i < n; i++) {
			int from = Math.max(0, i - r), to = Math.min(n, i + r + 1);
			double[] s = new double[3];
			for (int k = 0; k < 3; k++) {
				s[k] = (sum[to][k] - sum[from][k]) / (to - from);
			}
			double[] t = traj[i], k = compose(s, new double[] { -Math.cos(t[2]) * t[0] - Math.sin(t[2]) * t[1], Math.sin(t[2]) * t[0] - Math.cos(t[2]) * t[1], -t[2] });
			k[0] = Math.max(-maxX, Math.min(maxX, k[0]));
			k[1] = Math.max(-maxY, Math.min(maxY, k[1]));
			corr[i] = k;
			// how far the corners move inwards
			double cos = Math.cos(k[2]), sin = Math.sin(k[2]);
			for (int q = 0; q < 4; q++) {
				double x = q < 2 ? hw : -hw, y = q % 2 == 0 ? hh : -hh;
				off[0] = Math.max(off[0], Math.abs(cos * x - sin * y + k[0] - x));
				off[1] = Math.max(off[1], Math.abs(sin * x + cos * y + k[1] - y));
			}
		}
		off[0] = Math.min(off[0], 0.4 * size[0]);
		off[1] = Math.min(off[1], 0.4 * size[1]);
		shakeCorrList = list;
		shakeCorrKey = key;
		return shakeCorr = corr;
	}

	/**
	 * @return	{x, y} largest stabilisation border offsets in pixels of the original frame, null without transforms
	 */
	public double[] getMaxShakeOffset(JpShake shake) {
		double[][] c = getShakeCorrections(shake);
		int[] size = transSize;
		if (c == null) {
			return null;
		}
		double s = (double) size[2] / size[0];
		return new double[] { c[c.length - 1][0] * s, c[c.length - 1][1] * s };
	}

	/** @return t after c, both {x, y, a}: rotation by a about the centre, then translation by x, y */
	private static double[] compose(double[] t, double[] c) {
		double cos = Math.cos(t[2]), sin = Math.sin(t[2]);
		return new double[] { cos * c[0] - sin * c[1] + t[0], sin * c[0] + cos * c[1] + t[1], c[2] + t[2] };
	}

	public HashMap<String, Object> getPersistableData() {
		HashMap<String, Object> map = new HashMap<>();
		List<Trans2D> list = frameTransList;
		if (list != null) {
			double[] d = new double[list.size() * 3];
			for (int i = 0; i < list.size(); i++) {
				d[i * 3] = list.get(i).getX();
				d[i * 3 + 1] = list.get(i).getY();
				d[i * 3 + 2] = list.get(i).getA();
			}
			map.put("trans", d);
			map.put("transSize", transSize);
		}
		MinMax mm = histogramMinMax;
		if (mm != null) {
			map.put("hist", histogramHist);
			map.put("histMinMax", new double[] { mm.getMin(), mm.getMax() });
		}
		if (exposureDiffs != null) {
			map.put("expDiffs", exposureDiffs);
		}
		return map;
	}

	public void setPersistedData(HashMap<String, Object> map) {
		double[] d = (double[]) map.get("trans");
		int[] size = (int[]) map.get("transSize");
		if (d != null && size != null) {
			List<Trans2D> list = new ArrayList<>();
			Point c = new Point((size[0] - 1) / 2.0, (size[1] - 1) / 2.0);
			for (int i = 0; i + 2 < d.length; i += 3) {
				list.add(new Trans2D(d[i], d[i + 1], d[i + 2], c));
			}
			setFrameTransList(list, size[0], size[1], size[2]);
		}
		double[] mm = (double[]) map.get("histMinMax");
		if (mm != null) {
			setHistogram((long[]) map.get("hist"), new MinMax(mm[0], mm[1]));
		}
		if (map.get("expDiffs") != null) {
			exposureDiffs = (int[]) map.get("expDiffs");
		}
	}
}
