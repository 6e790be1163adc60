/*
 * Saves one video frame to an image file the user chooses. The frame index becomes a timestamp
 * that a VideoFrameReader decodes into a Mat. In preview mode, the job's filters run on that Mat
 * through a QpImageFilterer, with the job's cut section and any camera calibration attached. A
 * save dialog offering JPG and PNG then opens in a remembered folder, and the resulting Mat is
 * written to the chosen file. Any exception along the way is logged and not rethrown, so the
 * caller gets no sign of failure.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxFileTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.StringTools;
import org.op.video.filter.ImageFilter;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;

public class VideoPlayerFrameSaver
{

	/**
	 * Reads the video-frame at the provided index and saves it to a file chosen by the user.
	 * 
	 * @param preview true when all filters should be applied to the image
	 */
	public void saveFrame(final Job job, final int frameIndex, final boolean preview)
	{
		try
		{
			final VideoFrameReader vfr = new VideoFrameReader(job);
			// Frame index to milliseconds: frame 75 at 25 fps gives 3000 ms, which is then
			// formatted as the time string the reader seeks to.
			final int ms = (int) (frameIndex / job.getVideoInfo().getVideo().getFrameRate() * 1000D);
			final Mat origMat = vfr.getFrame(StringTools.getMsToTimeString(ms));

			Mat frameMat = origMat;
			if (preview)
			{
				// if previewing filters, then apply
				final List<ImageFilter> filters = job.getFilters(true);
				final Image2Process i2p = new Image2Process(0, frameIndex, origMat, job);
				i2p.setCutSectionFromJob();

				// Applying the calibration preset if one is defined.
				final Camera cam = job.getJobParts().jpFisheye.getCamera();
				if (cam != null)
					i2p.setMeta("calibdata", cam.getCalibData());

				final QpImageFilterer filterer = new QpImageFilterer(null, 1, filters);
				// Filtering works on the Image2Process itself; its Mat is read back afterwards as
				// the frame to save.
				filterer.filter(i2p);
				frameMat = i2p.getMat();
			}

			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(JavaApplication.getLabel("ttsaveframe"));
			final String jpgDisplay = FxFileTools.getExtensionFilterDisplay(new String[] { "jpg" });
			final List<String> jpgExtensions = FxFileTools.getExtensionFilterList(new String[] { "jpg" });
			final FileChooser.ExtensionFilter jpgFilter = new FileChooser.ExtensionFilter("JPG (" + jpgDisplay + ")", jpgExtensions);
			fileChooser.getExtensionFilters().add(jpgFilter);

			final String pngDisplay = FxFileTools.getExtensionFilterDisplay(new String[] { "png" });
			final List<String> pngExtensions = FxFileTools.getExtensionFilterList(new String[] { "png" });
			final FileChooser.ExtensionFilter pngFilter = new FileChooser.ExtensionFilter("PNG (" + pngDisplay + ")", pngExtensions);
			fileChooser.getExtensionFilters().add(pngFilter);

			// Show save file dialog
			final File folderBefore = FileChooserManager
					.getInitialDir(63);
			fileChooser.setInitialDirectory(folderBefore);

			// Null means the dialog was cancelled; nothing is written and no folder is remembered.
			final File file = fileChooser
					.showSaveDialog(((JavaFxApplication) JavaApplication.getApp()).getMainStage());

			if (file != null)
			{

				CvTools.saveImg(frameMat, file);

				// remember the chosen folder for the frame-save dialog
				FileChooserManager.saveOpenedDir(file,
						63);

			}

		}
		catch (final Exception e)
		{
			// Reading, filtering and writing errors all end here, logged only.
			JavaApplication.log(e);

		}

	}

}
