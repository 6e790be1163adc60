/*
 * Checks the helper that links a speed text field, a target frame rate choice box and a warning
 * label for a 25 fps clip. Choosing a frame rate sets the speed to that rate divided by the source
 * rate. Typing a speed selects the matching rate when one is listed. Text that is not a positive
 * number leaves the speed unchanged, and pressing Enter restores the last valid value.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.JobModel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPipelineTest;

public class ListSpeedFpsHelperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void targetFrameRateSetsTheSpeedAndInvalidTextIsRefused() throws Exception {
		FxTestKit.start();
		JobModel job = new JobModel(Job.getJob(VideoPipelineTest.makeClip(tmp.getRoot()))); // 25 fps
		FxTestKit.fx(() -> {
			TextField speed = new TextField();
			ChoiceBox<String> fps = new ChoiceBox<>();
			Label warning = new Label();
			new ListSpeedFpsHelper(speed, fps, warning, job).init();
			// Frame rate entries are the number followed by the localized speedfps unit.
			String unit = JavaApplication.getLabel("speedfps");
			assertEquals("1", speed.getText());
			assertEquals("25" + unit, fps.getValue());
			assertEquals("", warning.getText());

			// 50 divided by the source 25 gives speed 2, which also shows a warning.
			fps.setValue("50" + unit);
			assertEquals(2, job.getJob().getOutputSettings().getOutSpeed(), 1e-9);
			assertEquals("2", speed.getText());
			assertFalse(warning.getText().isEmpty());

			// 25 times 0.48 gives 12, so the 12 entry is selected.
			speed.setText("0.48");
			assertEquals(0.48, job.getOutSpeed().get(), 1e-9);
			assertEquals("12" + unit, fps.getValue());
			// Text that does not parse, negative and zero speeds are all refused; the Enter
			// handler, called with a null event, puts back 0.48.
			for (String bad : new String[] { "abc", "-2", "0" }) {
				speed.setText(bad);
				assertEquals(0.48, job.getOutSpeed().get(), 1e-9);
				speed.getOnAction().handle(null);
				assertEquals("0.48", speed.getText());
			}
			// A comma decimal separator is accepted; 25 times 1.5 is 37.5, which is not listed, so
			// no rate is selected.
			speed.setText("1,5");
			assertEquals(1.5, job.getOutSpeed().get(), 1e-9);
			assertTrue(fps.getSelectionModel().isEmpty());
			return null;
		});
	}
}
