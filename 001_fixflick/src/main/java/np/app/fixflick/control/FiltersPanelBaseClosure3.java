package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class FiltersPanelBaseClosure3 implements ChangeListener<Number> {

	private FiltersPanelBase owner;

	FiltersPanelBaseClosure3(FiltersPanelBase owner) {
		this.owner=owner;
	}

	@Override
	public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		final Number newWidth=newValue;
		owner.fxColorImgHistogram.fitWidthProperty().set(newWidth.doubleValue()-14);
	}
}
