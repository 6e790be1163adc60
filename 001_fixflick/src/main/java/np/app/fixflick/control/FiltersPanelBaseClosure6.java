package np.app.fixflick.control;

import javafx.application.Platform;

import org.op.tools.observers.Delegs;

final class FiltersPanelBaseClosure6 implements Delegs.VoidObserver {
		final FiltersPanelBase panel;
		FiltersPanelBaseClosure6(FiltersPanelBase panel) {
			this.panel=panel;
		}
		@Override
		public final void invoke() {
			Platform.runLater(new Runnable() {
				@Override
				public final void run() {
					try {
						panel.isAdjusting=true;
						panel.populateNoiseDevices();
					} finally {
						panel.isAdjusting=false;
					}
				}
			});
		}
	}
