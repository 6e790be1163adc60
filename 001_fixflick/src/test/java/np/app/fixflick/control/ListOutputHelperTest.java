/*
 * Checks the output helper that fills the format choice box and quality slider for a job and shows
 * an expected file size. init makes a test clip and an 80x60 JPEG once per class. Ui builds the
 * controls, wires them to a job model through the helper and reads whether quality is shown. The
 * tests run on the FX thread and change the controls or the model, then read the format, quality
 * visibility and expected byte count.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPipelineTest;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class ListOutputHelperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String clip, photo;

	@BeforeClass
	public static void init() throws Exception {
		FxTestKit.start();
		clip = VideoPipelineTest.makeClip(tmp.getRoot());
		photo = new File(tmp.getRoot(), "p.jpg").getPath();
		Imgcodecs.imwrite(photo, new Mat(60, 80, CvType.CV_8UC3, new Scalar(20, 90, 160)));
	}

	/**
	 * Holds one set of controls per job, since the helper is bound to a single job model.
	 */
	static class Ui {
		final ChoiceBox<String> format = new ChoiceBox<>();
		/**
		 * The arguments set the slider's range, step and start value; the test only moves the
		 * slider and reads the job's quality.
		 */
		final SliderWithTextField quality = SliderWithTextField.create(1, 1, 1, 100, 85, 0, true, false, true, 0);
		final Label qualityLabel = new Label(), size = new Label();
		final ListOutputHelper helper;

		Ui(JobModel job) {
			helper = new ListOutputHelper(format, quality, qualityLabel, size, job);
			// init must run after construction for the controls to be filled and wired.
			helper.init();
		}

		/**
		 * The label and slider must show and hide together; a mismatch fails here and not in the
		 * calling test.
		 */
		boolean qualityShown() {
			assertEquals(qualityLabel.isVisible(), quality.fxRoot.isVisible());
			return qualityLabel.isVisible();
		}
	}

	@Test
	public void offersTheFormatsOfTheMediaAndQualityOnlyForLossyOnes() throws Exception {
		JobModel video = new JobModel(Job.getJob(clip)), image = new JobModel(Job.getJob(photo));
		FxTestKit.fx(() -> {
			Ui v = new Ui(video), p = new Ui(image);
			// A video offers the video formats and starts on MP4, which shows quality.
			assertEquals(List.of("MP4", "MOV", "AVI"), v.format.getItems());
			assertEquals("MP4", v.format.getValue());
			assertTrue(v.qualityShown());
			// AVI is written to the job's output settings and hides quality.
			v.format.setValue("AVI");
			assertEquals("AVI", video.getJob().getOutputSettings().getFormat());
			assertFalse(v.qualityShown());
			assertEquals(List.of("JPG", "PNG"), p.format.getItems());
			assertTrue(p.qualityShown());
			// Setting the model's format moves the choice box too, so the link runs both ways.
			image.getOutFormat().set("PNG");
			assertEquals("PNG", p.format.getValue());
			assertFalse(p.qualityShown());
			return null;
		});
	}

	@Test
	public void expectedSizeFollowsQualitySectionLengthAudioAndSpeed() throws Exception {
		JobModel video = new JobModel(Job.getJob(clip));
		FxTestKit.fx(() -> {
			Ui v = new Ui(video);
			// The slider writes through to the job's quality, as the assert after the second move
			// shows.
			v.quality.fxSlider.setValue(30);
			String text = v.size.getText();
			double low = v.helper.getExpectedBytes();
			v.quality.fxSlider.setValue(90);
			assertEquals(90, video.getJob().getOutputSettings().getQuality());
			double high = v.helper.getExpectedBytes();
			assertTrue(high > low);
			// The size label text changes with the quality.
			assertNotEquals(text, v.size.getText());

			// Ending the single section at frame 25 shortens the export, so fewer bytes are
			// expected.
			video.getJob().getCutSections().get(0).setEndFrame(25);
			// The section change is followed by an explicit update call, while the speed and audio
			// changes below are read by getExpectedBytes without one.
			v.helper.updateExpectedSize();
			double half = v.helper.getExpectedBytes();
			assertTrue(half < high);
			video.getFixSpeed().set(true);
			// Speed 2 with fix speed on halves the playing time again.
			video.getOutSpeed().set(2);
			double faster = v.helper.getExpectedBytes();
			assertTrue(faster < half);
			// Dropping the audio lowers the estimate further.
			video.getNoAudio().set(true);
			assertTrue(v.helper.getExpectedBytes() < faster);
			return null;
		});
	}
}
