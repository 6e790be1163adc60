/*
 * A Stage that also records another stage as its parent. setParentWindow stores it, and
 * getParentStage returns it, null until set.
 */
package org.op.tools.fx;

import javafx.stage.Stage;

public class StageHierarchy extends Stage {

	private Stage parentStage = null;

	public Stage getParentStage() {
		return parentStage;
	}

	public void setParentWindow(final Stage parentStage) {
		this.parentStage = parentStage;
	}
}
