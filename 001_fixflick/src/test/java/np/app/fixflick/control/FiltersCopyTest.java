/*
 * Checks that the filter copy dialog copies only the ticked settings to the settings clipboard.
 * Two dummy jobs are used: the source gets sharpen, rotation, quality and format changes. On the
 * FX thread the dialog is first shown for job parts alone and then for a full job. It then ticks
 * two boxes and copies. Pasting into the other job must carry over only those two values.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.SettingsClipboard;

import org.junit.Test;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class FiltersCopyTest {

	@Test
	public void copiesOnlyTheTickedSettings() throws Exception {
		FxTestKit.start();
		Job src = Job.getJobDummy(), dst = Job.getJobDummy();
		src.getJobParts().jpSharpen.setEnabled(true);
		src.getJobParts().jpSharpen.setStrength(3);
		src.getJobParts().jpRotate.setAngle(45);
		src.getOutputSettings().setQuality(40);
		src.getOutputSettings().setFormat("MOV");
		FxTestKit.fx(() -> {
			FxRootControl<FiltersCopy> rc = FxTools.load(FiltersCopy.FXML);
			FiltersCopy fc = rc.controller;
			// With no job or output settings and the last flag true, the dialog lists 9 choices.
			fc.setJob(null, src.getJobParts(), null, true);
			assertEquals(9, fc.fxPaneChoices.getChildren().size());
			// Given the job and its output settings it lists 17, 8 more.
			fc.setJob(src, src.getJobParts(), src.getOutputSettings(), false);
			assertEquals(17, fc.fxPaneChoices.getChildren().size());
			// Clearing every box first means only the two chosen below stay ticked.
			fc.fxHandleSelectNone();
			for (Node n : fc.fxPaneChoices.getChildren()) {
				CheckBox cb = (CheckBox) n;
				// Boxes are matched by their localized label, so this depends on the labels
				// cpsharp and cpoutquality.
				cb.setSelected(cb.getText().equals(JavaApplication.getLabel("cpsharp")) || cb.getText().equals(JavaApplication.getLabel("cpoutquality")));
			}
			fc.copySettings();
			return null;
		});
		SettingsClipboard.getInstance().pasteSettings(dst);
		assertTrue(dst.getJobParts().jpSharpen.isEnabled());
		assertEquals(3, dst.getJobParts().jpSharpen.getStrength(), 1e-9);
		assertEquals(40, dst.getOutputSettings().getQuality());
		// Rotation was not ticked, so the 45-degree angle must not reach the target, whose angle
		// stays 0.
		assertEquals(0, dst.getJobParts().jpRotate.getAngle(), 1e-9);
		// The format was not ticked either, so MOV must not be pasted.
		assertFalse("MOV".equals(dst.getOutputSettings().getFormat()));
	}
}
