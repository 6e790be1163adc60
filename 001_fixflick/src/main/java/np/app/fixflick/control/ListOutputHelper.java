package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import np.app.fixflick.model.JobModel;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.VideoRenderer;

/**
 * Output format and quality controls of a job, with the estimated size of the output file.
 */
public class ListOutputHelper
{
	private final ChoiceBox<String> format;
	private final SliderWithTextField quality;
	private final Label qualityLabel, expectedSize;
	private final JobModel job;

	// held by this helper, which the label holds: the job's properties only keep weak references
	private final ChangeListener<Object> refresh = (o, a, b) -> update();

	public ListOutputHelper(ChoiceBox<String> format, SliderWithTextField quality, Label qualityLabel, Label expectedSize, JobModel job)
	{
		this.format = format;
		this.quality = quality;
		this.qualityLabel = qualityLabel;
		this.expectedSize = expectedSize;
		this.job = job;
	}

	public void init()
	{
		boolean adjusting = job.isAdjusting();
		try
		{
			// no write-back of the whole panel while the controls are filled
			job.setAdjusting(true);
			format.getItems().setAll(job.getJob().isImage() ? OutputSettings.OUT_FORMATS_IMG : OutputSettings.OUT_FORMATS_VID);
			format.valueProperty().bindBidirectional(job.getOutFormat());
			quality.fxSlider.valueProperty().bindBidirectional(job.getOutQuality());
		} finally
		{
			job.setAdjusting(adjusting);
		}
		expectedSize.getProperties().put(ListOutputHelper.class, this);
		for (ObservableValue<?> p : new ObservableValue<?>[] { job.getOutFormat(), job.getOutQuality(), job.getOutWidth(), job.getOutHeight(),
				job.getOutSpeed(), job.getFixSpeed(), job.getNoAudio() })
			p.addListener(new WeakChangeListener<Object>(refresh));
		update();
	}

	private void update()
	{
		boolean lossy = isLossy(job.getOutFormat().get());
		qualityLabel.setVisible(lossy);
		quality.fxRoot.setVisible(lossy);
		updateExpectedSize();
	}

	static boolean isLossy(String format)
	{
		return !OutputSettings.OUT_FORMAT_AVI.equals(format) && !"PNG".equals(format);
	}

	public void updateExpectedSize()
	{
		expectedSize.setText("~ " + toSizeText(getExpectedBytes()));
	}

	/**
	 * Estimate from the encoder settings of the export: bits per pixel of the format and quality
	 * (H.264 at VideoRenderer.getCrf(q), MJPEG q 2 for AVI), frames of the enabled sections, audio of
	 * their duration at the output speed (AAC 128 kbit/s, PCM for AVI).
	 */
	double getExpectedBytes()
	{
		Job j = job.getJob();
		String fmt = job.getOutFormat().get();
		double q = job.getOutQuality().get(), pixels = (double) job.getOutWidth().get() * job.getOutHeight().get();
		if (j.isImage())
			return pixels * ("PNG".equals(fmt) ? 12 : 0.6 + 4 * Math.pow(q / 100, 3)) / 8;

		boolean avi = OutputSettings.OUT_FORMAT_AVI.equals(fmt);
		long frames = 0;
		for (CutSection cs : j.getCutSections().getList())
			if (cs.isEnabled())
				frames += Math.max(0, Math.min(j.getFramesCount(), cs.getEndFrame()) - Math.max(0, cs.getStartFrame()));
		double bpp = avi ? 2.5 : 0.1 * Math.pow(2, (23 - VideoRenderer.getCrf((int) q)) / 6d);
		double speed = job.getFixSpeed().get() && job.getOutSpeed().get() > 0 ? job.getOutSpeed().get() : 1;
		boolean audio = !job.getNoAudio().get() && j.getVideoInfo() != null && j.getVideoInfo().hasAudio();
		return frames * pixels * bpp / 8 + (audio ? frames / j.getFps() / speed * (avi ? 176400 : 16000) : 0);
	}

	static String toSizeText(double bytes)
	{
		if (bytes < 1e6)
			return StringTools.toString(Math.max(1, bytes / 1e3), 0) + " KB";
		if (bytes < 1e9)
			return StringTools.toString(bytes / 1e6, 1) + " MB";
		return StringTools.toString(bytes / 1e9, 2) + " GB";
	}
}
