/*
 * Runs the analysis and export of a set of jobs in a modal dialog, with one bar for the current
 * step and one for all steps. On opening it may first show the noise mode dialog; then process
 * runs on a worker, analysing each listed job when it needs it (or always when only analysing) and
 * then rendering each of its output jobs as a video or saving it as a photo into the output
 * folder. Cancel sets a volatile flag that the renderer and analyzer poll. finish then closes the
 * dialog or shows the outcome with an open-folder button.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.StageStyle;

import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoRenderer;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Analyses and exports jobs on a worker thread with progress per job and overall; closes itself when only analysing.
 */
public class ExportProgressDialog extends ModalDialog {
	@FXML
	public Label fxLblTitle;
	@FXML
	public Label fxLblJob;
	@FXML
	public Label fxLblCount;
	@FXML
	public ProgressBar fxPbJob;
	@FXML
	public ProgressBar fxPbAll;
	@FXML
	public Button fxBtnOpenFolder;
	@FXML
	public Button fxBtnCancel;
	/**
	 * Keys are the listed jobs and values the jobs to write for each; a list holding the key
	 * itself writes one file with no part suffix.
	 */
	private Map<JobModel, List<JobModel>> jobs;
	private String outFolder;
	private boolean analysisOnly=false;
	/**
	 * Volatile because the flags are written on one thread and read on another, e.g. canceled is
	 * set by the Cancel handler and polled by the renderer and analyzer through isCanceled.
	 */
	private volatile boolean canceled=false;
	private volatile boolean finished=false;

	@Override
	protected void doWhenDialogOpen() {
		fxLblTitle.setText(JavaApplication.getLabel(analysisOnly ? "analyzing" : "exporting"));
		// The noise mode dialog is shown only for an export that denoises and only when option 44
		// is not "cpu".
		if (!analysisOnly && hasDenoise() && !"cpu".equals(AppOptionsStore.getInstance().getOption(44))) {
			FxRootControl<NoiseModeDialog> rc=FxTools.load(NoiseModeDialog.FXML);
			rc.controller.showModal(rc, dialogStage, "", StageStyle.TRANSPARENT, true);
		}
		final boolean[] ok=new boolean[1];
		FxTools.runInWorker(() -> ok[0]=process(), () -> finish(ok[0]));
	}

	@FXML
	public void fxHandleBtnCancel() {
		// Once processing has ended, the same button closes the dialog; finish changes its text.
		if (finished) {
			close();
			return;
		}
		canceled=true;
		fxBtnCancel.setDisable(true);
		// the renderer and the analyzer stop at the next frame; ends ffmpeg if they hang
		FxTools.runInWorker(() -> {
			ThreadTools.sleep(5000);
			// Checking finished after the wait leaves ffmpeg running when processing ended in
			// time.
			if (!finished) {
				FfMpegExecutor.destroyAll();
			}
		});
	}

