/*
 * Runs once when the cancel button of a hint pop-over is pressed. It stores option 46 as true in
 * the shared options store, then closes the content, hides the pop-over, drops its entry from the
 * creator's open list and runs the caller's callback.
 */
package org.op.tools.fx.controls.popover;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;
import org.op.tools.db.options.AppOptionsStore;

final class HintCancelAction implements Runnable {

    private boolean done;
    private IPopOverCloseable closeablePop;
    private PopOver popOver;
    private Node parentNode;
    private Runnable callback;

    HintCancelAction(final PopOverCreator creator, final IPopOverCloseable closeablePop, final PopOver popOver, final Node parentNode, final Runnable callBack) {
        this.closeablePop = closeablePop;
        this.popOver = popOver;
        this.parentNode = parentNode;
        this.callback = callBack;
        done = false;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Later presses, or a re-entrant call while hiding, do nothing once the first run has
        // begun.
        if (!done) {
            // Written before any closing step, so it is stored even if a later step throws.
            AppOptionsStore.getInstance().setOption(46, true);
            done = true;
            closeablePop.closePopOver();
            popOver.hide();
            // Matches on pop-over identity, so only this pop-over's entry is removed.
            PopOverCreator.openPops.removeIf(entry -> entry.holder.popOver == popOver);

            if (callback != null) {
                callback.run();
            }
        }
    }
}
