/*
 * Base class for JavaFX applications built on JavaApplication. Subclasses supply the database
 * setup, properties file, logger path, launcher, main stage, overlay pane and icon. The
 * constructor sets the DbTools path, runs initDatabase, creates the label provider, installs the
 * uncaught-exception handler, sets up logging and loads properties, in that order. These
 * overridable calls run before any subclass field initializers, so subclass overrides must not
 * rely on their own fields. Property getters return "" or false instead of throwing.
 */
package org.op.tools.fx;

import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.ILabelProvider;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.db.DbTools;

public abstract class JavaFxApplication extends JavaApplication {

	/**
	 * When true, initMisc skips probing the screen and keeps a scale of 1.
	 */
	public static boolean TESTRUN = false;

	protected abstract void initDatabase();

	protected abstract String getPropertiesFile();

	protected abstract String getLoggerPath();

	public abstract Application getLauncher();

	public abstract Pane getOverlayPane();

	public abstract Image getAppIcon();

	private FxBundleLabelProvider labelProvider = null;

	protected Properties properties;

	//-------------------------------------------------------------------------
	//PUBLIC METHODS
	@Override
	public String getEdition(){
		// Wraps the edition property in parentheses after a space, e.g. "pro" gives " (pro)", and
		// a missing property gives " ()".
		return " ("+getPropertyString("edition")+")";
	}

	@Override
	public ILabelProvider getLabelProvider(){
		return labelProvider;
	}

	public abstract Stage getMainStage();


	@Override
	public boolean getPropertyBool(final String name){
		try{
			// A missing property yields "", which parses as false. Only a case-insensitive "true"
			// gives true.
			return Boolean.parseBoolean(getPropertyString(name).toLowerCase());
		}catch (Exception ex){
			return false;
		}
	}

	@Override
	public String getPropertyString(final String name){
		try{
			// A missing key, or properties not yet loaded, makes this line throw. The catch maps
			// that to "". Surrounding whitespace is always removed.
			String prop = properties.getProperty(name).trim();
			return prop;
		}catch (Exception ex){
			return "";
		}
	}

	@Override
	public int getSettingInt(final String name){
		return 0;
	}


	public double getUiScale(){
		return uiScale;
	}

	//-------------------------------------------------------------------------
	//PRIVATE METHODS
	private double uiScale; // no initializer: it would run after initMisc(), which the super constructor calls

	/** determines the UI scale of the primary screen */
	@Override
	protected void initMisc(){
		uiScale = 1; // stays 1 where the OS is neither Windows nor macOS
		if (TESTRUN){
			return;
		}
		try{
			if (OsTools.isOsWindows()){
				// The scale is the ratio of the AWT screen width to the JavaFX primary visual
				// width, e.g. 1920 / 1536 gives 1.25.
				double awtWidth = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
				Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
				double javafxWidth = bounds.getWidth();
				uiScale = awtWidth / javafxWidth;
				log("Windiows UI scale: " + uiScale + " (awt:"+awtWidth+", fx:"+javafxWidth+")");
			}else if (OsTools.isOsMac()){
				// On macOS the primary screen's output scale is used as is, e.g. 2.0 on a
				// high-density display.
				uiScale = Screen.getPrimary().getOutputScaleX();
				log("OSX UI scale: " + uiScale);
			}
		}catch (Exception ex){
			log(ex);
			// Any failure while probing resets the scale to 1, so callers still get a usable
			// factor.
			uiScale = 1;
		}

	}

	@Override
	protected void initLogger(){
		// Log files are named from the application name plus _log, e.g. an app named Foo gets the
		// prefix Foo_log.
		getLogger().setFilenamePrefix(getAppName()+"_log");
		getLogger().setLogPath(getLoggerPath());
	}

	@Override
	protected void loadProperties(){
		try {
			this.properties = new Properties();
			final String propertiesFileName = getPropertiesFile();
			// getClass() is the concrete subclass, so a relative name is looked up in that
			// subclass's package. A missing file gives a null stream, load then throws, and the
			// exception is only logged, leaving properties empty.
			try (final InputStream is = getClass().getResourceAsStream(propertiesFileName)) {
				properties.load(is);
			}
		}catch (Exception ex){
			log(ex);
		}
	}

	@Override
	public void setCursor(final Cursor c){
		// Skips the change while the main stage or its scene is still null.
		if (getMainStage()!=null){
			if (getMainStage().getScene()!=null){
				getMainStage().getScene().setCursor(c);
			}
		}
	}

	@Override
	protected void setCustomLookAndFeel() throws Exception {
	}

	@Override
	protected void showRunningInstanceError(){
		// Shows the error with no parent stage. The message is the app name followed by the
		// cerrrunning label.
		FxDialogs.error(null, JavaApplication.getLabel("cerr"), getAppName()+" "+JavaApplication.getLabel("cerrrunning"));
	}

	@Override
	protected void showUncaughtErrorMessage(final Throwable ex){
		// Showing is deferred to the FX thread with runLater, since the dialog's stage must be
		// built there whichever thread reported the error.
		Platform.runLater(new Runnable(){
			@Override
			public void run(){
				UncaughtErrorHandler.show(ex);
			}
		});
	}

	//-------------------------------------------------------------------------
	//CONSTRUCTOR
	public JavaFxApplication(){
		DbTools.setDbFilePath(getDataBasePath());
		initDatabase();
		// Created after initDatabase. Its bundle lookup goes through FxTools.getLocale, which
		// reads the options store.
		labelProvider = new FxBundleLabelProvider();
		initUncaughtExceptionHandler();
		initLogger();
		// Properties are loaded last, so getPropertyString returns "" for every name until this
		// call finishes, including calls made from the earlier steps.
		loadProperties();
	}

}
