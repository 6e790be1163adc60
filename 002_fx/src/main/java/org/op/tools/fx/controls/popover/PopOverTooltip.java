/*
 * Tooltip-like pop-over to the right of an owner node, shown on mouse enter and hidden on exit.
 * Subclasses supply the content node and set its text. A show within the last 50 ms is not
 * repeated, and an exit within that window delays closing by 500 ms on a worker, closing only if
 * the mouse has not come back. Nothing is shown while PopOverCreator has open pop-overs.
 */
package org.op.tools.fx.controls.popover;

import com.sun.javafx.stage.FocusUngrabEvent;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.ThreadTools;

/**
 * Class implementing tool tip functionality
 *
 */
public abstract class PopOverTooltip {

    /**
     * Milliseconds after a show during which isRecentlyShown stays true.
     */
    public static final int POPDELAY = 50;

    private long lastShownTime = 0;
    private boolean hovered = false;

    /**
     * Runs before the subclass constructor, so getPopOverNode must build its content lazily;
     * subclass fields it assigns must have no initializer, or they would be reset afterwards.
     */
    private Node popOverNode = getPopOverNode();

    private PopOver popOver = new PopOver(popOverNode);

    private Node owner;

    /**
     * receives a generated mouse press when the pop over loses its focus grab
     */
    Node nodeToPressWhenClosing = null;

    public PopOverTooltip(final Node parent) {
        this.owner = parent;

        popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_CENTER);
        popOver.setCornerRadius(3);
        popOverNode.setStyle("-fx-padding:5;");

        popOver.setDetachable(false);
        popOver.setAutoHide(false);

        popOver.addEventHandler(Event.ANY, new EventHandler<Event>() {
            @Override
            public final void handle(final Event e) {
                // One-shot: the target is cleared before the press is generated, so a second
                // ungrab presses nothing.
                if (e.getEventType() == FocusUngrabEvent.FOCUS_UNGRAB && nodeToPressWhenClosing != null) {
                    Node node = nodeToPressWhenClosing;
                    nodeToPressWhenClosing = null;
                    FxTools.generateMousePressed(node);
                }

            }
        });
    }

    public void closePopTooltip() {
        this.popOver.hide();
    }

    protected abstract Node getPopOverNode();

    public void handleSliderMouseEntered() {
        if (PopOverCreator.hasOpenPops()) {
            // Other pop-overs take precedence; the hovered flag is also left unchanged.
            return;
        }

        hovered = true;

        if (!isRecentlyShown()) {
            // Hidden first so the new show starts from a closed pop-over.
            closePopTooltip();
            popOver.show(owner);
            lastShownTime = System.currentTimeMillis();
        }
    }

    public void handleSliderMouseExited() {
        hovered = false;
        // E.g. shown at t=0 and exited at t=20 ms, so the close is delayed; exited at t=80 ms, so
        // it closes at once.
        if (!isRecentlyShown()) {
            closePopTooltip();
        } else {
            // The sleep runs off the UI thread; the second runnable then checks hovered and
            // closes.
            FxTools.runInWorker(new Runnable() {
                @Override
                public final void run() {
                    ThreadTools.sleep(500);
                }
            }, new Runnable() {
                @Override
                public final void run() {
                    if (!hovered) {
                        closePopTooltip();
                    }
                }
            });
        }
    }

    /** returns if the pop over was recently shown */
    private boolean isRecentlyShown() {
        // Also true within 50 ms of a fresh instance, since lastShownTime starts at 0 only in
        // epoch terms, which is far in the past.
        return (System.currentTimeMillis() - lastShownTime < POPDELAY);
    }

    public void setNodeToPressWhenClosing(final Node node) {
        nodeToPressWhenClosing = node;
    }

    public abstract void setText(String text);
}
