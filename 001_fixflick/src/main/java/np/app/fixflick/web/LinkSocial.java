/*
 * Opens the browser at the social page whose address is stored under the urlsocial application
 * setting.
 */
package np.app.fixflick.web;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;

public class LinkSocial {
    
    public static final String URL_ID_SOCIAL = "urlsocial";

    public static void navigate() {
		// Get the appropriate url
		String urlString = JavaApplication.getApp().getString(URL_ID_SOCIAL);
		// A missing or empty setting leaves without opening anything.
		if (urlString == null || urlString.length() <= 0) return;
		
		// Show the browser
		FxBrowser.navigate(urlString);
    }
}
