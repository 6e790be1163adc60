/*
 * Draws a RangeSlider as a horizontal track, a range bar and thumbs, and turns mouse and key input
 * into positions (fractions of the track) for a RangeSliderBehavior. A press on a thumb or the bar
 * records the pointer's start point and the child's start fraction; each drag event adds the
 * pointer's travel divided by the track width to that fraction, so the behavior gets absolute
 * positions, not deltas. Focus listeners set focusedChild, which the shared key handler reads to
 * choose what the arrow keys move. Changes of the values, min or max request a layout, and
 * layoutChildren stores the geometry that place() and placeThumb() read.
 */
package org.op.tools.fx.controls.controlsfx;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * Skin of the RangeSlider: a track, the range bar between the low and the high thumb, and the thumbs.
 * The thumbs and the range bar are dragged with the mouse, the focused one moves with the arrow keys.
 * Default colours and sizes are set in code, so that style sheets (classes track, range-bar, thumb,
 * low-thumb, high-thumb) can override them.
 */
public class RangeSliderSkin extends SkinBase<RangeSlider> {

    /**
     * Package-visible so that RangeSlider can return the thumbs and RangeSlider3Skin can reuse
     * them.
     */
    StackPane track;
    StackPane lowThumb;
    StackPane highThumb;
    StackPane rangeBar;
    /** drag start in the slider's coordinates */
    Point2D dragStart;
    /** position (fraction of the track) of the dragged child before the drag */
    double dragStartPosition;
    /** the child the arrow keys move */
    RangeSliderBehavior.FocusedChild focusedChild = RangeSliderBehavior.FocusedChild.NONE;

    private final RangeSliderBehavior behavior;
    /**
     * Tick marks as one path, rebuilt on every layout.
     */
    private final Path ticks = new Path();

    // geometry of the last layout
    private double left, top, height, trackLength, thumbAlong;

    public RangeSliderSkin(final RangeSlider slider) {
        super(slider);
        behavior = new RangeSliderBehavior(slider);
        track = pane("track", "#d0d0d0", "#9a9a9a", 6, 6);
        rangeBar = pane("range-bar", "#4a90d9", "#2f6fb3", 6, 6);
        lowThumb = pane("low-thumb", "#f6f6f6", "#707070", 14, 14);
        highThumb = pane("high-thumb", "#f6f6f6", "#707070", 14, 14);
        // pane() replaces the style classes, so the shared thumb class is added only afterwards.
        lowThumb.getStyleClass().add("thumb");
        highThumb.getStyleClass().add("thumb");
        rangeBar.setCursor(Cursor.HAND);
        ticks.setStroke(Color.GRAY);
        // The order gives the stacking: ticks lowest, thumbs above the bar, and the high thumb
        // above the low one when both sit on the same value.
        getChildren().addAll(ticks, track, rangeBar, lowThumb, highThumb);

        // The track is laid out exactly trackLength wide, so x over width is the fraction, e.g. a
        // press at 50 on a 200 wide track gives 0.25.
        track.setOnMousePressed(e -> behavior.trackPressed(e.getX() / track.getWidth()));
        // Starting from the thumb's value rather than the pointer keeps a thumb grabbed off-centre
        // from jumping.
        lowThumb.setOnMousePressed(e -> startDrag(lowThumb, e, getSkinnable().getLowValue()));
        lowThumb.setOnMouseDragged(e -> behavior.thumbDragged(0, dragPosition(lowThumb, e)));
        highThumb.setOnMousePressed(e -> startDrag(highThumb, e, getSkinnable().getHighValue()));
        highThumb.setOnMouseDragged(new HighThumbDragHandler());
        // The bar's drag starts from the low value because rangeBarDragged moves the range so that
        // the low value reaches the position.
        rangeBar.setOnMousePressed(e -> startDrag(rangeBar, e, getSkinnable().getLowValue()));
        rangeBar.setOnMouseDragged(e -> behavior.rangeBarDragged(dragPosition(rangeBar, e)));

        // Only gaining focus sets focusedChild; key events reach only focused nodes, so the last
        // child to gain focus is the one the keys act on.
        lowThumb.focusedProperty().addListener((v, was, is) -> {
            if (is)
                focusedChild = RangeSliderBehavior.FocusedChild.LOW_THUMB;
        });
        highThumb.focusedProperty().addListener((v, was, is) -> {
            if (is)
                focusedChild = RangeSliderBehavior.FocusedChild.HIGH_THUMB;
        });
        rangeBar.focusedProperty().addListener((v, was, is) -> {
            if (is)
                focusedChild = RangeSliderBehavior.FocusedChild.RANGE_BAR;
        });

        EventHandler<KeyEvent> keys = e -> {
            KeyCode c = e.getCode();
            // Right and Up step up, Left and Down step down; other keys give 0 and are left
            // unconsumed.
            int dir = (c == KeyCode.RIGHT || c == KeyCode.UP) ? 1 : (c == KeyCode.LEFT || c == KeyCode.DOWN) ? -1 : 0;
            if (dir != 0) {
                behavior.increment(focusedChild, dir);
                // Consumed so that the arrow key goes no further once it has moved a value.
                e.consume();
            }
        };
        lowThumb.setOnKeyPressed(keys);
        highThumb.setOnKeyPressed(keys);
        rangeBar.setOnKeyPressed(keys);

        for (int i = 0; i < slider.values.length; i++) {
            // Any value change re-places the thumbs and the bar.
            registerChangeListener(slider.values[i], e -> getSkinnable().requestLayout());
        }
        registerChangeListener(slider.minProperty(), e -> getSkinnable().requestLayout());
        registerChangeListener(slider.maxProperty(), e -> getSkinnable().requestLayout());
        registerChangeListener(slider.disabledProperty(), e -> updateOpacity());
        updateOpacity();
    }

