/*
 * Opens URLs through the AWT Desktop browse action when it is supported, and otherwise starts
 * xdg-open tracked by ProcessTools. canNavigate checks the same two routes.
 */
package org.op.tools.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.op.tools.application.OsTools;
import org.op.tools.threading.ProcessTools;

/** Opens URLs in the system browser: java.awt.Desktop when it can browse, else xdg-open. */
public class SystemBrowser{

	public static boolean canNavigate(){
		return desktopCanBrowse() || hasXdgOpen();
	}

	public static void navigate(final String url) throws Exception{
		if (desktopCanBrowse()){
			Desktop.getDesktop().browse(new URI(url));
		}else{
			ProcessTools.start(new ProcessBuilder("xdg-open", url));
		}
	}

	private static boolean desktopCanBrowse(){
		try{
			return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
		}catch (Exception ex){
			// Headless or unsupported environments can throw here, and that counts as no browse
			// support.
			return false;
		}
	}

	private static boolean hasXdgOpen(){
		// xdg-open is looked for only on systems that are neither Windows nor Mac.
		if (OsTools.isOsWindows() || OsTools.isOsMac()){
			return false;
		}
		// Each PATH entry is checked for an executable named xdg-open.
		for (final String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)){
			if (new File(dir, "xdg-open").canExecute()){
				return true;
			}
		}
		return false;
	}

}
