package org.op.tools.fx.controls;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;

/**
 * Subclassed ScrollPane that uses ScrollPane2Skin, which turns off caching of the rect
 * the content is rendered in.
 */
public class ScrollPane2 extends ScrollPane {

    /**
     * Called when no skin is set, so every ScrollPane2 gets the non-caching skin.
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new ScrollPane2Skin(this);
    }
}
