/*
 * Turns key presses into player commands: Space toggles play/pause, Left steps back a frame and
 * Right steps forward, each on the one player given at construction. Each handled event is
 * consumed, and events already consumed are ignored. setControlEventFilters installs this handling
 * as a KEY_PRESSED filter on the given controls.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.op.tools.fx.misc.StandardEventsListener;

public class VideoPlayerKeyHandler
{
	private VideoPlayerBase player;

	public VideoPlayerKeyHandler(VideoPlayerBase player)
	{
		this.player = player;
	}

	public void handle(final KeyEvent ke)
	{

		if (!ke.isConsumed())
		{ // skip events that were already handled

			if (ke.getCode() == KeyCode.SPACE)
			{
				player.fxHandleBtnPlayPause();
				ke.consume();
			}
			else if (ke.getCode() == KeyCode.LEFT)
			{
				player.showPrevFrame();
				ke.consume();
			}
			else if (ke.getCode() == KeyCode.RIGHT)
			{
				// False leaves the controller free to show the frame without the pause request,
				// although showNextFrame pauses playback first anyway.
				player.showNextFrame(false);
				ke.consume();
			}
		}
	}

	public void setControlEventFilters(Control[] controls)
	{
		StandardEventsListener.setEventFilter(controls, KeyEvent.KEY_PRESSED,
				new EventHandler<KeyEvent>()
				{
					@Override
					public final void handle(KeyEvent event)
					{
						VideoPlayerKeyHandler.this.handle(event);
					}
				});
	}
}
