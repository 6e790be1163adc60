/*
 * Tooltip pop-over showing a text label above an image centred in a row. While no image is set, a
 * preview label sits between them. It is taken out once an image arrives and put back when the
 * image is cleared.
 */
package org.op.tools.fx.controls.popover;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;

public class PopOverTooltipTextAndImage extends PopOverTooltip {

    private Label textLabel;
    private ImageView imageView;
    private VBox container;
    private Label previewLabel;

    public PopOverTooltipTextAndImage(final Node parent) {
        super(parent);
    }

    @Override
    protected Node getPopOverNode() {
        // Built on first call, which comes from the superclass field initializer, so every field
        // below is ready after construction.
        if (container == null) {
            container = new VBox();
            container.setSpacing(6);

            textLabel = new Label();
            imageView = new ImageView();
            // Present from the start, since no image is set yet.
            previewLabel = new Label(JavaApplication.getLabel("generatepreview"));
            HBox box = new HBox();
            box.getChildren().add(imageView);
            box.setAlignment(Pos.CENTER);
            container.getChildren().add(textLabel);
            container.getChildren().add(previewLabel);
            container.getChildren().add(box);
        }

        return container;
    }

    public void setImage(final Image img) {
        imageView.setImage(img);
        if (img == null) {
            if (!container.getChildren().contains(previewLabel)) {
                // Index 1 puts it back between the text label and the image row.
                container.getChildren().add(1, previewLabel);
            }
        } else {
            // Removing an absent child has no effect, so repeated images are fine.
            container.getChildren().remove(previewLabel);
        }
    }

    @Override
    public void setText(final String txt) {
        // Guards against a call before the content has been built.
        if (textLabel != null) {
            textLabel.setText(txt);
        }
    }
}
