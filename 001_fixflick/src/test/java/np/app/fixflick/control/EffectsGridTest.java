/*
 * Checks the effects grid that shows one preview tile per library effect for a job and keeps a
 * selected-effect property that can be bound both ways. The test builds the grid into an anchor
 * pane, counts its tiles and drives selection by clicking tiles, writing the bound property and
 * calling select.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxTestKit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.effects.EffectsLibrary;
import org.op.video.job.Job;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class EffectsGridTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tilesSelectAndFollowTheBoundEffectName() throws Exception {
		FxTestKit.start();
		String photo = new File(tmp.getRoot(), "p.jpg").getPath();
		// A small solid-colour photo is enough for the grid to render previews from.
		Imgcodecs.imwrite(photo, new Mat(60, 80, CvType.CV_8UC3, new Scalar(20, 90, 160)));
		Job job = Job.getJob(photo);
		FxTestKit.fx(() -> {
			EffectsGrid grid = new EffectsGrid(null);
			AnchorPane host = new AnchorPane();
			grid.createEffectsGrid(job, host);
			List<String> names = new EffectsLibrary().getEffectNames();
			List<?> tiles = ((Pane) host.getChildren().get(0)).getChildren();
			// Tiles hold one more entry than the effect names; the tile at index 1 belongs to the
			// first name.
			assertEquals(names.size() + 1, tiles.size());
			assertNotNull(((ImageView) ((VBox) tiles.get(1)).getChildren().get(0)).getImage());

			grid.select(names.get(1));
			StringProperty jobEffect = new SimpleStringProperty();
			// bindBidirectional copies the grid's value into jobEffect first, so the earlier
			// select shows up at once.
			jobEffect.bindBidirectional(grid.selectedEffectProperty());
			assertEquals(names.get(1), jobEffect.get());
			VBox first = (VBox) tiles.get(1);
			// The click handler is called directly with a null event, so it must not read its
			// event.
			first.getOnMouseClicked().handle(null);
			assertEquals(names.get(0), jobEffect.get());
			// clicking the selected effect again removes it
			first.getOnMouseClicked().handle(null);
			assertEquals("", jobEffect.get());
			// Writing the bound property flows back into the grid.
			jobEffect.set(names.get(2));
			assertEquals(names.get(2), grid.selectedEffectProperty().get());
			// A name the library does not know clears the selection to the empty string.
			grid.select("no such effect");
			assertEquals("", jobEffect.get());
			return null;
		});
	}
}