    final void updateOpacity() {
        // 0.4 while disabled; only the children present at the call are updated.
        for (Node n : getChildren())
            n.setOpacity(getSkinnable().isDisabled() ? 0.4 : 1);
    }

    RangeSliderBehavior getBehavior() {
        return behavior;
    }

    static StackPane pane(String styleClass, String fill, String stroke, double w, double h) {
        StackPane pane = new StackPane();
        pane.getStyleClass().setAll(styleClass);
        // Half the smaller side rounds the ends fully, so a 14 by 14 thumb becomes a circle of
        // radius 7.
        CornerRadii radii = new CornerRadii(Math.min(w, h) / 2);
        pane.setBackground(new Background(new BackgroundFill(Color.web(fill), radii, Insets.EMPTY)));
        pane.setBorder(new Border(new BorderStroke(Color.web(stroke), BorderStrokeStyle.SOLID, radii, BorderWidths.DEFAULT)));
        pane.setPrefSize(w, h);
        return pane;
    }

    /** focuses the pressed child and remembers where its drag starts */
    final void startDrag(Node node, MouseEvent e, double value) {
        // Focus lets the arrow keys act on the pressed child right away, through its focus
        // listener.
        node.requestFocus();
        // The parent's coordinates are used because the dragged node itself moves under the
        // pointer, so its own coordinates would not measure the travel.
        dragStart = node.localToParent(e.getX(), e.getY());
        dragStartPosition = fraction(value);
    }

    /** the position (fraction of the track) the drag of node has reached */
    final double dragPosition(Node node, MouseEvent e) {
        Point2D ep = node.localToParent(e.getX(), e.getY());
        double len = track.getWidth();
        // E.g. start fraction 0.25 and 50 pixels of travel on a 200 wide track give 0.5; a track
        // of no width keeps the start fraction.
        return len > 0 ? dragStartPosition + (ep.getX() - dragStart.getX()) / len : dragStartPosition;
    }

    /** value as a fraction of the track */
    final double fraction(double value) {
        RangeSlider s = getSkinnable();
        // An empty or inverted range puts every value at the track's start instead of dividing by
        // zero.
        return s.getMax() > s.getMin() ? (value - s.getMin()) / (s.getMax() - s.getMin()) : 0;
    }

