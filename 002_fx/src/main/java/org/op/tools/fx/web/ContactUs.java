/*
 * Collects a name, email address, subject and message through one input dialog, checks them, and
 * posts them as form parameters to the contact URL from the application settings. Invalid input
 * shows an error and reopens the form with the entered values kept. The dialog's results are keyed
 * by the localized labels, so the same label strings are used for lookup.
 */
package org.op.tools.fx.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;
import org.op.tools.web.WebTools;

public class ContactUs {


    /**
     * Opens the form with every field empty.
     */
    public void contact(Stage parent) {
        showContactForm(parent, "", "", "", "");
    }

    /**
     * Each invalid submission calls this method again, so the form repeats until the input passes
     * or the dialog returns null.
     */
    private void showContactForm(Stage parent, String name, String email, String title, String msg) {
        final String NAME = JavaApplication.getLabel("cmsgname");
        final String MAIL = JavaApplication.getLabel("cmsgmail");
        final String TITLE = JavaApplication.getLabel("cmsgsubj");
        final String MSG = JavaApplication.getLabel("cmsgmsg");

        List<InputDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new InputDescriptor(0, NAME, false, name, true));
        descriptors.add(new InputDescriptor(1, MAIL, false, email, true));
        descriptors.add(new InputDescriptor(2, TITLE, false, title, true));
        descriptors.add(new InputDescriptor(3, MSG, true, msg, true));

        HashMap<String, String> results;
        // A null result ends the flow without sending anything.
        if ((results = FxDialogs.input(parent, JavaApplication.getLabel("cmsg"), descriptors)) != null) {
            String message = results.get(MSG);

            String enteredName = results.get(NAME);
            String enteredMail = results.get(MAIL);
            String enteredTitle = results.get(TITLE);

            // Only the message, the name and the email address are checked; the subject may be
            // empty.
            if (message.length() == 0
                || enteredName.length() == 0
                || !WebTools.isValidEmailAddress(enteredMail)) {
                FxDialogs.error(null, JavaApplication.getLabel("cmsgerrt"), JavaApplication.getLabel("cmsgerrm"));
                // show the form again with the values entered so far
                showContactForm(parent, enteredName, enteredMail, enteredTitle, message);

            } else {
                String url = JavaApplication.getApp().getString("urlcontactus");
                HttpRequestHelper helper = new HttpRequestHelper();
                HttpPost post = (HttpPost) helper.GetRequest(url, true);

                HashMap<String, String> params = new HashMap<>();
                params.put("name", StringTools.truncate(enteredName, 255));
                params.put("email", StringTools.truncate(enteredMail, 255));
                params.put("subject", StringTools.truncate(enteredTitle, 255));
                // The logger's full text follows three BR separators and is cut along with the
                // message at 4000 characters. A 3990-character message leaves almost none of the
                // log.
                params.put("msg", StringTools.truncate(message + StringTools.BR + StringTools.BR + StringTools.BR + Logger.getLogger().getFullMessage(), 4000));
                params.put("check", "CONTACT_CHECK_TOKEN");

                helper.setPostParams(post, params);
                helper.executeRequest(helper.getClient(), post);

                // The success dialog appears once executeRequest returns; the response is not
                // inspected here.
                FxDialogs.info(parent, JavaApplication.getLabel("cmsgsentt"), JavaApplication.getLabel("cmsgsentm1") + StringTools.BR + JavaApplication.getLabel("cmsgsentm2"));
            }
        }
    }
}