	@FXML
	public void fxHandleBtnOpenFolder() {
		FxBrowser.navigate(new File(outFolder).toURI().toString());
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setAnalysisOnly(boolean analysisOnly) {
		this.analysisOnly=analysisOnly;
	}

	/**
	 * @param jobs		each job with the jobs to write: itself, or the joblets of its sections exported individually
	 */
	public void setJobs(Map<JobModel, List<JobModel>> jobs, String outFolder) {
		this.jobs=jobs;
		this.outFolder=outFolder;
	}

	/**
	 * Runs the analyses the jobs need and, unless analysing only, writes the output files.
	 *
	 * @return false when canceled or a file could not be written
	 */
	boolean process() {
		try {
			return processJobs();
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return false;
		} finally {
			// Set even when processing throws, so a later click closes the dialog and the cancel
			// watchdog stops nothing.
			finished=true;
		}
	}

	private boolean processJobs() {
		// One step per analysis plus, when exporting, one per output job; e.g. a job needing
		// analysis with three parts and another written whole without analysis give 1+3+1 = 5.
		int steps=0, step=0;
		for (Map.Entry<JobModel, List<JobModel>> e:jobs.entrySet()) {
			steps+=(needsAnalysis(e.getKey().getJob()) ? 1 : 0) + (analysisOnly ? 0 : e.getValue().size());
		}
		boolean ok=true;
		for (Map.Entry<JobModel, List<JobModel>> e:jobs.entrySet()) {
			Job job=e.getKey().getJob();
			if (needsAnalysis(job)) {
				new VideoAnalyzer().analyze(job, showStep("analyzing", job, step++, steps), this::isCanceled);
			}
			List<JobModel> lets=e.getValue();
			// Checking canceled here, right after an analysis, stops before any file is written.
			for (int i=0; i < lets.size() && !analysisOnly && !canceled; i++) {
				Job let=lets.get(i).getJob();
				// The step is shown and counted before the skip below, so a video with no enabled
				// cut section still advances the count without writing a file.
				Delegs.DoubleObserver progress=showStep("exporting", let, step++, steps);
				if (!let.isImage() && !let.getCutSections().getList().stream().anyMatch(CutSection::isEnabled)) {
					continue;
				}
				// Parts get _part1, _part2 and so on by their index in the list; the job itself
				// gets no suffix.
				String out=getOutFile(let, lets.get(i) == e.getKey() ? "" : "_part" + (i + 1));
				boolean done=let.isImage() ? savePhoto(let, out) : new VideoRenderer().render(let, out, progress, this::isCanceled);
				if (canceled) {
					// The output of a canceled step is deleted, as it may be incomplete.
					new File(out).delete();
				} else if (done) {
					progress.invoke(1);
				}
				// One failed file makes the result false without stopping the remaining jobs.
				ok&=done;
			}
			if (canceled) {
				break;
			}
		}
		return ok && !canceled;
	}

	private void finish(boolean ok) {
		// After analysing only or after a cancel the dialog closes at once; otherwise it stays
		// open to show the outcome.
		if (analysisOnly || canceled) {
			close();
			return;
		}
		fxLblTitle.setText(JavaApplication.getLabel(ok ? "exportdone" : "exportfailed"));
		fxLblJob.setText(outFolder);
		fxPbJob.setProgress(1);
		fxPbAll.setProgress(1);
		fxBtnOpenFolder.setVisible(true);
		fxBtnCancel.setText(JavaApplication.getLabel("cclose"));
	}

	/**
	 * @return the file in the output folder: the source name with "_fixed", the suffix and the format's extension
	 */
	private String getOutFile(Job job, String suffix) {
		String name=FileTools.getFileName(job.getFileName());
		// dot > 0 keeps a name that only starts with a dot whole; e.g. clip.mov with suffix _part2
		// becomes clip_fixed_part2 plus the format's extension.
		int dot=name.lastIndexOf('.');
		name=(dot > 0 ? name.substring(0, dot) : name) + "_fixed" + suffix + "." + OutputSettings.getExtension(job.getOutputSettings().getFormat());
		return new File(outFolder, name).getPath();
	}

	/**
	 * True when any output job enables noise on itself or on an enabled cut section that overrides
	 * the job's parts.
	 */
	private boolean hasDenoise() {
		for (List<JobModel> lets:jobs.values()) {
			for (JobModel jm:lets) {
				if (jm.getJob().getJobParts().jpNoise.isEnabled()) {
					return true;
				}
				for (CutSection cs:jm.getJob().getCutSections().getList()) {
					if (cs.isEnabled() && cs.isOverrideJobParts() && cs.getJobParts().jpNoise.isEnabled()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean needsAnalysis(Job job) {
		return analysisOnly || job.getJobParts().needsAnalysis();
	}

	/**
	 * Filters the photo and writes it in the job's format and size (JPG with the job's quality).
	 */
	private boolean savePhoto(Job job, String out) {
		Mat mat=CvTools.loadImage(job.getFileName());
		if (mat.empty()) {
			return false;
		}
		Image2Process i2p=new ImageReader().createI2p(job, mat);
		new ImageFilterer(job.getFilters(false)).filter(i2p);
		OutputSettings os=job.getOutputSettings();
		// A zero-area out size keeps the filtered size; otherwise the picture is fitted into it,
		// and the resize is skipped when the sizes already match.
		Size size=os.getOutSize().area() > 0 ? CvTools.getFitSize(i2p.getMat().size(), os.getOutSize()) : i2p.getMat().size();
		Mat res=!size.equals(i2p.getMat().size()) ? CvTools.resize(i2p.getMat(), size) : i2p.getMat();
		return CvTools.saveImg(res, new File(out), os.getQuality());
	}

	/**
	 * Shows the step and returns the observer of its progress (0..1).
	 */
	private Delegs.DoubleObserver showStep(String key, Job job, int step, int steps) {
		String title=JavaApplication.getLabel(key), name=FileTools.getFileName(job.getFileName());
		Platform.runLater(() -> {
			fxLblTitle.setText(title);
			fxLblJob.setText(name);
			fxLblCount.setText((step + 1) + " / " + steps);
			fxPbJob.setProgress(0);
			fxPbAll.setProgress(step / (double) steps);
		});
		// Throttles UI updates: a value is posted only once it has moved at least 0.01 from the
		// last one shown, or on reaching 1; e.g. 0.004 and 0.008 are dropped and 0.012 is shown.
		double[] shown={0};
		return p -> {
			if (Math.abs(p - shown[0]) >= 0.01 || p >= 1) {
				shown[0]=p;
				Platform.runLater(() -> {
					fxPbJob.setProgress(p);
					// Overall progress counts finished steps plus this one's share; e.g. step 2 of
					// 5 at p=0.5 shows (2+0.5)/5 = 0.5.
					fxPbAll.setProgress((step + p) / steps);
				});
			}
		};
	}
}
