/*
 * Builds AlertDialogs on the given activity and shows them at once, sending button presses to a
 * DialogCallback or a Runnable. Each method returns right after show(). The callback runs later on
 * the main thread when a button is tapped, and the dialog closes with that tap.
 */
package app.network;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialogs. The update and rate dialogs cannot be cancelled: their callers leave the
 * next step (store, finish) to the buttons.
 */
public class DialogHelper {

    public interface DialogCallback {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    /**
     * The help dialog can be cancelled with back or an outside tap, and then neither callback
     * runs.
     */
    public static void showHelpDialog(Activity activity, int titleRes, int messageRes, int positiveRes,
                                      int negativeRes, final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, (dialog, which) -> callback.onPositive(dialog))
                .setNegativeButton(negativeRes, (dialog, which) -> callback.onNegative(dialog))
                .show();
    }

    /**
     * Title and message are plain strings here, unlike the resource ids the other dialogs take.
     * The callback must be non-null, since both buttons call it.
     */
    public static void showUpdateDialog(Activity activity, String title, String message, final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onPositive(dialog))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onNegative(dialog))
                .show();
    }

    /**
     * The positive button reuses titleRes as its label, so the title text is also the button text.
     */
    public static void showRateDialog(Activity activity, int titleRes, int messageRes, final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(titleRes, (dialog, which) -> callback.onPositive(dialog))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onNegative(dialog))
                .show();
    }

    /** The guide shows until its button is pressed; onOk is run then. */
    public static void showHomeGuide(Activity activity, int titleRes, int messageRes, final Runnable onOk) {
        showMessageDialog(activity, titleRes, messageRes, onOk);
    }

    /**
     * Cancelling with back skips onOk, so code that must always follow the message cannot rely on
     * it. onOk must not be null, or the tap throws.
     */
    public static void showMessageDialog(Activity activity, int titleRes, int messageRes, final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .show();
    }
}
