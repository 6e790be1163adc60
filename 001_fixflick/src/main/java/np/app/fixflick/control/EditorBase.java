package np.app.fixflick.control;

import javafx.scene.Parent;

import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;

public abstract class EditorBase extends Parent implements IEditor {
	private volatile boolean filterUpdatePending=false;
	private volatile long lastUpdateTime=0;
	private volatile boolean disposed=false;

	/** ends the delayed updates and the filters panel's work on the job, and closes the pop-ups */
	@Override
	public void dispose() {
		disposed=true;
		getFiltersPanel().dispose();
		PopOverCreator.closeAllPops();
	}

	protected void startDelayedUpdateThread() {
		NpThreadPool.getInstance().getExecutor(this.getClass().getName(), 1, true).execute(new Runnable() {
			@Override
			public void run() {
				// Polls for a pending filter update until the editor is disposed
				while (!disposed) {
					int delay=330;
					// This fires only once no new request has come for 330 ms, so a burst of
					// changes gives one update. Polling every 165 ms means it runs 330–495 ms
					// after the last request.
					if (filterUpdatePending && (System.currentTimeMillis()-lastUpdateTime) >= delay) {
						filterUpdatePending=false;
						updateFilterCacheAndShowCurrentFrame();
					}
					ThreadTools.sleep(delay / 2);
				}
			}
		});
	}

	@Override
	public void updateFilterCacheAndShowCurrentFrameDelayed() {
		this.filterUpdatePending=true;
		this.lastUpdateTime=System.currentTimeMillis();
	}
}
