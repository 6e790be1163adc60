package np.app.fixflick;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import np.app.fixflick.control.AskForReview;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * Shows a dialog asking for a review
 */
public class FxAppAskReview
{
  public FxAppAskReview()
  {
  }

  /**
   * Shows a dialog asking for a review, if it applies to all these criteria:
   * <ul>
   * <li>Review link defined
   * <li>User has not been asked before
   * <li>8 or more starts of the app
   * <li>5 or more videos and 15 or more photos and videos in total were added
   * </ul>
   */
  public void askForReview()
  {
    // String.valueOf turns a null link into "null", so a property whose text is literally null
    // also counts as undefined.
    final String link = String.valueOf(this.getLink());
    final boolean exists = !link.equals("null");
    if (!exists)
    {
      return;
    }

    final boolean alreadyReviewed = AppOptionsStore.getInstance().getOptionBool(60);
    if (alreadyReviewed)
    {
      return;
    }

    final int starts = AppOptionsStore.getInstance().getOptionAsInt(570);
    final int photos = AppOptionsStore.getInstance().getOptionAsInt(59);
    final int videos = AppOptionsStore.getInstance().getOptionAsInt(58);
    // All three limits must hold. For example, 8 starts, 5 videos and 10 photos (total 15)
    // qualifies, while 4 videos and 20 photos does not.
    final boolean enoughSuccess = starts >= 8 && videos >= 5 && videos + photos >= 15;
    if (!enoughSuccess)
    {
      return;
    }

    // Marked before the dialog is shown, so the user is asked at most once, even if showing the
    // dialog fails.
    AppOptionsStore.getInstance().setOption(60, true);
    final FxRootControl root = FxTools.load(AskForReview.FXML);
    final AskForReview controller = (AskForReview) root.controller;
    final Stage mainStage = FxApp.getApp().getMainStage();
    final String title = JavaApplication.getLabel("review");
    controller.showModal(root, mainStage, title, StageStyle.UTILITY, false);
  }

  /**
   * Gets the review link from the app properties.
   * @return The link.
   */
  public String getLink()
  {
    final FxApp app = FxApp.getApp();
    final String link = app.getPropertyString("reviewlink");
    return link;
  }
}
