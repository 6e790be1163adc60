package org.op.tools.fx.controls.controlsfx;

import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

final class RangeSliderSkinClosure7 implements EventHandler<MouseEvent> {

    private RangeSliderSkin skin;

    RangeSliderSkinClosure7(final RangeSliderSkin s) {
        this.skin = s;
    }

    @Override
    public final void handle(final MouseEvent e) {

        boolean isHorizontal = ((RangeSlider) skin.getSkinnable()).getOrientation() == Orientation.HORIZONTAL;
        double len = isHorizontal ? skin.f.getWidth() : skin.f.getHeight();

        Point2D ep = skin.m.localToParent(e.getX(), e.getY());
        double endX = isHorizontal ? ep.getX() : ep.getY();

        double cx = isHorizontal ? skin.p.getX() : skin.p.getY();
        double delta = isHorizontal ? endX - cx : -(endX - cx);

        ((RangeSliderBehavior) skin.getBehavior()).highThumbDragged(e, skin.o + (delta / len));

    }
}
