/*
 * Dialog helpers tied to Google Play services availability and the stored
 * PUSH_NOTIFICATIONS_ENABLED flag. showPlayServicesDialog tries the library's resolution intent
 * and falls back to showPlayStoreDialog. It leaves the flag true only on the path where the intent
 * is sent. The enablePushNotifications overloads write the same flag from dialog callbacks or from
 * a caller's choice.
 */
package com.prireto.sc3.views;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.prireto.sc3.utils.Utils;

import app.dialog.listener.CancelDialogClickListener;

public class Dialogs {

    public interface ConfirmedClickListener {
        public void onConfirmed();
    }

    public interface ContextMenuOption {
        public int getDescriptionResource();
    }

    public static void showPlayServicesDialog(
            int resultCode,
            Context context,
            String appName,
            DialogInterface dialog, int which) {

        // The flag is set before anything else so it stays true when the resolution intent is
        // sent; each fallback branch below turns it back off.
        PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);
        try {

            // Resolution is tried only for SERVICE_DISABLED or a Play Store install; every other
            // result code goes straight to the Play Store dialog.
            if(resultCode == ConnectionResult.SERVICE_DISABLED || Utils.isInstalledFromPlayStore(context)) {

                PendingIntent resolution = GoogleApiAvailabilityLight.getInstance().getErrorResolutionPendingIntent(context, resultCode, 880);
                if(resolution != null) {
                    resolution.send();
                }
                else {
                    PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false);
                    Dialogs.showPlayStoreDialog(context, appName);
                }

            }
            else {
                PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false);
                Dialogs.showPlayStoreDialog(context, appName);
            }
        }
        catch(PendingIntent.CanceledException ignored) {
            // A cancelled resolution intent cancels the dialog passed in, and the flag keeps the
            // true written above.
            dialog.cancel();
        }
    }

    /**
     * This overload and the next have the shapes of DialogInterface click and cancel callbacks, so
     * they can be passed as method references; both always store true.
     */
    public static void enablePushNotifications(DialogInterface dialog, int which) {
        PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public static void enablePushNotifications(DialogInterface dialog) {
        PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, true);
    }

    /** Sets push notifications on or off, as the caller decides. */
    public static void enablePushNotifications(boolean enabled) {
        PrivateStorage.INSTANCE.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, enabled);
    }

    public static void showPlayStoreDialog(Context context, String appName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.play_store_dialog_title));
        // The message is the title text, a space, the app name lower-cased with the default
        // locale, a space and the Play services text; appName must not be null.
        builder.setMessage(context.getString(R.string.play_store_dialog_message) + " "
                + appName.toLowerCase()
                + " " + context.getString(R.string.play_store_dialog_play_services));
        builder.setPositiveButton(context.getString(R.string.dialog_message_ok), CancelDialogClickListener.INSTANCE);
        AlertDialog configurePinsDialog = builder.create();
        configurePinsDialog.show();
    }
}
