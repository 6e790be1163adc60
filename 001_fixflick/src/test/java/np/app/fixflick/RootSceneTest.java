package np.app.fixflick;

import static np.app.fixflick.FxTestKit.ffmpeg;
import static np.app.fixflick.FxTestKit.fx;
import static np.app.fixflick.FxTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.control.ListWidgetJobsViewBasic;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoPlayerMiniV;
import np.app.fixflick.control.VideoPlayerV;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.view.ListCellJobsViewBasic;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.player.VideoPlayerC;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * All tests share one running app, so jobs and options left by earlier tests stay and counts are
 * compared with their values before.
 */
public class RootSceneTest {

	private static RootScene scene;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the start job as the program runs it */
	@BeforeClass
	public static void startApp() throws Exception {
		FxTestKit.start();
		scene = fx(() -> {
			new FxAppLaunch().start(new Stage());
			return (RootScene) FxApp.getApp().getMainStage().getScene();
		});
	}

	/** later test classes create jobs without the app's settings store */
	@AfterClass
	public static void detachPersistor() {
		Job.setPersistor(null);
	}

	@Test
	public void startShowsMainWindowAndCreatesDb() throws Exception {
		// Each main part of the window is found by its style class.
		for (String part : new String[] { ".header", ".toolbar", ".view-tabs", ".jobs-list", ".jobs-list-thumbs", ".export-pane", ".overlay-pane" })
			assertNotNull(part, scene.getRoot().lookup(part));
		assertTrue(fx(() -> scene.getStage().isShowing()));
		assertEquals(JavaApplication.getLabel("notrial"), ((Hyperlink) scene.getRoot().lookup(".license-link")).getText());
		// The database is created under APPDATA, not in the home folder.
		assertTrue(new File(System.getenv("APPDATA"), "liquivid/liquivid.db3").isFile());
		assertEquals("3", AppOptionsStore.getInstance().getOption(1));
	}

	@Test
	public void createJobsAddsVideosAndPhotosOnceAndRefusesOtherFiles() throws Exception {
		// 1 s at 10 fps gives a 64x48 test pattern of 10 frames.
		File video = ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-pix_fmt", "yuv420p");
		File photo = ffmpeg(new File(tmp.getRoot(), "photo.png"), "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
		File text = tmp.newFile("notes.txt");
		Files.writeString(text.toPath(), "no video");
		// Read first, so that the test holds whatever earlier tests counted.
		int videos = AppOptionsStore.getInstance().getOptionAsInt(58), photos = AppOptionsStore.getInstance().getOptionAsInt(59);
		int size = scene.getAllJobs().size();

		// The video is listed twice and the text file is refused. The refusal waits in a dialog
		// that names the file.
		fx(() -> { scene.createJobs(Arrays.asList(video, photo, text, video)); return null; });
		waitFor("error dialog naming the text file", () -> closeDialog(n -> String.valueOf(((Labeled) n).getText()).contains(text.getPath())));
		// The video counts once and the photo once.
		assertEquals(size + 2, (int) fx(() -> scene.getAllJobs().size()));
		// A file already in the list is not added again.
		fx(() -> { scene.createJobs(Arrays.asList(photo)); return null; });
		assertEquals(size + 2, (int) fx(() -> scene.getAllJobs().size()));
		// Each counter grows by one, and the duplicate is not counted.
		assertEquals(videos + 1, AppOptionsStore.getInstance().getOptionAsInt(58));
		assertEquals(photos + 1, AppOptionsStore.getInstance().getOptionAsInt(59));
		List<String> saved = Arrays.asList(MiscDataStore.getInstance().getOptionAsArray(12300));
		assertTrue(saved.toString(), saved.contains(video.getPath()) && saved.contains(photo.getPath()));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void undoRestoresThePreviousSelection() throws Exception {
		File a = ffmpeg(new File(tmp.getRoot(), "a.png"), "-f", "lavfi", "-i", "color=c=blue:s=64x48", "-frames:v", "1");
		File b = ffmpeg(new File(tmp.getRoot(), "b.png"), "-f", "lavfi", "-i", "color=c=green:s=64x48", "-frames:v", "1");
		fx(() -> { scene.createJobs(Arrays.asList(a, b)); return null; });
		waitFor("jobs added", () -> job(b) != null);
		// The sleep lets those pushes finish first, so that the undo below reverts the selection
		// and not a settings save.
		Thread.sleep(500); // settings saves of the new jobs push their own undo steps
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		ListView<JobModel> advanced = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list-thumbs");
		JobModel ja = fx(() -> job(a)), jb = fx(() -> job(b));

		// Two selections in a row make two undo steps, and one undo goes back to the first.
		fx(() -> {
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(ja));
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(jb));
			return null;
		});
		// The Advanced list follows the Basic list's selection.
		assertEquals(jb, fx(() -> advanced.getSelectionModel().getSelectedItem()));
		fx(() -> { JavaApplication.getApp().getUndoRedo().undo(); return null; });
		assertEquals(Arrays.asList(ja), fx(() -> new ArrayList<>(basic.getSelectionModel().getSelectedItems())));
		assertEquals(ja, fx(() -> advanced.getSelectionModel().getSelectedItem()));
	}

