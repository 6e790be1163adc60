package np.app.fixflick.control;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.opencv.CvTools;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * A grid of the effects of a library, each shown on the job's thumbnail; "" is no effect.
 */
public class EffectsGrid
{
	private static final double TILE_WIDTH = 100;
	private static final String STYLE = "-fx-padding: 3; -fx-background-radius: 4; -fx-border-radius: 4; -fx-border-width: 2; -fx-cursor: hand; -fx-border-color: ";

	private final EffectsLibrary library;
	private final StringProperty selectedEffect = new SimpleStringProperty("");
	private final Map<String, VBox> vboxes = new LinkedHashMap<String, VBox>();

	/**
	 * @param library the effects to offer, null for the standard library
	 */
	public EffectsGrid(EffectsLibrary library)
	{
		this.library = library != null ? library : new EffectsLibrary();
		selectedEffect.addListener((o, a, b) -> highlight());
	}

	public void createEffectsGrid(Job job, AnchorPane container)
	{
		vboxes.clear();
		Mat thumb = job != null ? job.getThumbnail() : null;
		if (thumb != null && !thumb.empty())
			thumb = CvTools.resize(thumb, new Size(TILE_WIDTH, TILE_WIDTH * thumb.height() / thumb.width()));

		FlowPane grid = new FlowPane(8, 8);
		grid.setPadding(new Insets(4));
		// wrap at the container's width, so that its height holds all rows
		grid.prefWrapLengthProperty().bind(container.widthProperty());
		// the width arrives while the parents are laid out, where the new height stops: ask for the layout again after the pass
		grid.prefWrapLengthProperty().addListener((o, a, b) -> Platform.runLater(grid::requestLayout));
		addTile(grid, "", JavaApplication.getLabel("effectnone"), thumb);
		for (String name : library.getEffectNames())
			addTile(grid, name, name, thumb);

		container.getChildren().setAll(grid);
		AnchorPane.setLeftAnchor(grid, 0d);
		AnchorPane.setRightAnchor(grid, 0d);
		AnchorPane.setTopAnchor(grid, 0d);
		highlight();
	}

	private void addTile(FlowPane grid, final String name, String text, Mat thumb)
	{
		ImageView img = new ImageView();
		try
		{
			Effect effect = library.getEffect(name);
			if (thumb != null && !thumb.empty())
				img.setImage(FxCvTools.getImage(effect != null ? effect.apply(thumb) : thumb));
		} catch (Exception e)
		{
			JavaApplication.log(e);
		}
		Label label = new Label(text);
		label.setMaxWidth(TILE_WIDTH);
		VBox vbox = new VBox(3, img, label);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.setPrefWidth(TILE_WIDTH + 10);
		// clicking the selected effect again removes it
		vbox.setOnMouseClicked(e -> select(name.equals(selectedEffect.get()) ? null : name));
		vboxes.put(name, vbox);
		grid.getChildren().add(vbox);
	}

	/**
	 * @param effectName the effect to select; null or an unknown name selects no effect
	 */
	public void select(String effectName)
	{
		selectedEffect.set(library.getEffect(effectName) != null ? effectName : "");
		highlight();
	}

	public void deselectVboxes()
	{
		for (VBox vbox : vboxes.values())
			vbox.setStyle(STYLE + "transparent;");
	}

	private void highlight()
	{
		deselectVboxes();
		VBox sel = vboxes.get(selectedEffect.get() == null ? "" : selectedEffect.get());
		if (sel != null)
			sel.setStyle(STYLE + "-fx-accent; -fx-background-color: derive(-fx-accent, 80%);");
	}

	public StringProperty selectedEffectProperty()
	{
		return selectedEffect;
	}
}
