/*
 * Offers one check box per copyable setting and, on OK, hands the ticked ones to the shared
 * SettingsClipboard along with the job parts, output settings and job given in setJob. setJob must
 * run before the dialog is used: it rebuilds the boxes, leaving out video-only choices for photos,
 * output choices when there are no output settings, and the job-bound choice when there is no job.
 * Every box offered starts ticked, and a choice not offered counts as unticked.
 */
package np.app.fixflick.control;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Pane;

import np.app.fixflick.model.SettingsClipboard;
import np.app.fixflick.model.SettingsCopyChoice;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

/**
 * Dialog choosing which settings to copy to the settings clipboard.
 */
public class FiltersCopy extends ModalDialog
{
	public static final String FXML = "/np/app/fixflick/view/FiltersCopy.fxml";

	// label keys of the choices; v: videos only, o: output settings, j: needs the job
	private static final String[][] CHOICES = { { "cpfisheye", "" }, { "cpsharp", "" }, { "cpshake", "v" }, { "cpnoise", "" },
			{ "cplevels", "" }, { "cpexposure", "" }, { "cpsaturation", "" }, { "cpwb", "" }, { "cpeffect", "" },
			{ "cprotcrop", "" }, { "cpflicker", "v" }, { "cpspeed", "vo" }, { "cpoutsize", "o" }, { "cpoutformat", "o" },
			{ "cpoutquality", "o" }, { "cpoutaudio", "vo" }, { "cpoutinterlace", "voj" } };

	@FXML
	public Pane fxPaneChoices;
	@FXML
	public Button fxBtnOk;

	/**
	 * Holds only the choices offered, keyed by label key, in the order of CHOICES.
	 */
	private final Map<String, CheckBox> boxes = new LinkedHashMap<String, CheckBox>();
	private Job job;
	private JobParts jobParts;
	private OutputSettings outputSettings;
	private boolean isImage;

	/**
	 * @param job            the job (null for a cut section)
	 * @param outputSettings null for a cut section: the output choices are not offered
	 */
	public void setJob(Job job, JobParts jobParts, OutputSettings outputSettings, boolean isImage)
	{
		this.job = job;
		this.jobParts = jobParts;
		this.outputSettings = outputSettings;
		this.isImage = isImage;
		// Clearing first lets setJob be called again for another job without leaving old boxes
		// behind.
		boxes.clear();
		fxPaneChoices.getChildren().clear();
		for (String[] c : CHOICES)
		{
			// E.g. a video job with output settings offers all 17 choices; a photo loses the five
			// with a v flag and keeps 12; a photo's cut section (no output settings, no job) keeps
			// the nine unflagged ones.
			if ((isImage && c[1].contains("v")) || (outputSettings == null && c[1].contains("o")) || (job == null && c[1].contains("j")))
				continue;
			CheckBox cb = new CheckBox(JavaApplication.getLabel(c[0]));
			cb.setSelected(true);
			boxes.put(c[0], cb);
			fxPaneChoices.getChildren().add(cb);
		}
	}

	private boolean isTicked(String key)
	{
		// A key without a box reads as false, so left-out choices are never copied.
		return boxes.containsKey(key) && boxes.get(key).isSelected();
	}

	/**
	 * Copies the ticked settings to the clipboard.
	 */
	void copySettings()
	{
		SettingsCopyChoice cc = new SettingsCopyChoice();
		cc.fisheye = isTicked("cpfisheye");
		cc.sharp = isTicked("cpsharp");
		cc.shake = isTicked("cpshake");
		cc.noise = isTicked("cpnoise");
		cc.colorLevels = isTicked("cplevels");
		cc.colorExp = isTicked("cpexposure");
		cc.colorSat = isTicked("cpsaturation");
		cc.colorWb = isTicked("cpwb");
		cc.effect = isTicked("cpeffect");
		cc.rotCrop = isTicked("cprotcrop");
		cc.flicker = isTicked("cpflicker");
		cc.speed = isTicked("cpspeed");
		cc.outSize = isTicked("cpoutsize");
		cc.outFormat = isTicked("cpoutformat");
		cc.outQuality = isTicked("cpoutquality");
		cc.outAudio = isTicked("cpoutaudio");
		cc.outInterlace = isTicked("cpoutinterlace");
		// Every flag is passed, unticked ones as false.
		SettingsClipboard.getInstance().copySettings(jobParts, outputSettings, job, isImage, cc);
	}

	@Override
	protected void doWhenDialogOpen()
	{
		fxBtnOk.requestFocus();
	}

	@FXML
	public void fxHandleSelectAll()
	{
		for (CheckBox cb : boxes.values())
			cb.setSelected(true);
	}

	@FXML
	public void fxHandleSelectNone()
	{
		for (CheckBox cb : boxes.values())
			cb.setSelected(false);
	}

	@FXML
	public void fxHandleBtnOk()
	{
		copySettings();
		close();
	}

	@FXML
	public void fxHandleBtnCancel()
	{
		close();
	}
}
