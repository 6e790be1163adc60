/*
 * Settings dialog controller. On FXML initialize it shows the logger path as a link, copies the
 * LwjglClProcessor user-disabled flag into a checkbox, and fills a single-selection list with an
 * auto entry plus the display names from a static code-to-name map. Picking a list entry looks the
 * code up by display name, stores it as option 55 and shows an info message right away. The
 * checkbox is written back only when the close handler runs.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;

import np.app.fixflick.FxApp;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.ModalDialog;

/**
 * 
 * Handles controls for the settings dialog.
 * 
 */
public class Settings extends ModalDialog
{
	public static final String FXML = "/np/app/fixflick/view/Settings.fxml";
	
	/**
	 * Static map from language code to display name, shared by every instance. The constructor
	 * fills it, and FXMLLoader builds the controller before calling initialize, so the map is
	 * ready when the list is filled. Iteration order is HashMap order, not alphabetical.
	 */
	static final HashMap<String, String> languages = new HashMap<String, String>();
	private static final String autoLabel = JavaApplication.getLabel("auto");

	@FXML
	public ListView<String> fxLstLang;

	@FXML
	public Hyperlink fxHypLogDir;
	
	@FXML
	public CheckBox fxChkDisableOcl;


	public Settings()
	{
		// Re-putting the same keys on each construction replaces the values, so the map keeps five
		// entries.
		languages.put("en", "English");
		languages.put("de", "Deutsch");
		languages.put("fr", "Français");
		languages.put("it", "Italiano");
		languages.put("es", "Español");
	}

	@Override
	protected void doWhenDialogOpen()
	{
	}

	@FXML
	public void fxHandleBtnClose()
	{
		// The checkbox only takes effect here, when the dialog is closed with the close button.
		boolean disabled = fxChkDisableOcl.isSelected();
		LwjglClProcessor.getInstance().setUserDisabled(disabled);
		close();
	}

	@FXML
	public void fxHandleHypLogDir()
	{
		// The link text is the logger path, turned into a file URI for the browser.
		File dir = new File(fxHypLogDir.getText());
		FxBrowser.navigate(dir.toURI().toString());
	}

	@FXML
	public void initialize()
	{
		fxHypLogDir.setText(FxApp.getApp().getLoggerPath());
		
		boolean disabled = LwjglClProcessor.getInstance().isUserDisabled();
		fxChkDisableOcl.setSelected(disabled);

		fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		fxLstLang.getItems().clear();
		fxLstLang.getItems().add(autoLabel);

		for (String l : languages.keySet())
			fxLstLang.getItems().add(languages.get(l));

		MultipleSelectionModel<String> sel = fxLstLang.getSelectionModel();
		// Any stored value that is not one of the map's keys, including the "null" text the
		// listener stores for auto, falls back to the auto label.
		String lang = String.valueOf(AppOptionsStore.getInstance().getOption(55));

		String label = autoLabel;

		if (languages.containsKey(lang))
			label = languages.get(lang);

		sel.select(label);

		// The listener is added after the initial select, so setting the stored language does not
		// write the option or show the message.
		fxLstLang.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
		{
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				// Stays "null" when the auto label (or any name not in the map) is chosen, and
				// that text is what gets stored as option 55.
				String langCode = "null";

				for (Map.Entry<String, String> entry : languages.entrySet())
				{
					if (entry.getValue().equals(newValue))
					{
						langCode = entry.getKey();
						break;
					}
				}

				AppOptionsStore.getInstance().setOption(55, langCode);  
				FxDialogs.info(dialogStage, JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg"));
			}
		});
	}
}
