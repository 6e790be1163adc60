/*
 * Controller for a modal dialog that downloads one file with FileDownloader while showing the URL
 * and a progress bar. setData must be called before the dialog opens, because opening starts the
 * download with the stored URL, save path, MD5 hash and size. The constructor subscribes to the
 * downloader's finish and progress observers and runs each update on the FX thread through
 * Platform.runLater. On finish it shows a success or error message, records the outcome in success
 * and closes; Cancel asks the downloader to stop.
 */
package org.op.tools.fx.dialogs;

import java.net.UnknownHostException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.web.DownloadMd5MismatchException;
import org.op.tools.web.FileDownloader;

//Shows a file download dialog
public class DownloaderDialog extends ModalDialog
{
	//MEMBERS
	@FXML public Label fxLblUrl;
	@FXML public ProgressBar fxProgressBar;
	@FXML public Button fxBtnCancel;
	private String downloadUrl = null;
	private String savePath = null;
	private String md5Hash = null;
	/**
	 * Stays -1 unless setData supplies a size, and is passed to beginDownload unchanged.
	 */
	private int fileSize = -1;
	private FileDownloader downloader = null;
	/**
	 * Read by the caller through isSuccess after the dialog closes; it stays false unless a finish
	 * arrives with no error.
	 */
	boolean success = false;
	
	//FXML
	public static final String FXML = "/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml";

	//IMPLEMENTATION
	@Override protected void doWhenDialogOpen() {
		fxLblUrl.setText(downloadUrl);
		downloader.beginDownload(downloadUrl, savePath, md5Hash, fileSize);
	}

	//EVENTS
	@FXML public void fxHandleBtnCancel() {
		downloader.cancel();
	}

	//METHODS
	public DownloaderDialog() {
		downloader = new FileDownloader();
		downloader.observerFinished.add(new Delegs.ExceptionObserver() {
			@Override public final void invoke(final Exception error) {
				Platform.runLater(new Runnable() { @Override public final void run() {
					// A null error means success; on macOS an extra notice is shown before the
					// success message.
					if (error == null) {					
						//Display success message
						if (OsTools.isOsMac()) {
							FxDialogs.info(dialogStage,
									JavaApplication.getLabel("gatekeeper"), //$NON-NLS-1$
									JavaApplication.getLabel("confirmffmpeg") //$NON-NLS-1$
									);
						}
						success = true;
						FxDialogs.info(dialogStage,
									JavaApplication.getLabel("cdlsuccesst"), //$NON-NLS-1$
									JavaApplication.getLabel("cdlsuccessm1") + StringTools.BR //$NON-NLS-1$
									+ JavaApplication.getLabel("cdlsuccessm2") //$NON-NLS-1$
									);
						close();
					}
					else {
						//Display error message
						success = false;
						String message;
						// Chooses the text by error class: InterruptedException gets the cancel
						// label, an MD5 mismatch gets its own two-line text, an unknown host gets
						// the host label plus the exception message, and anything else gets a
						// generic label plus the message.
						if (error instanceof InterruptedException)
							message = JavaApplication.getLabel("cdlcanc"); //$NON-NLS-1$
						else if (error instanceof DownloadMd5MismatchException)
							message = JavaApplication.getLabel("cdlerr1") + StringTools.BR + JavaApplication.getLabel("cdlerr2"); //$NON-NLS-1$ //$NON-NLS-2$
						else if (error instanceof UnknownHostException)
							message = JavaApplication.getLabel("cdlerrhost") + StringTools.BR + error.getMessage(); //$NON-NLS-1$
						else
							message = JavaApplication.getLabel("cdlerr3") + StringTools.BR + error.getMessage(); //$NON-NLS-1$					
						FxDialogs.error(dialogStage, JavaApplication.getLabel("cdlerr4"), message); //$NON-NLS-1$
						close();
					}}});	}});
		downloader.observerProgress.add(new Delegs.DoubleObserver() { @Override public final void invoke(final double downloadPercent) {
			// The progress value is applied to the bar on the FX thread, whichever thread reported
			// it.
			Platform.runLater(new Runnable() { @Override public final void run() {
				fxProgressBar.setProgress(downloadPercent); }});	}});
	}

	public boolean isSuccess() {
		return success;
	}

	public void setData(String url, String savePath, String md5Hash, int fileSize) {
		this.downloadUrl = url;
		this.savePath = savePath;
		this.md5Hash = md5Hash;
		this.fileSize = fileSize;
	}
}
