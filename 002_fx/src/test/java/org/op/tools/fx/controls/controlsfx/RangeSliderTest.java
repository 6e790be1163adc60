/*
 * Tests RangeSlider and RangeSlider3 on the JavaFX thread. It covers dragging thumbs and the range
 * bar with synthetic mouse events, clamping a value between the other thumb and the bounds, and
 * when value listeners see isAdjusting. LibraryViewsTest reuses onFx.
 */
package org.op.tools.fx.controls.controlsfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.junit.BeforeClass;
import org.junit.Test;

public class RangeSliderTest {

    @BeforeClass
    public static void startFx() {
        try {
            // Ignores the IllegalStateException raised when the toolkit already runs from another
            // test class.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    public static void onFx(Runnable r) throws Exception {
        // get() rethrows anything the runnable threw, wrapped in an ExecutionException, and fails
        // after 10 s if the FX thread never runs it.
        FutureTask<Void> t = new FutureTask<>(r, null);
        Platform.runLater(t);
        t.get(10, TimeUnit.SECONDS);
    }

    /** lays the slider out 214 px wide: 14 px thumbs, so 200 px of track */
    static void show(RangeSlider s) {
        // The Scene is not kept. Creating it parents the slider, so applyCss can create the skin
        // and layout can size the thumbs.
        new Scene(new StackPane(s), 214, 30);
        s.getParent().applyCss();
        s.getParent().layout();
    }

    /** fires a mouse event at dx px right of the node's centre (scene coordinates) */
    static void mouse(Node n, EventType<MouseEvent> type, double dx) {
        Bounds b = n.localToScene(n.getBoundsInLocal());
        // Example: with the 200 px track over a range of 0 to 100, each pixel is 0.5 units, so dx
        // = -40 moves a value by -20.
        double x = b.getCenterX() + dx, y = b.getCenterY();
        // The booleans mark the primary button as held and no modifier keys as pressed.
        Event.fireEvent(n, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
        // Lays out again so the next event reads the node's updated position.
        n.getParent().layout();
    }

    @Test
    public void draggingTheHighThumbMovesHighValueWithinLowAndMax() throws Exception {
        onFx(() -> {
            RangeSlider s = new RangeSlider(0, 100, 20, 80);
            show(s);
            Node hi = s.getHighThumb();
            mouse(hi, MouseEvent.MOUSE_PRESSED, 0);
            // 40 px left is 20 units, so high goes from 80 to 60; the tolerance allows for pixel
            // rounding.
            mouse(hi, MouseEvent.MOUSE_DRAGGED, -40);
            assertEquals(60, s.getHighValue(), 0.5);
            // 300 px left would put high far below low 20, so it stops at low.
            mouse(hi, MouseEvent.MOUSE_DRAGGED, -300);
            assertEquals(20, s.getHighValue(), 1e-9);
            // 500 px right is clamped to the maximum 100, and low stays 20.
            mouse(hi, MouseEvent.MOUSE_DRAGGED, 500);
            assertEquals(100, s.getHighValue(), 1e-9);
            assertEquals(20, s.getLowValue(), 1e-9);
        });
    }

    @Test
    public void movingTheRangeOrPushingAValueNotifiesOnceWithTheFinalValues() throws Exception {
        onFx(() -> {
            RangeSlider s = new RangeSlider(0, 100, 20, 40);
            show(s);
            // Reads the skin's rangeBar directly, since the test shares the skin's package.
            Node bar = ((RangeSliderSkin) s.getSkin()).rangeBar;
            List<String> seen = new ArrayList<>();
            s.lowValueProperty().addListener((v, a, b) -> seen.add(s.isAdjusting() + " " + s.getLowValue() + "-" + s.getHighValue()));
            s.highValueProperty().addListener((v, a, b) -> seen.add(s.isAdjusting() + " " + s.getLowValue() + "-" + s.getHighValue()));
            mouse(bar, MouseEvent.MOUSE_PRESSED, 0);
            // 100 px is 50 units, moving 20-40 to 70-90. Listeners see high change first while
            // adjusting is still true, then low with adjusting false. So only the last
            // notification shows final values with adjusting off.
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 100);
            assertEquals("[true 20.0-90.0, false 70.0-90.0]", seen.toString());
            // 300 px would give 170-190, so the range keeps its width of 20 and stops at 80-100.
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 300);
            assertEquals(80, s.getLowValue(), 1e-9);
            assertEquals(100, s.getHighValue(), 1e-9);
            seen.clear();
            // High 10 below low 20 pushes low down to 10. Again high changes while adjusting is
            // true and the last change has it false.
            s.setHighValue(10);
            assertEquals("[true 10.0-10.0, false 10.0-10.0]", seen.toString());
            assertFalse(s.isAdjusting());
        });
    }

    @Test
    public void rangeSlider3KeepsLowMidHighInOrder() throws Exception {
        onFx(() -> {
            RangeSlider3 s = new RangeSlider3(0, 1, 0, 1, 0.5);
            // Raising low above mid pushes mid up to 0.8, while high stays at 1.
            s.setLowValue(0.8);
            assertEquals(0.8, s.getMidValue(), 1e-9);
            assertEquals(1, s.getHighValue(), 1e-9);
            // Lowering high below both pulls low and mid down to 0.3.
            s.setHighValue(0.3);
            assertEquals(0.3, s.getLowValue(), 1e-9);
            assertEquals(0.3, s.getMidValue(), 1e-9);
            // A high value above the maximum is clamped to 1.
            s.setHighValue(2);
            assertEquals(1, s.getHighValue(), 1e-9);
            s.setSnapToTicks(true);
            s.setMajorTickUnit(0.1);
            s.setMinorTickCount(0);
            s.getLowThumb();
            RangeSliderBehavior b = ((RangeSlider3Skin) s.getSkin()).getBehavior();
            // Thumb 1 is the middle one. With snapping to 0.1 ticks and no minor ticks, 0.66 snaps
            // to 0.7.
            b.thumbDragged(1, 0.66);
            assertEquals(0.7, s.getMidValue(), 1e-9);
            // 1.5 is past the maximum and high, so mid stops at 1 and low stays at or below it.
            b.thumbDragged(1, 1.5);
            assertEquals(1, s.getMidValue(), 1e-9);
            assertTrue(s.getLowValue() <= s.getMidValue());
        });
    }
}
