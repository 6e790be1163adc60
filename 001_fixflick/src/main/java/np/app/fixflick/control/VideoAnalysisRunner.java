/*
 * Runs the analysis for one job by reusing the export progress dialog in analysis-only mode. It
 * then checks whether the analysis data needed for shake fixing and for the histogram is present.
 * When frame transforms are missing, it turns shake fixing off for the job and for each cut
 * section.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;

/**
 * 
 * Manages video analysis for one job of the job queue program part.
 * 
 */
public class VideoAnalysisRunner
{
	
	private final JobModel job;

	public VideoAnalysisRunner(JobModel job)
	{
		this.job = job;
	}

	/**
	 * @return 			false, if canceled or exception occurred. 
	 */
	public boolean analyzeVideo()
	{
		try
		{
			// Open popovers are closed before the modal progress dialog is shown.
			PopOverCreator.closeAllPops();
			
			FxRootControl root = FxTools.load("/np/app/fixflick/view/ExportProgress.fxml");
			ExportProgressDialog control = ((ExportProgressDialog) root.controller);

			// setJobs takes a map from a job to a job list. Here it gets one entry that maps the
			// job to a one-item list of itself.
			HashMap jobs = new HashMap();
			List<JobModel> jobList = new ArrayList<JobModel>();
			jobList.add(job);
			jobs.put(job, jobList);

			control.setJobs(jobs, "");
			control.setAnalysisOnly(true);
			
			control.showModal(root, FxApp.getApp().getMainStage(), "", StageStyle.TRANSPARENT, true);

			// Returns true only if the dialog was not canceled. An exception is logged and leads
			// to false.
			if (!control.isCanceled())
				return true;
		}
		catch (Exception e)
		{
			JavaApplication.log(e);
		}
		return false;
	}

	/**
	 * Checks if the analysis found enough data.
	 */
	public boolean checkAnalysisResult(boolean wantsFixShake, boolean wantsHistogram)
	{
		// The return value is true when a problem was found, not when the data is sufficient.
		boolean problemsFound = false;

		// If there were problems with the analysis
		// - disable fixshake

		// - fixshake
		if (wantsFixShake)
		{
			// A null frame transform list turns shake fixing off on the job and on the shake part
			// of every cut section.
			if (job.getJob().getAnalysisData().getFrameTransList() == null)
			{
				job.getFixShake().set(false);
				
				for (CutSection section : job.getJob().getCutSections().getList())
					section.getJobParts().jpShake.setEnabled(false);

				problemsFound = true;
			}
		}

		// - histogram
		if (wantsHistogram)
		{ 
			// A missing histogram range only sets the problem flag; no setting is changed.
			if (job.getJob().getAnalysisData().getHistogramMinMax() == null)
			problemsFound = true;
		}

		return problemsFound;
	}

}