	/** the other view still holds the removed job's index while the first one moves on */
	@SuppressWarnings("unchecked")
	@Test
	public void removingTheSelectedLastJobSelectsAnotherInBothViews() throws Exception {
		File c = ffmpeg(new File(tmp.getRoot(), "c.png"), "-f", "lavfi", "-i", "color=c=white:s=64x48", "-frames:v", "1");
		fx(() -> { scene.createJobs(Arrays.asList(c)); return null; });
		waitFor("job added", () -> job(c) != null);
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		ListView<JobModel> advanced = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list-thumbs");
		List<Throwable> errors = new ArrayList<>();
		fx(() -> {
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(job(c)));
			// Exceptions thrown by list listeners during the remove are collected here and must be
			// none. The handler is reset right after.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)); // list listeners report here
			scene.getAllJobs().remove(job(c));
			Thread.currentThread().setUncaughtExceptionHandler(null);
			return null;
		});
		assertEquals(new ArrayList<Throwable>(), errors);
		waitFor("both views select the same remaining job", () -> basic.getSelectionModel().getSelectedItem() != null
				&& basic.getSelectionModel().getSelectedItem() == advanced.getSelectionModel().getSelectedItem());
	}

	/** Delete removes the selected job, also when its row was scrolled away and its cell now shows another job */
	@SuppressWarnings("unchecked")
	@Test
	public void deleteRemovesTheSelectedJobAfterScrolling() throws Exception {
		File photo = ffmpeg(new File(tmp.getRoot(), "del.png"), "-f", "lavfi", "-i", "color=c=gray:s=64x48", "-frames:v", "1");
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 12; i++) // more rows than cells: scrolling to the end shows the first row's cell with another job
			files.add(Files.copy(photo.toPath(), new File(tmp.getRoot(), "del" + i + ".png").toPath()).toFile());
		fx(() -> { scene.createJobs(files); return null; });
		waitFor("jobs added", () -> job(files.get(11)) != null);
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		JobModel first = fx(() -> job(files.get(0)));
		// Scrolled into view first, so that the selected job gets a cell.
		fx(() -> { basic.scrollTo(first); basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(first)); return null; });
		waitFor("the selected job's cell", () -> ListCellJobsViewBasic.getWidget(first) != null);
		fx(() -> { basic.scrollTo(basic.getItems().size() - 1); return null; });
		Thread.sleep(300); // layout pulses reuse the cells
		// Delete is handled on key release.
		fx(() -> { basic.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DELETE, false, false, false, false)); return null; });
		waitFor("selected job removed", () -> job(files.get(0)) == null);
		Thread.sleep(300);
		// Only the selected job goes, not the one its reused cell now shows.
		for (File f : files.subList(1, 12))
			assertNotNull(f.getName(), fx(() -> job(f)));
	}

	/** selection steps are those of the shown view; after each undo/redo Start counts the shown selection */
	@SuppressWarnings("unchecked")
	@Test
	public void selectionUndoActsOnTheShownViewAndStartCountsIt() throws Exception {
		List<File> files = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			files.add(ffmpeg(new File(tmp.getRoot(), "sel" + i + ".png"), "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1"));
		fx(() -> { scene.createJobs(files); return null; });
		waitFor("jobs added", () -> job(files.get(2)) != null);
		Thread.sleep(500); // settings saves of the new jobs push their own undo steps
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		Button start = scene.getExportPane().fxBtnStart;
		fx(() -> {
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(job(files.get(0))));
			scene.getAllJobs().remove(job(files.get(0))); // the hidden Advanced list moves its selection too
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(job(files.get(1))));
			basic.getSelectionModel().select(job(files.get(2)));
			return null;
		});
		Thread.sleep(300);
		// Undo, redo, undo, undo. After each step, Start reads "Start (n)", or just "Start" when
		// nothing is selected.
		for (boolean undo : new boolean[] { true, false, true, true }) {
			fx(() -> { if (undo) JavaApplication.getApp().getUndoRedo().undo(); else JavaApplication.getApp().getUndoRedo().redo(); return null; });
			Thread.sleep(100);
			int shown = fx(() -> basic.getSelectionModel().getSelectedItems().size());
			assertEquals(JavaApplication.getLabel("start") + (shown == 0 ? "" : " (" + shown + ")"), fx(() -> start.getText()));
		}
	}

	/** a setting is saved in the background, read back by a new job of the file, and undone and redone */
	@Test
	public void settingsPersistAndUndo() throws Exception {
		// A name no earlier run used, so no stored settings are read back.
		File video = ffmpeg(fresh(".mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-pix_fmt", "yuv420p");
		Job job = Job.getJob(video.getPath());
		// Set off the FX thread, and saved in the background.
		job.getJobParts().jpColor.setExposure(1.5);
		waitFor("setting saved", () -> Job.getJob(video.getPath()).getJobParts().jpColor.getExposure() == 1.5);
		Thread.sleep(300); // the writer pushes the undo step after writing
		fx(() -> { JavaApplication.getApp().getUndoRedo().undo(); return null; });
		// The undo changes the job at once, while saving it again happens in the background.
		assertEquals(0, job.getJobParts().jpColor.getExposure(), 1e-9);
		waitFor("undone setting saved", () -> Job.getJob(video.getPath()).getJobParts().jpColor.getExposure() == 0);
		fx(() -> { JavaApplication.getApp().getUndoRedo().redo(); return null; });
		assertEquals(1.5, job.getJobParts().jpColor.getExposure(), 1e-9);
	}

	/** the Advanced tab opens a video editor: frame step, a new cut section starting at the shown frame, kept in order by End */
	@Test
	public void advancedViewStepsAndCutsAtTheShownFrame() throws Exception {
		// 2 s at 10 fps gives 20 frames.
		File video = ffmpeg(fresh(".mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "2", "-pix_fmt", "yuv420p");
		fx(() -> { scene.createJobs(Arrays.asList(video)); return null; });
		waitFor("job added", () -> job(video) != null);
		try {
			VideoPlayerV player = openInEditor(video);
			VideoEditor editor = player.getVideoEditor();
			assertNotNull(scene.getRoot().lookup(".video-editor"));
			Image before = fx(() -> player.fxImgVideo.getImage());
			// The shown frame's number is getShowingFrameIndex() - 1, the frame the new section
			// must start at.
			int first = fx(() -> player.getShowingFrameIndex() - 1);
			int shown = fx(() -> { player.fxBtnNextFrame.fire(); return player.getShowingFrameIndex() - 1; });
			assertEquals(first + 1, shown);
			waitFor("next frame shown", () -> player.fxImgVideo.getImage() != before);
			Job job = fx(() -> { editor.fxHandleBtnAddSection(); return job(video).getJob(); });
			// The job's own section plus the new one.
			assertEquals(2, job.getCutSections().size());
			CutSection added = job.getCutSections().get(1);
			// The row is shown a little later, and its Start button takes the shown frame.
			waitFor("start button of the new section", () -> sectionButton(editor, added, "#fxBtnStart"));
			assertEquals(shown, added.getStartFrame());

			// End at frame 5, then Start at frame 15: the slider pushes the end along, and so does the section
			fx(() -> { player.goToFrame(5, true); return sectionButton(editor, added, "#fxBtnEnd"); });
			// End is exclusive: set at frame 5, it becomes 6.
			assertEquals(6, added.getEndFrame());
			fx(() -> { player.goToFrame(15, true); return sectionButton(editor, added, "#fxBtnStart"); });
			assertEquals(15, added.getStartFrame());
			// Start at 15 is past the end of 6, so the end moves along to 15 and leaves an empty
			// section.
			assertEquals(15, added.getEndFrame());
		} finally {
			// Later tests look up the Basic list and expect that view.
			showBasicView();
		}
	}

	/**
	 * A camera profile made while an editor of the job is open and picked in the Basic view stays picked when the job
	 * changes; an editor replaced by another one no longer writes its controls into the job.
	 */
	@Test
	public void pickedCameraStaysAndReplacedEditorsKeepOut() throws Exception {
		File[] ab = addTwoVideos("64x48");
		File a = ab[0], b = ab[1];
		JobModel jm = fx(() -> job(a));
		// A unique camera name, deleted again in finally.
		String cam = "cam " + System.nanoTime();
		try {
			openInEditor(a);
			// An identity camera matrix with zero distortion is enough for a profile that can be
			// picked.
			new UserCameras().saveCamera(cam, new CalibData(new Size(64, 48), Mat.eye(3, 3, CvType.CV_64F), Mat.zeros(1, 5, CvType.CV_64F)));
			fx(() -> { jm.getCamera().set(cam); jm.getFixFisheye().set(true); return null; }); // the Lens popover
			fx(() -> { jm.getFixSharpen().set(true); return null; }); // a Basic toggle
			assertEquals(cam, fx(() -> jm.getCamera().get()));
			assertEquals(cam, jm.getJob().getJobParts().jpFisheye.getCamera().getDisplayName());

			// The observer count must not grow when another editor replaces this one.
			int openClObservers = LwjglClProcessor.getInstance().observersOpenClUserDisabled.size();
			openInEditor(b); // replaces the editor of a, whose size fields still say 64 x 48
			assertEquals(openClObservers, LwjglClProcessor.getInstance().observersOpenClUserDisabled.size());
			// These changes reach the job after the switch, so the replaced editor's 64x48 fields
			// must leave the camera as it is.
			fx(() -> { jm.setOutSizeExactly(new Size(32, 24)); jm.getOutFormat().set(OutputSettings.OUT_FORMAT_AVI); return null; }); // the Output popover
			assertEquals(32, (int) fx(() -> jm.getOutWidth().get()));
			assertEquals(cam, fx(() -> jm.getCamera().get()));
		} finally {
			showBasicView();
			new UserCameras().deleteCameras(List.of(cam));
		}
	}

	/**
	 * Right after a job switch the filters panel shows its sections where they stay (no empty band below them), so the
	 * first click on Deinterlace, which lays the panel out again, hits it.
	 */
	@Test
	public void filtersPanelIsLaidOutRightAfterAJobSwitch() throws Exception {
		File[] ab = addTwoVideos("160x120");
		File a = ab[0], b = ab[1];
		Pane editorHost = (Pane) scene.getRoot().lookup("#fxHbox");
		// the recommended size is shown before the first layout, as when its worker ends first (else it lays the panel out again)
		ListChangeListener<Node> recommendedSize = c -> {
			VideoPlayerV player = (VideoPlayerV) VideoPlayerC.getInstance().getUi();
			if (player.getJob() == job(b).getJob())
				player.getVideoEditor().getFiltersPanel().fxHypRecSize.setText(StringTools.toSizeString(160, 120));
		};
		try {
			openInEditor(a);
			fx(() -> { editorHost.getChildren().addListener(recommendedSize); return null; });
			Node box = openInEditor(b).getVideoEditor().getFiltersPanel().fxChkDeinterlace;
			Callable<String> shown = () -> {
				Parent p = box.getParent();
				while (!(p instanceof ScrollPane))
					p = p.getParent();
				// The box's y in the scene and the content height, compared as one string before
				// and after a new layout.
				return box.localToScene(0, 0).getY() + " in " + ((ScrollPane) p).getContent().getLayoutBounds().getHeight();
			};
			// a press in the panel lays it out again
			assertEquals(fx(shown), fx(() -> { box.getParent().requestLayout(); scene.getRoot().layout(); return shown.call(); }));
		} finally {
			fx(() -> { editorHost.getChildren().removeListener(recommendedSize); return null; });
			showBasicView();
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void basicViewToggleSwitchesThePart() throws Exception {
		File photo = ffmpeg(fresh(".png"), "-f", "lavfi", "-i", "color=c=yellow:s=64x48", "-frames:v", "1");
		fx(() -> { scene.createJobs(Arrays.asList(photo)); return null; });
		waitFor("job added", () -> job(photo) != null);
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		JobModel jm = fx(() -> job(photo));
		fx(() -> { basic.scrollTo(jm); return null; });
		waitFor("the job's cell", () -> ListCellJobsViewBasic.getWidget(jm) != null);
		ToggleButton sharpen = ((ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget(jm)).fxTbSharpen;
		// Fired twice, the part is switched on and then off.
		fx(() -> { sharpen.fire(); return null; });
		assertTrue(jm.getJob().getJobParts().jpSharpen.isEnabled());
		fx(() -> { sharpen.fire(); return null; });
		assertFalse(jm.getJob().getJobParts().jpSharpen.isEnabled());
	}

	/** Play on the mini player of a video that needs an analysis plays once the analysis is done */
	@SuppressWarnings("unchecked")
	@Test
	public void miniPlayerPlaysAfterItsAnalysis() throws Exception {
		File video = ffmpeg(fresh(".mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "3", "-pix_fmt", "yuv420p");
		fx(() -> { scene.createJobs(Arrays.asList(video)); return null; });
		waitFor("job added", () -> job(video) != null);
		JobModel jm = fx(() -> job(video));
		fx(() -> { jm.getFixFlicker().set(true); ((ListView<JobModel>) scene.getRoot().lookup(".jobs-list")).scrollTo(jm); return null; });
		// The flicker fix needs an analysis before the video can play.
		assertTrue(jm.getJob().getJobParts().needsAnalysis());
		Node[] play = new Node[1];
		waitFor("the row's play button", () -> ListCellJobsViewBasic.getWidget(jm) != null
				&& (play[0] = ((ListWidgetJobsViewBasic) ListCellJobsViewBasic.getWidget(jm)).fxHboxTnContainer.lookup(".mini-play-button")) != null);
		try {
			// Sent with runLater, not fx(), because the click does not return until the analysis
			// is done.
			Platform.runLater(() -> Event.fireEvent(play[0], new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null))); // the analysis dialog waits until done
			waitFor("the row's mini player plays", () -> VideoPlayerC.getInstance().isPlaying() && VideoPlayerC.getInstance().getUi() instanceof VideoPlayerMiniV
					&& ((VideoPlayerMiniV) VideoPlayerC.getInstance().getUi()).fxRootPane.getScene() == scene);
			assertFalse(jm.getJob().getJobParts().needsAnalysis());
		} finally {
			// Later tests start with no player running.
			VideoPlayerC.getInstance().stop();
		}
	}

	/** "Disable OpenCL" in Settings holds for the processor of the next start */
	@Test
	public void settingsKeepOpenClDisabledForTheNextStart() throws Exception {
		CheckBox[] box = new CheckBox[1];
		try {
			// The settings dialog does not return until closed, so it is opened with runLater.
			Platform.runLater(settingsButton()::fire);
			waitFor("settings dialog", () -> (box[0] = (CheckBox) dialogNode(".check-box", n -> true)) != null);
			fx(() -> {
				box[0].setSelected(true);
				((Button) dialogNode(".button", n -> JavaApplication.getLabel("close").equals(((Button) n).getText()))).fire();
				return null;
			});
			// A new processor reads the stored choice, as it would at the next start.
			assertTrue(new LwjglClProcessor().isUserDisabled());
		} finally {
			// Later tests run with OpenCL allowed again.
			LwjglClProcessor.getInstance().setUserDisabled(false);
		}
	}

	/** the Settings dialog stores the language (option 55) that FxTools' bundle then uses */
	@SuppressWarnings("unchecked")
	@Test
	public void settingsStoreTheChosenLanguage() throws Exception {
		String before = AppOptionsStore.getInstance().getOption(55);
		// Starts with no stored language, whatever earlier runs left.
		AppOptionsStore.getInstance().setOption(55, (String) null);
		ListView<String>[] langs = new ListView[1];
		try {
			Platform.runLater(settingsButton()::fire); // the dialogs wait until closed
			waitFor("settings dialog", () -> (langs[0] = (ListView<String>) dialogNode(".list-view", n -> ((ListView<?>) n).getItems().contains("Deutsch"))) != null);
			// Each choice shows a restart note, which is closed before the next choice.
			for (String lang : new String[] { "Deutsch", JavaApplication.getLabel("auto") }) {
				Platform.runLater(() -> langs[0].getSelectionModel().select(lang));
				waitFor("restart note", () -> closeDialog(n -> JavaApplication.getLabel("langmsg").equals(((Labeled) n).getText())));
				if (lang.equals("Deutsch")) {
					assertEquals("de", AppOptionsStore.getInstance().getOption(55));
					assertEquals("Sprache", FxTools.getBundle().getString("lang"));
				}
			}
			// "auto" stores null, which is read back as the string "null".
			assertEquals("null", AppOptionsStore.getInstance().getOption(55));
			assertEquals(Locale.getDefault(), FxTools.getLocale());
		} finally {
			// Restores the language found before the test.
			AppOptionsStore.getInstance().setOption(55, before);
			// Hides the dialog only when the test got as far as finding it.
			if (langs[0] != null)
				fx(() -> { langs[0].getScene().getWindow().hide(); return null; });
		}
	}

	/** @return two one-second videos of that size (a test pattern each), added as jobs */
	private File[] addTwoVideos(String size) throws Exception {
		// testsrc and testsrc2 give the two videos different content. The second file's name is
		// fixed within the test's folder.
		File a = ffmpeg(fresh(".mp4"), "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10", "-t", "1", "-pix_fmt", "yuv420p");
		File b = ffmpeg(new File(tmp.getRoot(), "other.mp4"), "-f", "lavfi", "-i", "testsrc2=size=" + size + ":rate=10", "-t", "1", "-pix_fmt", "yuv420p");
		fx(() -> { scene.createJobs(Arrays.asList(a, b)); return null; });
		waitFor("jobs added", () -> job(a) != null && job(b) != null);
		return new File[] { a, b };
	}

	/** shows the video in the Advanced view: @return its editor's player once it shows a frame */
	@SuppressWarnings("unchecked")
	private static VideoPlayerV openInEditor(File video) throws Exception {
		TabPane tabs = (TabPane) scene.getRoot().lookup(".view-tabs");
		ListView<JobModel> advanced = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list-thumbs");
		fx(() -> {
			tabs.getSelectionModel().select(1);
			advanced.getSelectionModel().clearAndSelect(advanced.getItems().indexOf(job(video)));
			return null;
		});
		waitFor("the editor's player shows a frame", () -> VideoPlayerC.getInstance().getUi() instanceof VideoPlayerV
				&& ((VideoPlayerV) VideoPlayerC.getInstance().getUi()).getJob() == job(video).getJob()
				&& ((VideoPlayerV) VideoPlayerC.getInstance().getUi()).fxImgVideo.getImage() != null);
		return (VideoPlayerV) VideoPlayerC.getInstance().getUi();
	}

	private static Button settingsButton() throws Exception {
		return (Button) fx(() -> scene.getRoot().lookupAll(".toolbar-button").stream()
				.filter(n -> JavaApplication.getLabel("settings").equals(((Button) n).getText())).findFirst().get());
	}

	private static void showBasicView() throws Exception {
		fx(() -> { ((TabPane) scene.getRoot().lookup(".view-tabs")).getSelectionModel().select(0); return null; });
	}

	/** fires the button of the section's row in the editor: @return false when the row is not shown yet */
	@SuppressWarnings("unchecked")
	private static boolean sectionButton(VideoEditor editor, CutSection section, String id) {
		for (Node n : editor.fxListCutSections.lookupAll(id)) {
			Parent cell = n.getParent();
			while (!(cell instanceof ListCell))
				cell = cell.getParent();
			if (((ListCell<CutSectionModel>) cell).getItem().getCutSection() == section) {
				((Button) n).fire();
				return true;
			}
		}
		return false;
	}

	/** settings are stored by file name and size: a name that no earlier run used */
	private File fresh(String ext) {
		// The temporary folder's name differs per test, so the file name is new.
		return new File(tmp.getRoot(), tmp.getRoot().getName() + ext);
	}

	/** the first node of another shown window that the selector finds and the test accepts, or null */
	private static Node dialogNode(String selector, Predicate<Node> test) {
		// Iterates over a copy, as the shown windows may change meanwhile.
		for (Window w : new ArrayList<>(Window.getWindows()))
			if (w != scene.getWindow() && w.isShowing())
				for (Node n : w.getScene().getRoot().lookupAll(selector))
					if (test.test(n))
						return n;
		return null;
	}

	/** hides the dialog with such a label */
	private static boolean closeDialog(Predicate<Node> label) {
		Node n = dialogNode(".label", label);
		if (n != null)
			n.getScene().getWindow().hide();
		return n != null;
	}

	private static JobModel job(File f) {
		for (JobModel jm : scene.getAllJobs())
			if (jm.getJob().getFileName().equals(f.getPath()))
				return jm;
		return null;
	}
}
