package np.app.fixflick.control;

import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.opencv.core.Size;

final class FiltersPanelBaseClosure8 implements Runnable {
			final FiltersPanelBase panel;
			FiltersPanelBaseClosure8(FiltersPanelBase panel) {
				this.panel=panel;
			}
			@Override
			public final void run() {
				final Size size=panel.getJobParts().jpShake.getRecommendedSize();
				FxTools.runInUiThread(new Runnable() {

					@Override
					public final void run() {
						panel.fxHypRecSize.setText(StringTools.toSizeString(size.width, size.height));
					}
				});
			}
		}
