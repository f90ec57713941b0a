/*
 * Shows titled alert dialogs with a single OK button on the given activity and writes a detected
 * message's resolver payload to the debug log. The three public Show methods differ only in the
 * icon, and errors and warnings share the alert icon.
 */
package com.talbemex.dmsclient.custom;

import android.app.Activity;
import android.app.AlertDialog;

import com.talbemex.DMSUtils.DMSDebugLog;
import com.talbemex.dms.DMSMessage;

/**
 * Shows the SDK's messages as dialogs and logs detections.
 */
public class DMSMessageUtils {

    public static void ShowError(Activity activity, String title, String message) {
        Show(activity, android.R.drawable.ic_dialog_alert, title, message);
    }

    public static void ShowWarning(Activity activity, String title, String message) {
        Show(activity, android.R.drawable.ic_dialog_alert, title, message);
    }

    public static void ShowInfo(Activity activity, String title, String message) {
        Show(activity, android.R.drawable.ic_dialog_info, title, message);
    }

    public static void LogDMSMessage(DMSMessage message) {
        DMSDebugLog.Write("DMSMessage: " + message.getPayload().getPayloadForResolver());
    }

    /**
     * Dialogs must be built on the UI thread, so this posts through runOnUiThread and can be
     * called from any thread. When the caller is already on the UI thread, the Runnable runs at
     * once. The OK button has no listener, so it only dismisses the dialog.
     */
    private static void Show(final Activity activity, final int icon, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        });
    }
}
