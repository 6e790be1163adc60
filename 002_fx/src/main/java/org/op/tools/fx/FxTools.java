/*
 * Static helpers for the JavaFX UI: FXML loading through a shared caching class loader, the
 * application's resource bundle and style sheets, locale selection from a stored option, and
 * running work on the FX thread or on a daemon worker. load and loadFromString both set the class
 * loader and bundle before loading. They then cast the root to Parent and attach the app's style
 * sheets. On any failure they log the exception and return null.
 */
package org.op.tools.fx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.threading.ThreadTools;

public class FxTools {

	/**
	 * One caching loader serves all FXML loads. It wraps FXMLLoader's default loader, so class
	 * lookups, misses included, are remembered across loads for as long as this class lives.
	 */
	private static ClassLoader classLoader = new CachingClassLoader(FXMLLoader.getDefaultClassLoader());

	/**
	 * Builds a synthetic primary-button press with click count 1 and calls the node's
	 * onMousePressed handler directly instead of firing the event, so the node must already have
	 * that handler set.
	 */
	public static void generateMousePressed(final Node source) {
		MouseEvent pressed = new MouseEvent(source, source, MouseEvent.MOUSE_PRESSED, 0,
			0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
			true, false, false, false, false, false, null);
		EventHandler<? super MouseEvent> onMousePressed = source.onMousePressedProperty().getValue();
		onMousePressed.handle(pressed);
	}

	public static ResourceBundle getBundle(){
		final Locale loc = getLocale();
		ResourceBundle bundle = null;
		try{
			bundle = ResourceBundle.getBundle("bundles.bundle", loc);
			// Falls back to English when the resolved bundle has another language. Example: for
			// locale de with no German bundle, the base bundle's language is empty, not "de", so
			// the English bundle is used.
			if ( (bundle==null) || (!bundle.getLocale().getLanguage().equals(loc.getLanguage())) ){
				bundle = getDefaultBundle();
			}
		}catch (Exception ex){
			bundle = getDefaultBundle();
		}
		return bundle;
	}

	private static ResourceBundle getDefaultBundle(){
		return ResourceBundle.getBundle("bundles.bundle", new Locale("en"));
	}

	public static Locale getLocale(){
		try{
			// The stored value goes through String.valueOf, so a missing value becomes "null" and
			// the platform default locale is used. Any exception also falls back to that default.
			Object o = AppOptionsStore.getInstance().getOption(55);
			final String localeString = String.valueOf(o);
			if (!localeString.equals("null")){
				return new Locale(localeString);
			}
		}catch (Exception e){
			return Locale.getDefault();
		}
		return Locale.getDefault();
	}

	/** returns a FxRootControl (wrapping root and controller) if pane and controller exist or null on error */
	public static <T> FxRootControl<T> load(final String fxmlLocation){
		FxRootControl<T> fxRoot = null;
		try{
			// The location is resolved relative to FxTools' package unless it begins with a slash,
			// in which case it is taken from the classpath root.
			final FXMLLoader loader = new FXMLLoader(FxTools.class.getResource(fxmlLocation));
			loader.setClassLoader(classLoader);
			loader.setResources(getBundle());
			final Object root = loader.load();
			final T controller = loader.getController();
			// The root must be a Parent so style sheets can be attached. Any other root type
			// throws ClassCastException, which is logged, and null is returned.
			final Parent parent = (Parent) root;
			setStyleSheetsFromApp(parent);
			fxRoot = new FxRootControl<T>(root, controller);
		}catch (Exception ex){
			JavaApplication.log(ex);
		}
		return fxRoot;
	}

	public static <T> FxRootControl<T> loadFromString(final String fxml){
		FxRootControl<T> fxRoot = null;
		try{
			final FXMLLoader loader = new FXMLLoader();
			loader.setClassLoader(classLoader);
			loader.setResources(getBundle());
			final Object root = loader.load(new ByteArrayInputStream(fxml.getBytes()));
			final T controller = loader.getController();
			final Parent parent = (Parent) root;
			setStyleSheetsFromApp(parent);
			fxRoot = new FxRootControl<T>(root, controller);
		}catch (Exception ex){
			JavaApplication.log(ex);
		}
		return fxRoot;
	}


	public static Image loadImage(final String path){
		final File fl = new File(path);
		// Converting the path to a file URI lets Image accept a plain file-system path, e.g.
		// /tmp/a.png becomes file:/tmp/a.png.
		return new Image(fl.toURI().toString());
	}


	public static void runInUiThread(final Runnable rb){
		Platform.runLater(rb);
	}


	public static void runInWorker(final Runnable rb){
		runInWorker(rb, null);
	}

	/**
	 * The worker thread runs the first task. Only after it returns without throwing is the second
	 * queued on the FX thread. The thread is a daemon, so it does not keep the JVM alive.
	 */
	public static void runInWorker(final Runnable runWithWorker, final Runnable runAfterWorker){
		final Runnable worker = new Runnable(){
			@Override
			public void run(){
				runWithWorker.run();
				if (runAfterWorker!=null){
					Platform.runLater(runAfterWorker);
				}
			}
		};
		final Thread t = ThreadTools.getThread(worker);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The wait cursor is set at once and restored only after r has run. r itself runs later on the
	 * FX thread, so the UI is blocked while it runs.
	 */
	public static void runWithWaitCursor(final Runnable r){
		final JavaFxApplication app = (JavaFxApplication) JavaApplication.getApp();
		app.setCursor(Cursor.WAIT);
		Platform.runLater(new Runnable(){
			@Override
			public void run(){
				r.run();
				app.setCursor(Cursor.DEFAULT);
			}
		});
	}

	public static void setStyleSheetsFromApp(final Parent parent){
		// The base sheet is added first, then the optional OS sheet, then the optional resolution
		// sheet, so that order decides which rules win when they conflict.
		parent.getStylesheets().add(FxTools.class.getResource(JavaApplication.getApp().getString("rescssbase")).toExternalForm());
		final String resOs = JavaApplication.getApp().getString("rescssos");
		if ( (resOs!=null) && (resOs.length()>0) ){ // none on Linux
			parent.getStylesheets().add(FxTools.class.getResource(resOs).toExternalForm());
		}
		final String resResolution = JavaApplication.getApp().getString("rescssresolution");
		// The resolution entry is also skipped when it holds the literal text null, in any letter
		// case.
		if ( (resResolution!=null) && (resResolution.length()>0) && (!resResolution.equalsIgnoreCase("null")) ){
			parent.getStylesheets().add(FxTools.class.getResource(resResolution).toExternalForm());
		}
	}



}
