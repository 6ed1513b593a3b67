/*
 * Builds send intents and opens the system chooser for them from the given activity.
 */
package app.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brinotra.tivinet.R;

/** Starts the e-mail and share choosers. */
public class EmailHelper {

    public static void sendEmail(Activity activity, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: data address limits the chooser to mail apps.
        // Recipients go in EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Shares the app's store link, as the main screen's drawer does. */
    public static void share(Activity activity) {
        // The message is the localized share text, a space, and then the store address built from
        // this package's name.
        String msg = activity.getString(R.string.share_app_msg)
                .concat(" https://play.google.com/store/apps/details?id=")
                .concat(activity.getPackageName())
                .concat("&hl=vi");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        // The empty chooser title leaves the chooser's heading to the system.
        activity.startActivity(Intent.createChooser(sharingIntent, ""));
    }
}
