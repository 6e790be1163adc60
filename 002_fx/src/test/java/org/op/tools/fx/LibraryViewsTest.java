/*
 * Smoke tests for the library's FXML views, its images and two controls, all run on the JavaFX
 * thread. TestApp is constructed once per class so that FxTools.load finds its strings, options
 * table and properties. Each test wraps its body in a FutureTask run through Platform.runLater and
 * waits on it, so assertion errors thrown on the FX thread reach JUnit through get().
 */
package org.op.tools.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.ILabelProvider;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.fx.controls.TripleSliderWithTextField;
import org.op.tools.fx.controls.controlsfx.RangeSliderTest;
import org.op.tools.fx.controls.popover.HintPopOver;
import org.op.tools.fx.controls.popover.PopOverCreator;

public class LibraryViewsTest {

    /**
     * Resource paths relative to /org/op/tools/fx/, without the .fxml suffix that the test
     * appends.
     */
    static final String[] VIEWS = { "dialogs/AlertDialogFxml", "dialogs/ExceptionDialogFxml", "dialogs/InputDialogFxml",
            "dialogs/AboutDialogPdfFxml", "dialogs/AboutDialog1Fxml", "dialogs/FeedbackDialogFxml", "dialogs/DownloaderDialogFxml",
            "controls/Rating5StarFxml", "controls/SliderWithTextField", "controls/TripleSliderWithTextField", "controls/popover/HintPopOver" };

    /**
     * Base names of PNG files under /images/.
     */
    static final String[] IMAGES = { "staron", "staroff", "icon_info", "icon_warning", "icon_error_red", "icon_question" };

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** just enough application for FxTools.load: string map, options table, bundle; no labels, log file or error dialog */
    static class TestApp extends JavaFxApplication {
        public String getAppName() { return "fxlibtest"; }
        public String getAppVersion() { return "0"; }
        public URL getAppIconUrl() { return null; }
        /**
         * The database lives in the class-wide temporary folder, so each run starts with no
         * options.
         */
        public String getDataBasePath() { return new File(tmp.getRoot(), "test.db3").getPath(); }
        public String getDbFileName() { return "test.db3"; }
        public BasicLicenseManager getLicenseManager() { return null; }
        public void checkAppNotExitedProperly() { }
        protected void init(boolean customize) { }
        protected void initStringMap() {
            // Both stylesheet keys point to one test stylesheet.
            stringMap.put("rescssbase", "/org/op/tools/fx/test.css");
            stringMap.put("rescssos", "/org/op/tools/fx/test.css");
        }
        protected void onShutDown() { }
        /**
         * Only the app options table is created; it is the one table this setup provides.
         */
        protected void initDatabase() {
            try (Statement stm = DbTools.getConnection().createStatement()) {
                stm.execute("CREATE TABLE " + OptDbC.T_APPOPTIONS_AO + " (" + OptDbC.C_AO_ID + " integer primary key, " + OptDbC.C_AO_VALUE + " varchar(255))");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        public ILabelProvider getLabelProvider() { return null; }
        protected String getPropertiesFile() { return null; }
        /**
         * Empty properties instead of reading a file, since getPropertiesFile gives none.
         */
        protected void loadProperties() { properties = new Properties(); }
        protected String getLoggerPath() { return null; }
        public Application getLauncher() { return null; }
        public Pane getOverlayPane() { return null; }
        public Image getAppIcon() { return null; }
        public Stage getMainStage() { return null; }
        protected void showUncaughtErrorMessage(Throwable ex) { }
    }

    @BeforeClass
    public static void start() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, for
            // example after RangeSliderTest in the same JVM. That case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        JavaFxApplication.TESTRUN = true;
        new TestApp();
    }

    @Test
    public void everyLibraryViewLoadsWithAllItsFxmlFields() throws Exception {
        // FXML views must be loaded on the FX thread. Any assertion failure inside is rethrown by
        // t.get() below.
        FutureTask<Void> t = new FutureTask<>(() -> {
            for (String view : VIEWS) {
                FxRootControl<Object> rc = FxTools.load("/org/op/tools/fx/" + view + ".fxml");
                assertNotNull(view, rc);
                // Checks only public fields. Every one marked @FXML must have been injected, which
                // catches an fx:id in the FXML that does not match a field.
                for (Field f : rc.controller.getClass().getFields()) {
                    if (f.isAnnotationPresent(FXML.class))
                        assertNotNull(view + "." + f.getName(), f.get(rc.controller));
                }
            }
            return null;
        });
        Platform.runLater(t);
        // The 30 s limit turns a hang on the FX thread into a failure instead of a blocked build.
        t.get(30, TimeUnit.SECONDS);
        for (String img : IMAGES) {
            // Image.isError is true when the PNG cannot be decoded.
            assertFalse(img, new Image(getClass().getResourceAsStream("/images/" + img + ".png")).isError());
        }
    }

    @Test
    public void tripleSliderKeepsItsValueWhenTheTextIsNoNumber() throws Exception {
        RangeSliderTest.onFx(() -> {
            TripleSliderWithTextField s = TripleSliderWithTextField.create(0.01, 0.01, 0, 1, 0.2, 0.5, 1, 0, false, false, 2);
            // replaceText changes the text as typing would, putting "x" into the second text
            // field.
            s.fxTextField2.replaceText(0, s.fxTextField2.getLength(), "x");
            // The middle slider value must stay at its starting 0.5 when the text cannot be
            // parsed.
            assertEquals(0.5, s.fxSlider.getMidValue(), 1e-9);
        });
    }

    @Test
    public void closingAPopOverWithItsButtonLeavesNoOpenPops() throws Exception {
        RangeSliderTest.onFx(() -> {
            Button owner = new Button("owner");
            // The owner button is put in a shown window so the popover has an on-screen node to
            // attach to.
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(owner), 200, 100));
            stage.show();
            FxRootControl<HintPopOver> rc = FxTools.load(HintPopOver.FXML);
            assertTrue(new PopOverCreator().createPopOver(owner, (Node) rc.root, rc.controller, null));
            // Calls the close button's mouse-pressed handler directly, with a null event, instead
            // of firing a real click.
            rc.controller.getCloseButton().getOnMousePressed().handle(null);
            // After closing, PopOverCreator must report no open popovers.
            assertFalse(PopOverCreator.hasOpenPops());
        });
    }
}
