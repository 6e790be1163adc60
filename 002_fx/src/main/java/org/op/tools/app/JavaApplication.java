package org.op.tools.app;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Cursor;

import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.app.undo.UndoRedo;
import org.op.tools.logging.Logger;

/**
 * Base of an application: singleton, string map, labels, logging, undo, single instance check.
 * The constructor sets the instance, creates the string map, then calls initMisc() and initStringMap().
 * It does not call init(): the subclasses do.
 */
public abstract class JavaApplication{

	//---------------------------------------- CLASS -------------------------------------------------------
	private static volatile JavaApplication instance = null;

	public static JavaApplication getApp(){
		return instance;
	}

	/** localized text of a key; the key itself while there is no app or no label provider yet */
	public static String getLabel(final String key){
		final JavaApplication app = instance;
		final ILabelProvider provider = (app==null) ? null : app.getLabelProvider();
		if (provider==null){
			return key;
		}
		return provider.getLabel(key);
	}

	public static void log(final String msg){
		Logger.getLogger().log(msg);
	}

	public static void log(final Throwable t){
		Logger.getLogger().log(t);
	}

	//---------------------------------------- OBJECT ------------------------------------------------------
	protected Map<String, String> stringMap;

	private final UndoRedo undoRedo = new UndoRedo();

	private FileChannel instanceChannel = null;
	private FileLock instanceLock = null;

	public JavaApplication(){
		instance = this;
		stringMap = new HashMap<String, String>();
		initMisc();
		initStringMap();
	}

	public abstract String getAppName();

	public abstract String getAppVersion();

	public abstract URL getAppIconUrl();

	public abstract String getDataBasePath();

	public abstract String getDbFileName();

	public abstract BasicLicenseManager getLicenseManager();

	/** " (edition)" appended to the version info */
	public abstract String getEdition();

	public abstract ILabelProvider getLabelProvider();

	public abstract boolean getPropertyBool(String name);

	public abstract String getPropertyString(String name);

	public abstract int getSettingInt(String name);

	public abstract void setCursor(Cursor c);

	/** called once the main window is shown */
	public abstract void checkAppNotExitedProperly();

	protected abstract void init(boolean customize);

	protected abstract void initMisc();

	protected abstract void initStringMap();

	protected abstract void initLogger();

	protected abstract void loadProperties();

	protected abstract void setCustomLookAndFeel() throws Exception;

	protected abstract void showRunningInstanceError();

	protected abstract void showUncaughtErrorMessage(Throwable ex);

	protected abstract void onShutDown();

	public String getString(final String key){
		return stringMap.get(key);
	}

	public Logger getLogger(){
		return Logger.getLogger();
	}

	public UndoRedo getUndoRedo(){
		return undoRedo;
	}

	public String getFullVersionInfo(){
		return getAppName()+" "+getAppVersion()+getEdition();
	}

	/** locks a file beside the database; when another process holds it, shows the running-instance error and exits */
	public synchronized void checkRunningInstance(){
		if (instanceLock!=null && instanceLock.isValid()){
			return;
		}
		final File dir = new File(getDataBasePath()).getAbsoluteFile().getParentFile();
		dir.mkdirs();
		final File lockFile = new File(dir, getAppName()+".lock");
		try{
			instanceChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			instanceLock = instanceChannel.tryLock();
		}catch (OverlappingFileLockException ex){
			instanceLock = null;
		}catch (IOException ex){
			log(ex);
			return;
		}
		if (instanceLock==null){
			try{
				instanceChannel.close();
			}catch (IOException ex){
				log(ex);
			}
			showRunningInstanceError();
			System.exit(0);
		}
	}

	/** routes uncaught exceptions to showUncaughtErrorMessage; UncaughtErrorHandler.show logs only the first one, so the later ones are logged here */
	protected void initUncaughtExceptionHandler(){
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			private volatile boolean first = true;

			@Override
			public void uncaughtException(final Thread t, final Throwable ex){
				if (!first){
					log(ex);
				}
				first = false;
				showUncaughtErrorMessage(ex);
			}
		});
	}

}
