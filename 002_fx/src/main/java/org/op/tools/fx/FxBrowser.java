/*
 * Opens a URL outside the application. On macOS, a file: URL that names an existing directory is
 * handed to the open command. Every other URL goes to the system browser helper, or to the JavaFX
 * host services of the running application when that helper cannot navigate. Any exception is
 * logged, not thrown.
 */
package org.op.tools.fx;

import java.io.File;

import javafx.application.HostServices;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.threading.ProcessTools;
import org.op.tools.ui.SystemBrowser;
import org.op.tools.web.HtmlTools;

public class FxBrowser{
	
	public static void navigate(String url){
		boolean done = false;
		try{
			if (url.startsWith("file:")){
				if (OsTools.isOsMac()){
					String fixed = HtmlTools.fixHtml(url.replace("file:", "")).replace("%20", " ");
					
					//Directories are opened in the Finder
					File file = new File(fixed);
					if (file.exists() && file.isDirectory()){
						final ProcessBuilder builder = new ProcessBuilder("open", fixed);
						ProcessTools.start(builder);
						done = true;
					}else{
						done = false;
					}
				}else{
					done = false;
				}
			}else{
				done = false;
			}
		
			if (done==true){
				return;
			}
			
			if (SystemBrowser.canNavigate()){
				SystemBrowser.navigate(url);
			}else{
				// Needs the running application to be a JavaFxApplication. Otherwise the cast
				// throws, and the exception is only logged.
				final JavaFxApplication fxapp = (JavaFxApplication) JavaApplication.getApp();
				final HostServices hostServices = fxapp.getLauncher().getHostServices();
				hostServices.showDocument(url);
			}
		}catch (Exception e){
			JavaApplication.log(e);
		}
	}
	
}
