/*
 * Contract for pop-over content that can close itself and tells the creator its close button and
 * arrow layout.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

public interface IPopOverCloseable {

    public void closePopOver();

    public PopOver.ArrowLocation getArrowLocation();

    public Button getCloseButton();

    public boolean isNoArrow();

}
