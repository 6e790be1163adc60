/*
 * Tooltip pop-over whose content is a single label, created lazily on the first request for the
 * content node.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.Node;
import javafx.scene.control.Label;

public class PopOverTooltipText extends PopOverTooltip {

    private Label label;

    public PopOverTooltipText(final Node parent) {
        super(parent);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.op.tools.fx.controls.popover.PopOverTooltip#getPopOverNode()
     */
    @Override
    protected Node getPopOverNode() {
        // Called from the superclass field initializer, before this class's fields are set, so the
        // label is created here.
        if (label == null) {
            label = new Label();
        }
        return label;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.op.tools.fx.controls.popover.PopOverTooltip#setText(java.lang.String)
     */
    @Override
    public void setText(final String txt) {
        // Ignored only if the content was never built.
        if (label != null) {
            label.setText(txt);
        }
    }
}
