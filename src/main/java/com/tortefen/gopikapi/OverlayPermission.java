/*
 * Static helpers for the settings screen: a check for the permission to draw over other apps, a
 * network check and a trial notification. canDrawOverlays answers from the platform call and falls
 * back to a reflective app-ops query when that call is absent or throws. None of the methods keeps
 * state, and each needs only a Context.
 */
package com.tortefen.gopikapi;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

public class OverlayPermission {
    /**
     * Posts a notification that is removed when tapped, and the tap opens SettingsActivity.
     * Because the id is fixed at 1, a later call replaces the earlier notification instead of
     * adding another.
     */
    public static void showTrialNotification(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.notification_trial_text));
        mBuilder.setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_trial_title))
                .setContentText(context.getString(R.string.notification_trial_text))
                .setStyle(style);

        Intent resultIntent = new Intent(context, SettingsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls and
        // refreshes it rather than creating a new one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        notifyMgr.notify(1, mBuilder.build());
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission is granted at install, so there is nothing to
        // check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            try {
                return Settings.canDrawOverlays(context);
            } catch (NoSuchMethodError | RuntimeException e) {
                return canDrawOverlayViaAppOps(context);
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Any exception from the service lookup, the reflection or the unboxing leaves res at its
     * initial false. Outside an incoming binder call, Binder.getCallingUid returns this process's
     * own uid.
     */
    @SuppressWarnings({"JavaReflectionMemberAccess", "WrongConstant"})
    @SuppressLint("InlinedApi")
    private static boolean canDrawOverlayViaAppOps(Context context) {
        boolean res = false;

        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // 24 is the app-op code for drawing over other apps, checked through the hidden checkOp.
            res = (Integer) AppOpsManager.class.getMethod("checkOp",
                    int.class, int.class, String.class)
                    .invoke(manager, 24,
                            Binder.getCallingUid(), context.getApplicationContext().getPackageName()) ==
                    AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }

        return res;
    }
}
