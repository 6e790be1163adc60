/*
 * Base for dialogs that show a root pane in their own window-modal stage. showModal builds that
 * stage over a parent stage, adds stylesheets, icon, position and optional size, and queues the
 * subclass hook doWhenDialogOpen on the FX thread. It then blocks in showAndWait until close is
 * called or the window is shut. Undecorated and transparent dialogs also fade the application's
 * overlay pane in before showing and out afterwards. dialogStage and the other protected fields
 * are set only by showModal, so close and fxHandleBtnMinimize need it to have run first.
 */
package org.op.tools.fx.dialogs;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.StageHierarchy;
import org.op.tools.fx.WindowDrag;

public abstract class ModalDialog extends Parent {
	private static final Duration FADE_DURATION = Duration.millis(250);
	protected StageHierarchy dialogStage = null;
	/**
	 * Read by the iconify listener through ModalDialog.this, so it holds the flag from the most
	 * recent showModal call.
	 */
	boolean ctrlParent = false;

	protected Stage parentStage = null;
	protected Scene scene = null;
	protected Pane rootPane = null;

	/**
	 * dialog closing
	 */
	protected void close() {
		dialogStage.close();
	}

	/**
	 * to be implemented for children components
	 */
	protected abstract void doWhenDialogOpen();

	/**
	 * used by controller to minimize the dialog
	 */
	@FXML
	public void fxHandleBtnMinimize() {
		dialogStage.setIconified(true);
	}

	public StageHierarchy getDialogStage() {
		return dialogStage;
	}

	/**
	 * The shorter overloads pass false, null stylesheets and null sizes down to the full form.
	 */
	public void showModal(final FxRootControl fxrc, Stage parentStg,
			final String title, final StageStyle style) {
		showModal(fxrc, parentStg, title, style, false, null);
	}

	public void showModal(final FxRootControl fxrc, Stage parentStg,
			final String title, final StageStyle style, boolean ctrlParent) {
		showModal(fxrc, parentStg, title, style, ctrlParent, null);
	}

	public void showModal(final FxRootControl fxrc, Stage parentStg,
			final String title, final StageStyle style, boolean ctrlParent,
			final String[] cssSheet) {
		showModal(fxrc, parentStg, title, style, ctrlParent, cssSheet, null, null);
	}

	/**
	 * @param fxrc
	 * @param parentStg
	 * @param title
	 * @param style
	 * @param ctrlParent -> if true, minimizing the dialog also minimizes its
	 *            parent stages
	 * @param cssSheet : list of css to load & apply to stage, if any
	 * @param width : initial width of dialog
	 * @param height : initial height of dialog
	 */
	public void showModal(final FxRootControl fxrc,
			Stage parentStg, final String title,
			final StageStyle style, boolean ctrlParent,
			final String[] cssSheet, Double width, Double height) {
		this.ctrlParent = ctrlParent;

		// A null parent falls back to the application's main stage, which requires the running app
		// to be a JavaFxApplication.
		if (parentStg == null) {
			parentStg = ((JavaFxApplication) JavaApplication.getApp()).getMainStage();
		}
		parentStage = parentStg;
		rootPane = (Pane) fxrc.root;

		dialogStage = new StageHierarchy();
		dialogStage.setParentWindow(parentStage);

		// Any failure fetching or adding the app icon is ignored, so the dialog still opens
		// without one.
		try {
			dialogStage.getIcons().add(((JavaFxApplication) JavaApplication.getApp()).getAppIcon());
		} catch (Exception e) {
			// nop
		}

		scene = new Scene(rootPane, Color.TRANSPARENT);
		if (cssSheet != null) {
			for (String css : cssSheet) {
				scene.getStylesheets().add(css);
			}
		}
		// When the dialog is minimized with ctrlParent set, walks up the parent chain iconifying
		// each stage, stopping after the first parent that is not a StageHierarchy.
		dialogStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> prop, Boolean oldVal, Boolean newVal) {
				if (newVal && !oldVal && ModalDialog.this.ctrlParent) {
					StageHierarchy currentStage = dialogStage;
					while (currentStage.getParentStage() != null) {
						Stage parent = currentStage.getParentStage();
						parent.setIconified(true);
						if (!(parent instanceof StageHierarchy)) {
							break;
						} else {
							currentStage = (StageHierarchy) parent;
						}
					}
				}
			}
		});
		dialogStage.setScene(scene);
		dialogStage.setTitle(title);
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(parentStage);
		dialogStage.initStyle(style);

		// Centers on the parent using the root pane's preferred size: a parent at x 100 with width
		// 800 and a pref width of 400 gives x = 100 + (800 - 400) / 2 = 300.
		if (parentStage != null) {
			dialogStage.setX(
					parentStage.getX() + ((parentStage.getWidth() - rootPane.getPrefWidth()) / 2));
			dialogStage.setY(
					parentStage.getY() + ((parentStage.getHeight() - rootPane.getPrefHeight()) / 2));
		}

		// With ctrlParent the root pane becomes a drag handle for a WindowDrag built on the parent
		// stage.
		if (ctrlParent) {
			final WindowDrag windowDrag = new WindowDrag(parentStage);
			windowDrag.addDraggableNode(rootPane);
		}

		// fade in the overlay pane behind undecorated dialogs
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			final Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();

			// Brought to the front, then faded from fully transparent to 0.35 opacity over 250 ms.
			overlayPane.toFront();
			final FadeTransition transition = new FadeTransition(FADE_DURATION, overlayPane);
			transition.setFromValue(0.0);
			transition.setToValue(0.35);
			transition.setCycleCount(0);
			transition.play();
		}

		// apply styles if needed
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			rootPane.getStyleClass().add("defaultWindowTransparent");
		} else {
			rootPane.getStyleClass().add("defaultWindowUtility");
		}

		// launch dialog setup
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				doWhenDialogOpen();
			}
		});

		if (width != null)
			dialogStage.setWidth(width);
		if (height != null)
			dialogStage.setHeight(height);

		// execution stops until dialog is closed
		try {
			// Blocks until the stage closes; exceptions from showAndWait, such as a call off the
			// FX thread, are only printed.
			dialogStage.showAndWait();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// remove the transparent overlay pane
		if (style == StageStyle.UNDECORATED || style == StageStyle.TRANSPARENT) {
			final Pane overlayPane = ((JavaFxApplication) JavaApplication.getApp()).getOverlayPane();

			final FadeTransition transition = new FadeTransition(FADE_DURATION, overlayPane);
			transition.setFromValue(0.35);
			transition.setToValue(0.0);
			transition.setCycleCount(0);
			// The overlay is sent back only when the fade-out finishes, so it stays in place while
			// fading.
			transition.onFinishedProperty().set(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent e) {
					overlayPane.toBack();
				}
			});
			transition.play();
		}
	}

}
