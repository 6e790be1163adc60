/*
 * Root pane for the header, laid out by the FXML resource.
 */
package np.app.fixflick.control;

import javafx.scene.layout.AnchorPane;

public class Header extends AnchorPane {

	public static final String FXML = "/np/app/fixflick/view/Header.fxml";

	public Header() {
	}

}
