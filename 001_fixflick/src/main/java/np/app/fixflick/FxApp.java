/*
 * Supplies the application-specific settings that the JavaFX base class asks for: name, version,
 * icon, per-OS database and log locations, option properties and a map of string resources. It
 * also carries out startup and shutdown work. getApp keeps one shared instance, created on the
 * first call. init loads OpenCV, checks an OpenCL flag from the options, loads user cameras and
 * builds the dialog style sheet list from the rescss entries that initStringMap puts into the
 * string map. setMainStage hooks popover closing to the main window, and onShutDown stops the
 * app's workers, frees resources and halts the JVM.
 */
package np.app.fixflick;

import java.io.File;
import java.net.URL;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import np.app.fixflick.db.DataBaseInitializer;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.usercalib.UserCameras;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvLib;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.application.OsTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * General app class
 */
public class FxApp extends JavaFxApplication
{
  //*** static ***

  private static FxApp instance = null;

  public static FxApp getApp()
  {
    return getApp(false);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance; the customize flag
   * counts only on the call that creates it, and later calls return the existing instance whatever
   * they pass.
   */
  public static synchronized FxApp getApp(final boolean customize)
  {
    if (instance == null)
    {
      instance = new FxApp(customize);
    }
    return instance;
  }

  //*** attributes ***

  public final static String VERSION = "1.5.0";
  private Stage mainStage;
  /**
   * Set by FxAppLaunch.start through setLauncher; null until then.
   */
  private Application launcher = null;

  //*** constructor ***

  /**
   * Creates the app without customization.
   */
  public FxApp()
  {
    init(false);
  }

  /**
   * Creates the app.
   */
  public FxApp(final boolean customize)
  {
    init(customize);
  }

  @Override
  public void checkAppNotExitedProperly()
  {
    // Option 53 is set to true here once the main window is shown, and onShutDown sets it back to
    // false as its first step.
    AppOptionsStore.getInstance().setOption(53, true);
  }

  @Override
  public Image getAppIcon()
  {
    return new Image(getAppIconUrl().toExternalForm());
  }

  @Override
  public URL getAppIconUrl()
  {
    final Class<? extends Object> me = this.getClass();
    final URL resImg = me.getResource("/np/app/fixflick/img/app.png");
    return resImg;
  }

  @Override
  public String getAppName()
  {
    return "liquivid";
  }

  @Override
  public String getAppVersion()
  {
    return VERSION;
  }

  /**
   * Returns the low-resolution sheet path only for narrower screens; returns the empty string in
   * test runs, for wider screens, or when reading the screen fails.
   */
  private String getResolutionCssPath()
  {
    if (TESTRUN)
    {
      return "";
    }

    try
    {
      final Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
      final double rw = visualBounds.getWidth();
      // The visual width is multiplied by the UI scale before the 1920 check: 1280 at scale 1.5
      // gives 1920 and gets the low-res sheet, while 1280 at scale 2.0 gives 2560 and does not.
      double sw = rw * this.getUiScale();

      JavaApplication.log("Screen width=" + sw);

      if (sw <= 1920)
      {
        JavaApplication.log("Adding LoRes CSS");
        return "/np/app/fixflick/app_v2_lores.css";
      }
    }
    catch (final Exception ex)
    {
    }

    return "";
  }

  @Override
  public String getDataBasePath()
  {
    // On Mac the database lives under the user directory in Library/liquivid; elsewhere it goes
    // under APPDATA, or under the user directory when APPDATA is unset or empty.
    if (OsTools.isOsMac())
    {
      String userDir = OsTools.getUserDir();
      // The separator is appended only when missing, so the path never gets a doubled separator.
      if (!userDir.endsWith(File.separator))
      {
        userDir += File.separator;
      }
      return userDir + "Library" + File.separator + "liquivid" + File.separator + "liquivid.db3";
    }
    else
    {
      String dir = System.getenv("APPDATA");
      if (dir == null || dir.length() == 0)
      {
        dir = OsTools.getUserDir();
      }
      if (!dir.endsWith(File.separator))
      {
        dir += File.separator;
      }
      return dir + "liquivid" + File.separator + "liquivid.db3";
    }
  }

  @Override
  public String getDbFileName()
  {
    return "liquivid.db3";
  }

  public Application getLauncher()
  {
    return launcher;
  }

  @Override
  public BasicLicenseManager getLicenseManager()
  {
    return null;
  }

  @Override
  public String getLoggerPath()
  {
    // Removes the file name from the database path, leaving the database folder with its trailing
    // separator as the log location.
    final String logPath = getDataBasePath().replace("liquivid.db3", "");
    return logPath;
  }

  @Override
  public Stage getMainStage()
  {
    return mainStage;
  }

  public Pane getOverlayPane()
  {
    // Requires setMainStage to have been called with a stage whose scene is a RootScene; otherwise
    // the cast or the call fails.
    final RootScene rs = (RootScene) this.getMainStage().getScene();
    return rs.getOverlayPane();
  }

  @Override
  protected String getPropertiesFile()
  {
    // Option defaults come from a per-OS properties resource; every non-Mac system uses the
    // Windows file.
    if (OsTools.isOsMac())
    {
      return "/np/app/fixflick/appoptions_mac.properties";
    }
    else
    {
      return "/np/app/fixflick/appoptions_win.properties";
    }
  }

  @Override
  protected void init(final boolean customize)
  {
    // The OpenCV native library is loaded before anything else in init.
    CvLib.loadLibrary();

    // if last init of OpenCL was not finished properly (= crashed) -> disable
    // OpenCL
    try
    {
      final boolean openclinit = AppOptionsStore.getInstance().getOptionBool(51);
      if (openclinit)
      {
        // After disabling OpenCL the flag is reset to false, so this start does not report the
        // same unfinished init again.
        log("Detected unfinished OpenCL init -> disabling OpenCL");
        LwjglClProcessor.getInstance().setUserDisabled(true);
        AppOptionsStore.getInstance().setOption(51, false);
      }
    }
    catch (final Exception ex)
    {
      // A failure reading the option is only logged; startup goes on and OpenCL is left unchanged.
      log(ex);
    }

    final UserCameras ucr = new UserCameras();
    // Cameras saved by the user are handed to the shared camera library as its user set.
    final List cams = ucr.loadCameras();
    CameraLibrary.getInstance().setCamsUser(cams);

    // The base sheet must resolve; a null resource here makes toExternalForm throw further down.
    final URL resBase = this.getClass().getResource(this.getString("rescssbase"));
    // no OS sheet on Linux: getResource("") would name a folder
    final URL resOs = this.getString("rescssos").isEmpty() ? null : this.getClass().getResource(this.getString("rescssos"));
    String resResolutionStr = "";
    final String resResolutionPath = this.getString("rescssresolution");
    if (resResolutionPath != null && resResolutionPath.length() > 0)
    {
      // A non-empty resolution path must name an existing resource; otherwise toExternalForm on
      // the null result throws.
      resResolutionStr = this.getClass().getResource(resResolutionPath).toExternalForm();
    }

    final String s1 = resBase.toExternalForm();
    // Without an OS sheet the base sheet fills the second slot, so the array always has three
    // entries; the third is empty when no resolution sheet applies.
    final String s2 = resOs == null ? s1 : resOs.toExternalForm();
    FxDialogs.cssSheets = new String[]
    {s1, s2, resResolutionStr};
  }

  @Override
  protected void initDatabase()
  {
    final DataBaseInitializer dbi = new DataBaseInitializer();
    dbi.initializeDatabase();
  }

  @Override
  protected void initStringMap()
  {
    this.stringMap.put("urlcurrentversion", "http://vendor.example/inapp/currentversion.txt");
    this.stringMap.put("urlerror", "http://vendor.example/inapp/errorreport.php");
    this.stringMap.put("urlhomepage", "http://vendor.example");
    this.stringMap.put("urldownloadffmpeg", "http://vendor.example/downloads/ffmpeg/bin/");
    this.stringMap.put("urlsubmitcam", "http://vendor.example/inapp/submitcam.php");
    this.stringMap.put("urlcontactus", "http://vendor.example/inapp/contactus.php");
    this.stringMap.put("urlfeedback", "http://vendor.example/inapp/feedback.php");
    this.stringMap.put("urlsocial", "https://www.facebook.com/examplevendor");
    // Java 7 gets a separate base sheet; all other versions use the v2 sheet.
    this.stringMap.put("rescssbase", OsTools.getJavaVersion() == 7 ? "/np/app/fixflick/app_jdk7.css" : "/np/app/fixflick/app_v2.css");
    // Only Mac and Windows get an OS sheet; the empty string on other systems is what init treats
    // as no sheet.
    this.stringMap.put("rescssos", OsTools.isOsMac() ? "/np/app/fixflick/app_v2_mac.css" : OsTools.isOsWindows() ? "/np/app/fixflick/app_v2_win.css" : "");
    // The resolution sheet is chosen once, when the map is filled, from the screen at that moment.
    this.stringMap.put("rescssresolution", getResolutionCssPath());
    this.stringMap.put("urlhomepagepurchase", "http://vendor.example/?page_id=22");
    this.stringMap.put("urllicensecheck", "http://vendor.example/inapp/license.php");
    this.stringMap.put("urltrialcheck", "http://vendor.example/inapp/trial.php");
  }

  @Override
  protected void onShutDown()
  {
    // Option 53 is cleared first; pending job persistence is awaited before the thread pool is
    // stopped, and the logger is finished before external ffmpeg processes and temporary files are
    // cleaned up.
    try
    {
      // stop 1st
      AppOptionsStore.getInstance().setOption(53, false);
      JobPersistor.getInstance().waitForFinish();
      NpThreadPool.getInstance().shutdownNow();

      JavaApplication.getApp().getLogger().finish();

      FfMpegExecutor.destroyAll();
      FileTools.deleteTempFiles();

      ThreadTools.terminate();
      ProcessTools.terminate();
      SemaphoreTools.terminate();
    }
    finally
    {
      // Runs even if a step above throws, and ends the JVM with status 0 at once, without running
      // shutdown hooks.
      Runtime.getRuntime().halt(0);
    }
  }

  public void setLauncher(final FxAppLaunch launcher)
  {
    this.launcher = launcher;
  }

  public void setMainStage(final Stage mainStage)
  {
    this.mainStage = mainStage;

    // Both listeners close all open popovers, one when the main window is minimized and one when
    // it loses focus; gaining focus does nothing.
    final ChangeListener<Boolean> iconifiedListener = new ChangeListener<Boolean>()
    {
      @Override
      public final void changed(final ObservableValue<? extends Boolean> o, final Boolean oldValue, final Boolean minimized)
      {
        if (minimized)
        {
          PopOverCreator.closeAllPops(true, false);
        }
      }
    };
    this.mainStage.iconifiedProperty().addListener(iconifiedListener);

    final ChangeListener<Boolean> focusListener = new ChangeListener<Boolean>()
    {
      @Override
      public final void changed(final ObservableValue<? extends Boolean> o, final Boolean oldValue, final Boolean focused)
      {
        if (focused)
        {
        }
        else
        {
          PopOverCreator.closeAllPops(true, false);
        }
      }
    };
    this.mainStage.focusedProperty().addListener(focusListener);
  }
}
