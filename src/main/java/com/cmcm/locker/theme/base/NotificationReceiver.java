/*
 * Dispatches on the intent action. The two alarm actions show the first or second push
 * notification and report type 1. The open action shows the locker's store page and reports type
 * 2.
 */
package com.cmcm.locker.theme.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.locker.themereport.ThemeNotificationReport;
import com.cmcm.locker.util.IntentHelper;
import com.cmcm.locker.util.PlayStoreOpener;

/**
 * receive the two push notification actions to show a notification
 * receive the open action on notification click to open the locker's
 * store detail
 *
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("theme_locker_push_notification1".endsWith(intent.getAction())) {
            NotificationHelper helper = new NotificationHelper(context);
            helper.showFirstPushNotification();
            ThemeNotificationReport.reportNotification(context, (byte) 1);
        } else if ("theme_locker_push_notification2".endsWith(intent.getAction())) {
            NotificationHelper helper = new NotificationHelper(context);
            helper.showSecondPushNotification();
            ThemeNotificationReport.reportNotification(context, (byte) 1);
        } else if ("theme_locker_open_gp_notification".endsWith(intent.getAction())) {
            // If opening the store app fails, the channel string from the shared holder is passed
            // to `PlayStoreOpener` as both of its first two arguments.
            if (!IntentHelper.openAppInPlayStore(context, "com.cmcm.locker")) {
                String app = ThemeStateHolder.getInstance().getChannel();
                PlayStoreOpener.openPlayStoreOrUrl(app, app, context);
            }

            // The click is reported whether or not the store page opened.
            ThemeNotificationReport.reportNotification(context, (byte) 2);
        }
    }
}
