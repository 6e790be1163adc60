/*
 * Sends a user's camera calibration data to a server as a text message. submit builds one XML line
 * per named camera and shows an input dialog with a required title field and a second field built
 * with that XML. It then posts the title and XML to the URL stored under the urlsubmitcam setting
 * and shows a confirmation.
 */
package np.app.fixflick.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.usercalib.UserCameras;

import org.apache.http.client.methods.HttpPost;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

public class CameraSubmitter {

	/**
	 * Each camera is looked up in the library with an empty second argument, and UserCameras turns
	 * its calibration data into one line, joined with StringTools.BR. A camera that throws is
	 * logged and skipped, so two names with one failing give a single line, and an empty list
	 * gives an empty string.
	 */
	private static String buildCameraXml(List<String> camNames) {
		String xml = "";
		UserCameras userCams = new UserCameras();
		for (String selected : camNames) {
			try {
				String xmlLine = userCams.getXml(selected, CameraLibrary.getInstance().getCamera(selected, "").getCalibData());
				xml += xmlLine + StringTools.BR;
			} catch (Exception e) {
				JavaApplication.getApp().log(e);
			}
		}
		return xml;
	}
	
    ///////////////////////////
    // persistence - upload to server
    
    public static final String URL_ID_SUBMITCAM = "urlsubmitcam";

	public void submit(Stage parent, List<String> camNames) {
		String xml = buildCameraXml(camNames);
		String title  = JavaApplication.getLabel("ccamsub1");
		String content = JavaApplication.getLabel("ccamsub2");
		
		List<InputDescriptor> descs = new ArrayList<InputDescriptor>();
		descs.add(new InputDescriptor(0, title, true, "", true));
		descs.add(new InputDescriptor(1, content, true, xml, false));
		
		HashMap<String, String> map = FxDialogs.input(parent, JavaApplication.getLabel("ccamsub3"), descs);
		// A null map ends the submission with nothing sent.
		if (map == null) return;
		// Dialog values are keyed by each field's label, so the title label also serves as the
		// lookup key.
		String input = map.get(title);
		if (input.length() == 0) {
			FxDialogs.error(null, JavaApplication.getLabel("ccamsub4"), title);
			return;
		}
		
		// Get the appropriate url
		String urlString = JavaApplication.getApp().getString(URL_ID_SUBMITCAM); 
		HttpRequestHelper web = new HttpRequestHelper();
		HttpPost httpPost = (HttpPost)web.GetRequest(urlString, true);

		HashMap<String, String> params = new HashMap<String, String>();
        // The message is the entered title, two line breaks, then the XML built before the dialog,
        // cut to 4000 by StringTools.truncate. The second field's returned value is not read.
        params.put("msg", StringTools.truncate(input + StringTools.BR + StringTools.BR + xml, 4000));
        params.put("check", "<check-secret>");
        
        web.setPostParams(httpPost, params);
        
        // Send off the request
        web.executeRequest(web.getClient(), httpPost);
        
        // Confirmation
	    FxDialogs.info(FxApp.getApp().getMainStage(), JavaApplication.getLabel("ccamsub5"), JavaApplication.getLabel("ccamsub6"));
	}

}
