package bg.fennevik.app.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with a title and one OK button that closes it.
 */
public class NotifyDialog {

    public static void startInfo(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
