package org.op.tools.fx;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

/** Shows the stack trace of the first uncaught exception in an FX dialog, then shuts down
	all services and halts the application. */
public class UncaughtErrorHandler{

	//---------------------------------------- CLASS -------------------------------------------------------
	private static volatile boolean shown = false;

	public static void show(final Throwable ex){
		if (shown){
			return;
		}
		//Remove the uncaught exception handler asap to prevent further error flow
		Thread.setDefaultUncaughtExceptionHandler(null);
		Thread.currentThread().setUncaughtExceptionHandler(null);

		shown = true;

		JavaApplication.log("\n\n===UNCAUGHT ERROR===\n\n");
		JavaApplication.log(ex);
		JavaApplication.log("\n\n====================\n\n");

		try{
			// The dialog is shown before the cleanup below; if it fails, its own trace goes to
			// stderr.
			FxDialogs.exception(ex);
		}catch (final Throwable exFatal){
			exFatal.printStackTrace();
		}finally{
			// The nested finally blocks make halt run even if the dialog or a shutdown step
			// throws. halt skips shutdown hooks, so all cleanup has to happen here first.
			try{
				//Reset the option flag and shut down all services
				AppOptionsStore.getInstance().setOption(53, false);
				FileTools.deleteTempFiles();
				ThreadTools.terminate();
				ProcessTools.terminate();
				SemaphoreTools.terminate();
			}finally{
				Runtime.getRuntime().halt(0);
			}
		}
	}

}
