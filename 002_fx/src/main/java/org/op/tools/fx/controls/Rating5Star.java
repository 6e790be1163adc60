package org.op.tools.fx.controls;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * A rating control displaying explicit stars.
 */
public class Rating5Star extends AnchorPane {

    public static final String FXML = "/org/op/tools/fx/controls/Rating5StarFxml.fxml";

    private static final Image starOn  = new Image(Rating5Star.class.getResourceAsStream("/images/staron.png"));
    private static final Image starOff = new Image(Rating5Star.class.getResourceAsStream("/images/staroff.png"));

	@FXML
	public ImageView fxImg0;
	@FXML
	public ImageView fxImg1;
	@FXML
	public ImageView fxImg2;
	@FXML
	public ImageView fxImg3;
	@FXML
	public ImageView fxImg4;

	private ImageView[] stars = null;

	public Rating5Star() {
    }

    /**
     * Number of stars shown, from 1 to 5.
     */
    private int rating = 1;

	public int getRating() {
	    return rating;
	}

	@FXML
	public void initialize() {

	    // Array order sets each star's index, and so the rating a click gives.
	    stars = new ImageView[] { fxImg0, fxImg1, fxImg2, fxImg3, fxImg4 };

        for (ImageView image : stars) {
	        // Handle clicking on a star.
	        image.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
	            public final void handle(MouseEvent e) {
	                // Find what star was clicked.
	                int which = -1;
                    // Handlers are only added to entries of stars, so the clicked view is always
                    // found here.
                    for (int i = 0; i < stars.length; i++) {
                        if (stars[i] == image) {
                            which = i;
                            break;
                        }
                    }
	                // Show this many stars.
	                showRating(which);
	                // Star index 0..4 becomes rating 1..5.
	                rating = which+1;
	                // Consumed so the click does not reach parent nodes.
	                e.consume();
                }
            });
		}

        // Set initial rating.
        rating = 3;
        // Index 2 lights three stars, matching rating 3.
        showRating(2);
	}

	/**
	 * Show a number of stars as the rating.
	 * @param lastIndex The index of the last star to turn on.
	 */
	private void showRating(int lastIndex) {
	    // Reset all stars.
		for (int i = 0; i < stars.length; i++) {
			stars[i].setImage(starOff);
        }
	    // Turn on as many as we want.
		for (int i = 0; i <= lastIndex; i++) {
			stars[i].setImage(starOn);
        }
	}

}
