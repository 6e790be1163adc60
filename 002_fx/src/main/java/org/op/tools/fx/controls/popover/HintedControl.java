/*
 * Abstract description of a node that can carry a hint: its text, arrow location, the node to
 * point at, an id and a dependency id, plus a mutable shown flag.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

public abstract class HintedControl {

    /**
     * Starts false; only changed through setShown.
     */
    private boolean shown = false;

    public abstract PopOver.ArrowLocation getArrowLocation();

    public abstract int getDependsOnHint();

    public abstract Node getHintedNode();

    public abstract int getHintId();

    public abstract String getText();

    public boolean isShown() {
        return shown;
    }

    public void setShown(final boolean shown) {
        this.shown = shown;
    }

}
