/*
 * Forwards a pop-over's hiding event to a callback only once, ignoring later hiding events.
 */
package org.op.tools.fx.controls.popover;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

final class PopOverHidingHandler implements EventHandler<WindowEvent> {

    private boolean done;

    private Runnable callback;

    PopOverHidingHandler(final PopOverCreator creator, final Runnable callback) {
        this.callback = callback;
        done = false;
    }

    /**
     * @see javafx.event.EventHandler#handle(javafx.event.Event)
     */
    @Override
    public final void handle(final WindowEvent e) {
        // Guards against the callback firing again when the window is hidden more than once.
        if (!done) {
            done = true;
            callback.run();
        }
    }
}
