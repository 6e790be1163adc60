/*
 * Abstract base for custom JavaFX controls that takes the default constructor and fixes the
 * user-agent stylesheet lookup, so subclasses can neither supply nor override a stylesheet of
 * their own.
 */
package org.op.tools.fx.controls.controlsfx;

import javafx.scene.control.Control;

abstract class BaseControl extends Control {

    /**************************************************************************
     * Constructor                                                             *
     **************************************************************************/

    /**
     * Default constructor
     */
    public BaseControl() {
        super();
    }

    /***************************************************************************
     * Implementation                                                          *
     **************************************************************************/

    /** {@inheritDoc} */
    @Override
    public final String getUserAgentStylesheet() {
        // Returning null leaves the control with no user-agent stylesheet of its own, and final
        // stops subclasses from changing that.
        return null;
    }

}
