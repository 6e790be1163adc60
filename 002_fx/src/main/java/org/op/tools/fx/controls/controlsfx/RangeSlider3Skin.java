/*
 * Adds a third, mid thumb to the range slider skin, bound to value index 1 through the shared
 * behavior, so it drags, takes arrow keys and is placed like the low and high thumbs.
 */
package org.op.tools.fx.controls.controlsfx;

import javafx.scene.layout.StackPane;

/**
 * Skin of the RangeSlider3: the RangeSlider's skin plus the mid thumb.
 */
public class RangeSlider3Skin extends RangeSliderSkin {

    final StackPane midThumb = pane("mid-thumb", "#a8a8a8", "#606060", 14, 14);

    public RangeSlider3Skin(final RangeSlider3 slider) {
        super(slider);
        midThumb.getStyleClass().add("thumb");
        midThumb.setOnMousePressed(e -> startDrag(midThumb, e, slider.getMidValue()));
        midThumb.setOnMouseDragged(e -> getBehavior().thumbDragged(1, dragPosition(midThumb, e)));
        // The low thumb's key handler moves whatever focusedChild names, so the focus listener
        // below must set MID_THUMB for the arrow keys to move value 1.
        midThumb.setOnKeyPressed(lowThumb.getOnKeyPressed());
        midThumb.focusedProperty().addListener((v, was, is) -> {
            if (is)
                focusedChild = RangeSliderBehavior.FocusedChild.MID_THUMB;
        });
        getChildren().add(midThumb);
        // Runs again because the super constructor dimmed only the children it had then; without
        // it the mid thumb stays fully opaque on a disabled slider.
        updateOpacity();
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        // Placed after the others and added last, so it is drawn above the range bar and the outer
        // thumbs.
        placeThumb(midThumb, ((RangeSlider3) getSkinnable()).getMidValue());
    }
}
