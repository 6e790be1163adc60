package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class FiltersPanelBaseClosure5 implements EventHandler<MouseEvent> {

	private FiltersPanelBase owner;

	FiltersPanelBaseClosure5(FiltersPanelBase owner) {
		this.owner=owner;
	}

	@Override
	public final void handle(MouseEvent t) {
		if (t.getButton().equals(MouseButton.PRIMARY)) {
			if (t.getClickCount() == 2) {
				owner.fxRotSldAngle.setValue(0);
			}
		}
	}
}
