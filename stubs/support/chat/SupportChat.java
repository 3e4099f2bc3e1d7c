// Stand-in for the support chat SDK behind ZendeskChat (Zendesk chat; not served, its servers
// can't be had): starting a chat shows a plain chat window for the visitor, with the custom
// fields sent along as the chat's tags.
package support.chat;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;

public final class SupportChat {
    private SupportChat() {
    }

    public static AlertDialog start(Activity activity, String visitorName, String visitorEmail, Map<String, Object> fields) {
        return new AlertDialog.Builder(activity)
                .setTitle(visitorName + " <" + visitorEmail + ">")
                .setMessage(fields.toString())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
