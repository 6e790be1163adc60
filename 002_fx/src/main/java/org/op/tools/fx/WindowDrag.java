/*
 * Lets a user drag a window by pressing and dragging a node inside it, and moves a chain of parent
 * windows along so that each keeps its distance from the dragged window. A press stores the press
 * point and one offset per parent window. Each drag then places the node's window under the
 * pointer and each parent at the pointer minus its offset. The chain starts at the window given to
 * the constructor and follows getParentStage while the parents are StageHierarchy instances. The
 * drag handler relies on the state left by the press before it.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

public class WindowDrag {

    /**
     * The press point in scene coordinates, written by the press handler and read by every drag
     * event after it.
     */
    private final Point dragStart = new Point(0, 0);

    private Window parentWindow;

    /**
     * Index 0 belongs to parentWindow, then one entry per ancestor in chain order; the drag loop
     * must read it in the same order.
     */
    private final List<Point> offsets = new ArrayList<Point>();

    public WindowDrag() {
        parentWindow = null;
    }

    public WindowDrag(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * Makes the node drag its window, together with the parent windows.
     * @param node The node that starts the drag.
     */
    public void addDraggableNode(Node node) {

        // setOnMousePressed replaces any pressed handler already set on the node, and the same
        // holds for the dragged handler below.
        node.setOnMousePressed(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent e) {
                if (e.getButton() != MouseButton.MIDDLE) {
                    offsets.clear();
                    dragStart.x = e.getSceneX();
                    dragStart.y = e.getSceneY();
                    if (null != parentWindow) {
                        // Offset is the dragged window X minus the parent X plus the press X. For
                        // example, window 100, parent 40 and press 10 give 70, so dragging to
                        // screen X 210 puts the window at 200 and the parent at 140, which keeps
                        // the 60 gap.
                        offsets.add(new Point(node.getScene().getWindow().getX() - parentWindow.getX() + dragStart.x,
                                node.getScene().getWindow().getY() - parentWindow.getY() + dragStart.y));
                        if (parentWindow instanceof StageHierarchy) {
                            for (StageHierarchy parent = (StageHierarchy)parentWindow; parent.getParentStage() != null; parent = (StageHierarchy)parent.getParentStage()) {
                                offsets.add(new Point(node.getScene().getWindow().getX() - parent.getParentStage().getX() + dragStart.x,
                                        node.getScene().getWindow().getY() - parent.getParentStage().getY() + dragStart.y));
                                // Stops after recording a parent that is not a StageHierarchy,
                                // because the next step casts it.
                                if (!(parent.getParentStage() instanceof StageHierarchy)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

        node.setOnMouseDragged(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent e) {
                if (e.getButton() != MouseButton.MIDDLE) {
                    node.getScene().getWindow().setX(e.getScreenX() - dragStart.x);
                    node.getScene().getWindow().setY(e.getScreenY() - dragStart.y);
                    if (null != parentWindow) {
                        parentWindow.setX(e.getScreenX() - offsets.get(0).x);
                        parentWindow.setY(e.getScreenY() - offsets.get(0).y);
                        if (parentWindow instanceof StageHierarchy) {
                            int i = 1;
                            // i starts at 1 because offsets[0] was used for parentWindow just
                            // above; this walk visits the same windows as the press loop.
                            for (StageHierarchy parent = (StageHierarchy)parentWindow; parent.getParentStage() != null; parent = (StageHierarchy)parent.getParentStage(), i++) {
                                parent.getParentStage().setX(e.getScreenX() - offsets.get(i).x);
                                parent.getParentStage().setY(e.getScreenY() - offsets.get(i).y);
                                if (!(parent.getParentStage() instanceof StageHierarchy)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private final class Point {
        public double x = 0;
        public double y = 0;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

}
