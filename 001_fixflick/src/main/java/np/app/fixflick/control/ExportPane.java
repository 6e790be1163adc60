/*
 * Lets the user pick an output folder, held as a hyperlink's text, and export the jobs selected in
 * the root scene. Start checks that some selected job has work, stops the players and opens the
 * export progress dialog with the job map and folder, then resumes the players. setRootScene must
 * be called before start or the count updates are used. With the "filedialogs" property off, the
 * output row is removed and no folder prompt appears.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.hints.HintButtonStart;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.AppHints;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;

public class ExportPane extends AnchorPane {
	public static final String FXML="/np/app/fixflick/view/ExportPane.fxml";
	@FXML
	public VBox fxVbox;
	@FXML
	public Hyperlink fxHypOutFolder;
	private RootScene rootScene;
	@FXML
	public HBox fxHboxOutput;
	@FXML
	public Button fxBtnStart;

	@FXML
	public void fxHandleBtnBrowse() {
		try {
			DirectoryChooser fileChooser=new DirectoryChooser();
			File file=fileChooser.showDialog(FxApp.getApp().getMainStage());
			if (file != null) {
				fxHypOutFolder.setText(file.getAbsoluteFile().toString());
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
	public void fxHandleBtnStart() {
		ObservableList<JobModel> selJobs=rootScene.getSelectedJobs();
		// Ignored while the root scene reports a modal dialog showing, so a second dialog is not
		// stacked on it.
		if (rootScene.isShowingModalDialog()) {
			return;
		}
		if (!hasJobs(selJobs)) {
			return;
		}
		System.gc();
		PopOverCreator.closeAllPops();
		rootScene.stopPlayers();
		String outFolder=getOutFolder();
		// Checked again because after a prompt getOutFolder returns the hyperlink text unchecked,
		// which may still be unwritable if the chooser was cancelled.
		if (!FileTools.canWriteToFolder(outFolder)) {
			return;
		}
		rootScene.setShowingModalDialog(true);
		FxRootControl root=FxTools.load("/np/app/fixflick/view/ExportProgress.fxml");
		ExportProgressDialog expProgDialog=(ExportProgressDialog)root.controller;
		expProgDialog.setJobs(JobModel.getJobsMap(selJobs), outFolder);
		expProgDialog.showModal(root, rootScene.getStage(), "", StageStyle.TRANSPARENT, true);
		rootScene.setShowingModalDialog(false);
		rootScene.resumePlayers();
	}

	@FXML
	public void fxHandleHypOutFolder() {
		FxBrowser.navigate(new File(fxHypOutFolder.getText()).toURI().toString());
	}

	/**
	 * An unwritable folder counts as empty; only then, and only with file dialogs allowed, is the
	 * user told and the chooser opened.
	 */
	public String getOutFolder() {
		String outFolder=fxHypOutFolder.getText();
		if (!FileTools.canWriteToFolder(outFolder)) {
			outFolder="";
		}
		if (outFolder.length() == 0 && FxApp.getApp().getPropertyBool("filedialogs")) {
			FxDialogs.info(rootScene.getStage(), JavaApplication.getLabel("cnooutfldrt"), JavaApplication.getLabel("cnooutfldrm"));
			fxHandleBtnBrowse();
			return fxHypOutFolder.getText();
		}
		return outFolder;
	}

	@FXML
	public void initialize() {
		if (FxApp.getApp().getPropertyBool("restorefileslist")) {
			ValueRestore.bind(fxHypOutFolder, "jobspane.txtOutputFolder");
		}
		AppHints.getInstance().addHint(new HintButtonStart(this));

		// The hidden row is also removed from the VBox so it takes no layout space.
		boolean permitExport=FxApp.getApp().getPropertyBool("filedialogs");
		fxHboxOutput.setVisible(permitExport);
		if (!permitExport) {
			fxVbox.getChildren().remove(fxHboxOutput);
		}
	}

	/**
	 * True when any job is an image or has at least one enabled cut section; an empty list gives
	 * false. The inner break leaves only the section loop, so later jobs are still scanned, but
	 * the result cannot turn false again.
	 */
	public boolean hasJobs(ObservableList<JobModel> jobs) {
		boolean hasJobs=false;
		for (JobModel job:jobs) {
			if (job.getJob().isImage()) {
				hasJobs=true;
				break;
			}
			for (CutSection section:job.getJob().getCutSections().getList()) {
				if (section.isEnabled()) {
					hasJobs=true;
					break;
				}
			}
		}
		return hasJobs;
	}

	public void setRootScene(RootScene mainScene) {
		this.rootScene=mainScene;
	}

	/**
	 * Exceptions, for example before the root scene is set, are swallowed and the button is left
	 * unchanged.
	 */
	public void updateSelectedItemCount() {
		try {
			int size=rootScene.getSelectedJobs().size();
			updateSelectedItemCount(size);
		} catch (Exception ex) {
		}
	}

	public void updateSelectedItemCount(int size) {
		try {
			// A count of 3 shows the start label followed by " (3)"; zero shows the bare label and
			// disables the button.
			if (size == 0) {
				fxBtnStart.setText(JavaApplication.getLabel("start"));
				fxBtnStart.setDisable(true);
			} else {
				fxBtnStart.setText(JavaApplication.getLabel("start") + " (" + size + ")");
				fxBtnStart.setDisable(false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the option under the same key that initialize binds, and leaves the hyperlink
	 * unchanged when none is stored.
	 */
	public void updateTxtOutputFolder() {
		String val=null;
		int id=UiOptionsStore.getId("jobspane.txtOutputFolder", "text");
		val=UiOptionsStore.getInstance().getOption(id);
		if (val != null) {
			fxHypOutFolder.setText(val);
		}
	}
}
