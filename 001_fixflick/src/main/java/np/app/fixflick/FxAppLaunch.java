/*
 * Serves as the JavaFX entry point: main calls launch, and the toolkit builds this class and calls
 * start. start creates the shared FxApp with customization, shows the main window with the root
 * scene and restores its geometry. It then counts the start and loads the saved file list. stop
 * disposes the players and hands over to FxApp.onShutDown, which halts the JVM.
 */
package np.app.fixflick;

import javafx.application.Application;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;

/**
 * Startup class of this application.
 */
public class FxAppLaunch extends Application
{
  private Stage stage;
  private RootScene rootScene;
  private FxApp app;

  public static void main(final String[] args)
  {
    launch(args);
  }

  /**
   * Standard constructor; parameterless.
   */
  public FxAppLaunch()
  {
  }

  /**
   * Initializes and shows the main window, counts the app start and asks for
   * a review when the window is closed.
   * 
   * @param primaryStage
   *          The main stage
   */
  @Override
  public void start(final Stage primaryStage)
  {
    try
    {
      this.stage = primaryStage;
      // Must come before any plain FxApp.getApp() call, so that the shared instance is created
      // with customization.
      this.app = FxApp.getApp(true);
      this.app.setLauncher(this);
      this.app.checkRunningInstance();

      primaryStage.setTitle(app.getAppName());
      primaryStage.getIcons().add(app.getAppIcon());

      // create and set main stage

      this.app.setMainStage(primaryStage);

      final FxRootControl root = FxTools.load("/np/app/fixflick/view/RootScene.fxml");
      this.rootScene = new RootScene((Parent) root.root);
      primaryStage.setScene(this.rootScene);
      primaryStage.show();

      // Bound after show under the key "ffmainstage", so the stored window values are applied to
      // the stage that is already visible.
      ValueRestore.bind(primaryStage, "ffmainstage");
      this.app.checkAppNotExitedProperly();

      try
      {
        // Diagnostic logging only; any failure while reading these options is ignored.
        final int startCount = AppOptionsStore.getInstance().getOptionAsInt(570);
        JavaApplication.log("startcount: " + startCount);
        final int photos = AppOptionsStore.getInstance().getOptionAsInt(59);
        JavaApplication.log("photos: " + photos);
        final int videos = AppOptionsStore.getInstance().getOptionAsInt(58);
        JavaApplication.log("videos: " + videos);
        // the key itself is not written to the log
        JavaApplication.log("key: " + (AppOptionsStore.getInstance().getOption(0) != null ? "***" : "null"));
        JavaApplication.log("\n\n\n");
      }
      catch (final Exception ex)
      {
      }

      // Option 570 goes up by one on each launch; FxAppAskReview needs at least 8 before it asks.
      int starts = AppOptionsStore.getInstance().getOptionAsInt(570);
      starts++;
      AppOptionsStore.getInstance().setOption(570, starts);

      // On every close request the review dialog may be shown before the window closes.
      primaryStage.setOnCloseRequest(new EventHandler()
      {
        @Override
        public void handle(final Event t)
        {
          final FxAppAskReview review = new FxAppAskReview();
          review.askForReview();
        }
      });

      this.rootScene.loadFilesListFromDb();
      this.rootScene.checkLicense(true);
    }
    catch (final Exception ex)
    {
      // Any startup failure is only printed; the window may be left partly set up.
      ex.printStackTrace();
    }
  }

  @Override
  public void stop() throws Exception
  {
    // Relies on start having created the root scene.
    this.rootScene.disposePlayers();
    super.stop();
    // Comes last because onShutDown halts the JVM, so nothing after it would run.
    this.app.onShutDown();
  }
}
