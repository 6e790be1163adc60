package org.op.tools.fx.controls;

import javafx.scene.control.skin.ScrollPaneSkin;

import java.lang.reflect.Field;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

/**
 * Turns off caching in the inner rect a scroll pane uses to render its content.
 */
final class ScrollPane2Skin extends ScrollPaneSkin {

    /**
     * Resolved once, when the class loads. If the field is missing, class initialization fails.
     */
    private static Field viewRectField;

    static {
        try {
            // Use reflection to access the non-public viewRect field.
            viewRectField = ScrollPaneSkin.class.getDeclaredField("viewRect");
            viewRectField.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        };
    }

    private StackPane viewRect;

    public ScrollPane2Skin(ScrollPane pane) {
        // The field is read only after super(pane) has built the base skin.
        super(pane);
        try {
            // Use reflection to access the non-public viewRect field.
            viewRect = (StackPane) viewRectField.get(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        };
        // Turn off the cache.
        viewRect.setCache(false);
    }

}
