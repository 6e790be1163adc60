/*
 * Checks that a filter run that throws stops the loading indicator and that the next request
 * starts a new run. The anonymous player stubs setJob and the current image, and its applyFilters
 * counts each call and throws. updateFilters is called twice on the FX thread with a pause
 * between.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.image.ImageView;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.JobModel;

import org.junit.Test;
import org.op.video.processor.Image2Process;

public class PlayerAnchorPaneTest {

	@Test
	public void aFilterFailureEndsTheLoadingUntilTheNextRequest() throws Exception {
		FxTestKit.start();
		AtomicInteger runs = new AtomicInteger();
		// Only the members needed for the filter run are replaced, so no job or image is involved.
		PlayerAnchorPane player = new PlayerAnchorPane() {
			@Override
			public void setJob(JobModel job) {
			}

			@Override
			public Image2Process getCurrentImage() {
				return null;
			}

			@Override
			protected void applyFilters() {
				runs.incrementAndGet();
				throw new IllegalArgumentException("bad parameter");
			}
		};
		// The loading image view is set by hand, since no FXML is loaded.
		player.fxImgLoad = new ImageView();
		FxTestKit.fx(() -> {
			player.updateFilters();
			return null;
		});
		// The filter runs in the background, so the test waits a fixed second before checking.
		Thread.sleep(1000);
		assertEquals(1, runs.get());
		// After the failure the loading indicator is hidden, as read on the FX thread.
		assertFalse(FxTestKit.fx(() -> player.fxImgLoad.isVisible()));

		FxTestKit.fx(() -> {
			player.updateFilters();
			return null;
		});
		// A second request must start a new run; waitFor polls until the count reaches 2.
		FxTestKit.waitFor("tried again", () -> runs.get() == 2);
	}
}
