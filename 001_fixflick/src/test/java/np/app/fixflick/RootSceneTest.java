package np.app.fixflick;

import static np.app.fixflick.FxTestKit.ffmpeg;
import static np.app.fixflick.FxTestKit.fx;
import static np.app.fixflick.FxTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.model.JobModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.video.job.Job;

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
		for (String part : new String[] { ".header", ".toolbar", ".view-tabs", ".jobs-list", ".jobs-list-thumbs", ".export-pane", ".overlay-pane" })
			assertNotNull(part, scene.getRoot().lookup(part));
		assertTrue(fx(() -> scene.getStage().isShowing()));
		assertEquals(JavaApplication.getLabel("notrial"), ((Hyperlink) scene.getRoot().lookup(".license-link")).getText());
		assertTrue(new File(System.getenv("APPDATA"), "liquivid/liquivid.db3").isFile());
		assertEquals("3", AppOptionsStore.getInstance().getOption(1));
	}

	@Test
	public void createJobsAddsVideosAndPhotosOnceAndRefusesOtherFiles() throws Exception {
		File video = ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-pix_fmt", "yuv420p");
		File photo = ffmpeg(new File(tmp.getRoot(), "photo.png"), "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
		File text = tmp.newFile("notes.txt");
		Files.writeString(text.toPath(), "no video");
		int videos = AppOptionsStore.getInstance().getOptionAsInt(58), photos = AppOptionsStore.getInstance().getOptionAsInt(59);
		int size = scene.getAllJobs().size();

		fx(() -> { scene.createJobs(Arrays.asList(video, photo, text, video)); return null; });
		waitFor("error dialog naming the text file", () -> {
			for (Window w : new ArrayList<>(Window.getWindows()))
				if (w != scene.getWindow() && w.isShowing())
					for (Node n : w.getScene().getRoot().lookupAll(".label"))
						if (String.valueOf(((Labeled) n).getText()).contains(text.getPath())) {
							w.hide();
							return true;
						}
			return false;
		});
		assertEquals(size + 2, (int) fx(() -> scene.getAllJobs().size()));
		fx(() -> { scene.createJobs(Arrays.asList(photo)); return null; });
		assertEquals(size + 2, (int) fx(() -> scene.getAllJobs().size()));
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
		Thread.sleep(500); // settings saves of the new jobs push their own undo steps
		ListView<JobModel> basic = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list");
		ListView<JobModel> advanced = (ListView<JobModel>) scene.getRoot().lookup(".jobs-list-thumbs");
		JobModel ja = fx(() -> job(a)), jb = fx(() -> job(b));

		fx(() -> {
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(ja));
			basic.getSelectionModel().clearAndSelect(basic.getItems().indexOf(jb));
			return null;
		});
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
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)); // list listeners report here
			scene.getAllJobs().remove(job(c));
			Thread.currentThread().setUncaughtExceptionHandler(null);
			return null;
		});
		assertEquals(new ArrayList<Throwable>(), errors);
		waitFor("both views select the same remaining job", () -> basic.getSelectionModel().getSelectedItem() != null
				&& basic.getSelectionModel().getSelectedItem() == advanced.getSelectionModel().getSelectedItem());
	}

	private static JobModel job(File f) {
		for (JobModel jm : scene.getAllJobs())
			if (jm.getJob().getFileName().equals(f.getPath()))
				return jm;
		return null;
	}
}