    /** places r across the fractions [a, b] of the track, widened by pad on both ends, thick across the track */
    final void place(Region r, double a, double b, double pad, double thick) {
        // The track starts half a thumb in, so thumbs at fraction 0 or 1 stay inside; e.g. x 0,
        // thumbAlong 14, trackLength 140: a 14 wide thumb at 0.5 with pad 7 goes to 0 + 7 + 70 - 7
        // = 70.
        r.resizeRelocate(left + thumbAlong / 2 + a * trackLength - pad, top + (height - thick) / 2, (b - a) * trackLength + 2 * pad, thick);
    }

    final void placeThumb(Region thumb, double value) {
        double fr = fraction(value);
        // With a equal to b, a pad of half the thumb's width centres the thumb on the value's
        // point.
        place(thumb, fr, fr, thumb.prefWidth(-1) / 2, thumb.prefHeight(-1));
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        RangeSlider s = getSkinnable();
        left = x;
        top = y;
        height = h;
        // The low thumb's width serves for all thumbs; the track is shorter than the width by one
        // thumb, never below 0.
        thumbAlong = lowThumb.prefWidth(-1);
        trackLength = Math.max(0, w - thumbAlong);
        // The range bar is given the track's thickness so that it covers the track.
        double thick = track.prefHeight(-1);
        place(track, 0, 1, 0, thick);
        place(rangeBar, fraction(s.getLowValue()), fraction(s.getHighValue()), 0, thick);
        placeThumb(lowThumb, s.getLowValue());
        placeThumb(highThumb, s.getHighValue());

        ticks.getElements().clear();
        double unit = s.getMajorTickUnit();
        // A positive unit keeps the loop finite, and the limit of 1000 ticks bounds the path's
        // size.
        if (s.isShowTickMarks() && unit > 0 && (s.getMax() - s.getMin()) / unit < 1000) {
            // Ticks begin 1 pixel below the thumb's lower edge and are 4 pixels long.
            double across = lowThumb.prefHeight(-1) / 2 + 1;
            // The small tolerance keeps the tick at max despite rounding in the summed steps; min
            // 0, max 100, unit 25 gives ticks at 0, 25, 50, 75 and 100.
            for (double v = s.getMin(); v <= s.getMax() + unit / 1e6; v += unit) {
                double along = thumbAlong / 2 + fraction(v) * trackLength;
                ticks.getElements().addAll(new MoveTo(x + along, y + h / 2 + across), new LineTo(x + along, y + h / 2 + across + 4));
            }
        }
    }

    /** the size across the track: the thumb and the tick marks */
    private double across() {
        double t = lowThumb.prefHeight(-1);
        // The 10 extra pixels hold the ticks below the centred thumb: with a thumb 14 high the
        // height is 24, and the ticks end at 12 + 7 + 1 + 4 = 24.
        return getSkinnable().isShowTickMarks() ? t + 10 : t;
    }

    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Two thumbs wide, so the track keeps at least one thumb's width.
        return leftInset + rightInset + 2 * lowThumb.prefWidth(-1);
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + bottomInset + across();
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return leftInset + rightInset + 140;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + bottomInset + across();
    }
    /** drags the high thumb along the track */
    private final class HighThumbDragHandler implements EventHandler<MouseEvent> {

        @Override
        public void handle(final MouseEvent e) {

            // Adds the pointer's travel from dragStart, over the track's length, to
            // dragStartPosition, as dragPosition does, and hands the result to the behavior for
            // the last value.
            boolean isHorizontal = getSkinnable().getOrientation() == Orientation.HORIZONTAL;
            double len = isHorizontal ? track.getWidth() : track.getHeight();

            Point2D ep = highThumb.localToParent(e.getX(), e.getY());
            double endX = isHorizontal ? ep.getX() : ep.getY();

            double cx = isHorizontal ? dragStart.getX() : dragStart.getY();
            double delta = isHorizontal ? endX - cx : -(endX - cx);

            getBehavior().highThumbDragged(e, dragStartPosition + (delta / len));

        }
    }
}
