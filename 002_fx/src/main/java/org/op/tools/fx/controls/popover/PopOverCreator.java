/*
 * Shows ControlsFX pop-overs anchored to nodes and tracks them in one static list of entries
 * pairing anchor node and pop-over. createPopOver optionally closes earlier non-hint pop-overs,
 * wires the close (and, for hints, cancel) buttons and the hiding event to run-once actions, shows
 * the pop-over and then records it. Those actions remove their own entry from the shared list when
 * a pop-over closes. The static closeAllPops methods empty the list in bulk, serialised through a
 * one-permit semaphore.
 */
package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.PopOver;
import org.op.tools.application.OsTools;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.SemaphoreTools;

public class PopOverCreator {

    /**
     * Pairs the anchor node with its pop-over, so bulk closing can spare pop-overs of one anchor.
     */
    final class PopOverEntry {
        public final PopOverHolder holder;
        public final Node parentNode;

        public PopOverEntry(final Node parentNode, final PopOverHolder holder) {
            this.parentNode = parentNode;
            this.holder = holder;
        }
    }

    /**
     * Close nulls both fields, so a closed holder is recognised by a null popOver.
     */
    final class PopOverHolder {
        public PopOver popOver;
        public IPopOverCloseable closeablePop;

        public PopOverHolder(final PopOver popOver, final IPopOverCloseable closeablePop) {
            this.popOver = popOver;
            this.closeablePop = closeablePop;
        }

        public final void close() {
            // Hiding first fires the hiding handler, which runs the close action and its callback
            // once before the references are cleared.
            popOver.hide();
            closeablePop.closePopOver();
            this.popOver = null;
            this.closeablePop = null;
        }
    }

    public static void closeAllPops() {
        // A null keep-open node spares only entries whose anchor is itself null.
        closeAllPops(null);
    }

    public static void closeAllPops(final boolean ifIsWindows, final boolean ifIsMac) {
        // Closes everything only on a matching OS, e.g. (true, false) on a Mac does nothing.
        if ((OsTools.isOsMac() && ifIsMac) || (OsTools.isOsWindows() && ifIsWindows)) {
            closeAllPops();
        }
    }

    /**
     * be sure to close all popups
     *
     * @param parentNodeToKeepOpen
     */
    public static void closeAllPops(final Node parentNodeToKeepOpen) {
        try {
            // Bulk closes take this single permit, so two of them never interleave.
            SemaphoreTools.acquire(lock);
            final List<PopOverEntry> removedEntries = new ArrayList<PopOverEntry>();
            for (final PopOverEntry entry : openPops) {
                try {
                    final PopOverHolder holder = entry.holder;
                    // Entries already closed (null popOver) or anchored to the kept node are
                    // skipped.
                    if (holder != null && entry.parentNode != parentNodeToKeepOpen && holder.popOver != null) {
                        removedEntries.add(entry);
                        // Hidden pop-overs are not closed again but are still removed from the
                        // list.
                        if (holder.popOver.isShowing()) {
                            holder.close();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            // Removal after the loop; the copy-on-write list iterates a snapshot either way.
            openPops.removeAll(removedEntries);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }
    }

    public static boolean hasOpenPops() {
        // True while any entry remains, including hint pop-overs.
        return openPops.size() > 0;
    }

    private static Semaphore lock = new Semaphore(1);

    /**
     * Package-visible so the close actions can remove their own entries.
     */
    static List<PopOverEntry> openPops = new CopyOnWriteArrayList<PopOverEntry>();

    /**
     * Closes and removes every entry except hint pop-overs, so hints survive while other pop-overs
     * replace each other; the anchor argument is not consulted.
     */
    protected void closePops(final Node parentNode) {
        try {
            final List<PopOverEntry> removedEntries = new ArrayList<PopOverEntry>();
            for (final PopOverEntry entry : openPops) {
                if (!(entry.holder.closeablePop instanceof HintPopOver)) {
                    entry.holder.close();
                    removedEntries.add(entry);
                }
            }
            openPops.removeAll(removedEntries);
        } catch (final Exception e) {
            // ignore
        }
    }

    public synchronized boolean createPopOver(final Node node, final Node contentNode, final IPopOverCloseable closeablePop, final Runnable callBack) {
        // By default earlier non-hint pop-overs are closed first.
        return createPopOver(node, contentNode, closeablePop, callBack, true);
    }

    /**
     * Returns true once shown and registered; any exception is logged and yields false, and
     * nothing is registered then.
     */
    public synchronized boolean createPopOver(final Node node, final Node contentNode, final IPopOverCloseable closeablePop, final Runnable callBack, final boolean closeOtherPops) {
        try {
            if (closeOtherPops) {
                closePops(node);
            }
            final PopOver popOver = new PopOver(contentNode);
            // an Enter the pop-over's fields leave over would reach the main window and press its focused button
            contentNode.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    e.consume();
                }
            });

            /** connect close button */
            final Runnable closeAction = new PopOverCloseAction(this, closeablePop, popOver, node, callBack);
            // Wired on mouse press, not on action, so keyboard activation does not close it.
            closeablePop.getCloseButton().setOnMousePressed(buttonHandler(closeAction));
            if (closeablePop instanceof HintPopOver) {
                /** connect cancel button */
                final Runnable hintCloseAction = new HintCancelAction(this, closeablePop, popOver, node, callBack);
                ((HintPopOver) closeablePop).getCancelButton().setOnMousePressed(buttonHandler(hintCloseAction));
            }

            popOver.setDetachable(false);
            popOver.setAutoHide(false);
            // Hiding by any route, such as a bulk close, runs the same close action, whose done
            // flag keeps cleanup and callback to one run.
            popOver.setOnHiding(new PopOverHidingHandler(this, closeAction));
            popOver.setArrowLocation(closeablePop.getArrowLocation());
            if (closeablePop.isNoArrow()) {
                // A zero arrow size draws the pop-over without an arrow.
                popOver.setArrowSize(0.0);
            }

            popOver.show(node);

            // Read after show, when the pop-over has a skin whose root can receive the app's
            // stylesheets.
            final Parent parent = (Parent) popOver.getSkin().getNode();
            FxTools.setStyleSheetsFromApp(parent);

            // Recorded last, so a failure while showing leaves no entry behind.
            openPops.add(new PopOverEntry(node, new PopOverHolder(popOver, closeablePop)));

            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private EventHandler<MouseEvent> buttonHandler(final Runnable action) {
        return new EventHandler<MouseEvent>() {
            @Override
            public final void handle(final MouseEvent e) {
                action.run();
            }
        };
    }

}
