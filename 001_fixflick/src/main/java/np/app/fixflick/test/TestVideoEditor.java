/*
 * Runs the video editor view on its own as a JavaFX application. start loads the FXML layout,
 * gives its VideoEditor controller a job for a sample clip, and then shuts down the shared thread
 * pool.
 */
package np.app.fixflick.test;

import javafx.application.Application;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.model.JobModel;

import org.op.tools.application.OsTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.NpThreadPool;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;

public class TestVideoEditor extends Application
{
   public static void main(String[] args)
   {
      launch(args);
   }
   
   /**
    * Picks a sample clip path by operating system. It returns null on other systems or when the
    * job cannot be created, and that null is passed on to setJob.
    */
   private static JobModel createJobModel()
   {
      try
      {
         if (OsTools.isOsMac())
            return new JobModel(Job.getJob("/Users/testuser/Desktop/test lqd/sample.mts"));
         else if (OsTools.isOsWindows())
            return new JobModel(Job.getJob("E:/Dev/_tests/images_undistort/test/eistobel_01_HD.mov"));
         else
            return null;
      }
      catch (JobCreateException e)
      {
         e.printStackTrace();
         return null;
      }
   }

	@Override
	public void start(Stage primaryStage) throws Exception
	{
	   FxApp.getApp(false);
	   String fxmlPath = "/np/app/fixflick/view/VideoEditor1.fxml";
      FxRootControl fxroot = FxTools.load(fxmlPath);
      
      // The FXML's controller must be a VideoEditor, or this cast throws.
      VideoEditor videoEditor = (VideoEditor) fxroot.controller;
      JobModel jobModel = createJobModel();
      videoEditor.setJob(jobModel);
      
      

      NpThreadPool.getInstance().shutdownNow();
	}
}
