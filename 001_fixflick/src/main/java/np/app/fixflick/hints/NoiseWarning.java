/*
 * Shows a one-time information dialog about noise for the first job that is not an image, using
 * option 54 as the shown flag.
 */
package np.app.fixflick.hints;

import javafx.application.Platform;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.Job;

@Deprecated
public class NoiseWarning{
	/**
	 * Shows the noise hint once, for the first job that is not an image.
	 */
	public static void showNoiseWarning(final Job job){
		if (!job.isImage()){
			boolean shown=AppOptionsStore.getInstance().getOptionBool(54);
			if (!shown){
				// The flag is set before the dialog is queued, so later calls skip it even before
				// the dialog appears.
				AppOptionsStore.getInstance().setOption(54, true);
				// runLater moves the dialog onto the JavaFX application thread, so callers may be
				// on any thread.
				Platform.runLater(new Runnable(){
					@Override
					public final void run(){
						FxDialogs.info(FxApp.getApp().getMainStage(),
								JavaApplication.getLabel("remnoise"),
								JavaApplication.getLabel("noisehint")
								);
					}
				});
			}
		}
	}

}
