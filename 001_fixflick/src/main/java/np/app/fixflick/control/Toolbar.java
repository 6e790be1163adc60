/*
 * Controller for the main view's toolbar. Each button loads a dialog with FxTools.load and shows
 * it modally over the root scene's stage, or hands off work: open passes the chosen files to
 * rootScene.createJobs, and undo and redo delegate to the application's undo-redo object.
 * setParent must be called before any handler that uses rootScene, since that field starts as
 * null. initialize may fetch the latest version text on a worker thread and post the link update
 * back to the FX thread.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.web.LinkSocial;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.web.HttpRequestHelper;

/**
 * 
 * Handles interactions of the top toolbar of the main view.
 * 
 */
public class Toolbar extends AnchorPane
{
	public static final String FXML = "/np/app/fixflick/view/Toolbar.fxml";

	@FXML
	public Hyperlink fxHypNewerVersion;
	
	@FXML
	public Hyperlink fxHypTrial;

	@FXML
	public Button fxBtnOpen;

	/**
	 * Null until setParent; the about, camera, open, settings and trial handlers dereference it.
	 */
	private RootScene rootScene = null;

	@FXML
	public void fxHandleBtnAbout()
	{
		FxRootControl root = FxTools.load("/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml");
		AboutDialogPdf control = ((AboutDialogPdf) root.controller);
		control.setLicenseCheck(new FxLicenseCheck());

		control.setVersion(JavaApplication.getApp().getFullVersionInfo());
		control.setUrl(JavaApplication.getApp().getString("urlhomepage"));
		control.setEulaPdfPath(JavaApplication.getLabel("eulapath"));
		control.setManualPdfPath(JavaApplication.getLabel("manpath"));

		control.showModal(root, rootScene.getStage(), JavaApplication.getLabel("about"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
		
		// The license is re-checked after the dialog call, with true here and false in the trial
		// handler.
		rootScene.checkLicense(true);
	}

	@FXML
	public void fxHandleBtnCamera()
	{
		FxRootControl root = FxTools.load("/np/app/fixflick/view/CameraCalib.fxml");
		CameraCalib control = ((CameraCalib) root.controller);
		control.setParent(rootScene);
		control.showModal(root, rootScene.getStage(), JavaApplication.getLabel("ccreatecamprof"), StageStyle.UTILITY, false);
	}

	@FXML
	public void fxHandleBtnOpen()
	{
		try
		{
			FileChooser chooser = FileChooserManager.createFileChooser(true, true);

			List<File> result = chooser.showOpenMultipleDialog(rootScene.getWindow());

			// The chooser returns null when the user cancels, and the size check also skips an
			// empty list.
			if (result != null)
				if (result.size() > 0)
				{
					// The first chosen file is saved as the last opened location under key 56
					// before the jobs are created.
					FileChooserManager.saveOpenedDir(result.get(0), 56);
					rootScene.createJobs(result);
				}
		} catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}

	@FXML
	public void fxHandleBtnRedo()
	{
		try
		{
			// Any exception is swallowed, so a failed redo changes nothing and leaves no log
			// entry; undo below behaves the same way.
			JavaApplication.getApp().getUndoRedo().redo();
		} catch (Exception e)
		{
		}
	}

	@FXML
	public void fxHandleBtnSettings()
	{
		FxRootControl root = FxTools.load(Settings.FXML);

		Settings control = ((Settings) root.controller);
		control.showModal(root, rootScene.getStage(), JavaApplication.getLabel("cset"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
	}

	@FXML
	public void fxHandleBtnSocial()
	{
		LinkSocial.navigate();
	}

	@FXML
	public void fxHandleBtnUndo()
	{
		try
		{
            JavaApplication.getApp().getUndoRedo().undo();
    	} catch (Exception e)
		{
		}
	}

	@FXML
	public void fxHandleHypNewerVersion()
	{
		FxBrowser.navigate(JavaApplication.getLabel("linkgetkey"));
	}

	@FXML
	public void fxHandleHypTrial()
	{
		FxLicenseCheck ulc = new FxLicenseCheck();
		ulc.showLicenseKeyInput();
		rootScene.checkLicense(false);
	}

	@FXML
	public void initialize()
	{
		// the hidden link takes no room from the buttons
		fxHypNewerVersion.managedProperty().bind(fxHypNewerVersion.visibleProperty());
		// The version check runs only when the checknewversion property is true; otherwise the
		// link keeps its FXML state.
		if (FxApp.getApp().getPropertyBool("checknewversion"))
			FxTools.runInWorker(new Runnable()
			{
				@Override
				public final void run()
				{
					// The blocking HTTP GET runs on the worker so the FX thread is not held up.
					final String latestVersion = new HttpRequestHelper().executeGetRequest(FxApp.getApp().getString("urlcurrentversion"));

					// Link changes must happen on the FX application thread, so the result is
					// handed back with runLater.
					Platform.runLater(new Runnable()
					{
						@Override
						public final void run()
						{
							// A null response leaves the link as it was.
							if (latestVersion != null)
							{
								String trimmed = latestVersion.trim();

								// A response counts as a version only if it is short plain text
								// that differs from FxApp.VERSION. For example, an HTML error page
								// starting with "<html>" or any text of 10 or more characters
								// hides the link, while "2.1.0" against a different current
								// version shows it. Any differing value shows the link, whether it
								// is higher or lower.
								if (trimmed.startsWith("<") || trimmed.length() >= 10 || trimmed.equals(FxApp.VERSION))
									fxHypNewerVersion.setVisible(false);
								else
								{
									fxHypNewerVersion.setVisible(true);
									fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));
								}
							}
						}
					});
				}
			}, null);

		// The open button is visible only when the filedialogs property is true.
		fxBtnOpen.setVisible(FxApp.getApp().getPropertyBool("filedialogs"));
	}

	public void setParent(RootScene rootScene)
	{
		this.rootScene = rootScene;
	}
}
