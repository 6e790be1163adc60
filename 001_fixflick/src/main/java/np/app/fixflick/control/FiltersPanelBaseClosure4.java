package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class FiltersPanelBaseClosure4 implements ChangeListener<Boolean> {

	private FiltersPanelBase owner;

	FiltersPanelBaseClosure4(FiltersPanelBase owner) {
		this.owner=owner;
	}

	@Override
	public final void changed(ObservableValue<? extends Boolean> pvalue, Boolean oldValue, Boolean newValue) {
		Boolean isChecked=newValue;
		owner.getJobParts().jpColor.setAutoLevelsRequested(isChecked);
		if (!owner.isAdjusting && isChecked && owner.job.getJob().getAnalysisData().getHistogramMinMax() != null) {
			owner.applyAutoLevels();
		} else if (!owner.isAdjusting && !isChecked) {
			FiltersPanelBase.access$400(owner);
		}
	}
}
