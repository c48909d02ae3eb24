/*
 * Builds and shows the two big-picture push notifications and manages the alarms behind them. Each
 * show records the current time in `ThemePreferences` and then restarts `NotificationService`,
 * which reads that time to set the next alarm, so each notification shown leads to the next being
 * scheduled. A tap fires a broadcast to `NotificationReceiver` with the open action. The static
 * install and remove hooks update preference flags and cancel a pending alarm. Cancelling works
 * only because `cancelFirstAlarm` and `cancelSecondAlarm` rebuild the same receiver, action and
 * request code 0 that `NotificationService.scheduleAlarm` uses.
 */
package com.cmcm.locker.theme.base;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.beldezo.prefs.ThemePreferences;

/**
 * 
 * notification display
 *
 */
public class NotificationHelper {

    /**
     * Every instance method uses this context to reach resources, system services and preferences.
     */
    public Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * start the service that schedules the notifications
     */
    public void startNotificationService() {
        // The service decides what happens next: it stops if the locker package is installed,
        // otherwise it schedules an alarm.
        Intent serviceIntent = new Intent(context, NotificationService.class);
        context.startService(serviceIntent);
    }

    /**
     * show first push notification
     */
    public void showFirstPushNotification() {
        // get notification manager instance
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // build big view
        NotificationCompat.BigPictureStyle bigPictureView = new NotificationCompat.BigPictureStyle();
        bigPictureView.bigPicture(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.locker_notification_push));
        bigPictureView.setBigContentTitle(context
                .getString(R.string.theme_push_locker_notification_message1_title));
        bigPictureView.setSummaryText(context
                .getString(R.string.theme_push_locker_notification_message1_content));

        // build basic notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // Uses whatever bitmap was last passed to `setIcon` on the shared holder.
        notificationBuilder.setLargeIcon(ThemeStateHolder.getInstance().getIcon());// set big icon
        notificationBuilder.setSmallIcon(R.drawable.locker_main_icon);
        notificationBuilder.setStyle(bigPictureView);// set bigViewStyle
        notificationBuilder.setContentTitle(context
                .getString(R.string.theme_push_locker_notification_message1_title));
        notificationBuilder.setContentText(context
                .getString(R.string.theme_push_locker_notification_message1_content));
        notificationBuilder.setAutoCancel(true);
        // `DEFAULT_ALL` asks for the default sound, vibration and lights.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = notificationBuilder.build();
        // Assigned on the built notification, so the broadcast to `NotificationReceiver` is what a
        // tap triggers.
        notification.contentIntent = buildContentIntent();
        // Both notifications use id 1, so showing one replaces any of the two still on screen.
        manager.notify(1, notification);// show the notification

        // set last time of show notification
        ThemePreferences.getInstance(context)
                .setThemeLastNotificationTimes(System.currentTimeMillis());
        // The show time is saved first, so the service measures the next interval from this
        // notification.
        startNotificationService();
    }

    /**
     * show second push notification
     */
    public void showSecondPushNotification() {
        // Same construction as the first notification; only the message2 title and content strings
        // differ.
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.BigPictureStyle bigPictureView = new NotificationCompat.BigPictureStyle();
        bigPictureView.bigPicture(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.locker_notification_push));
        bigPictureView.setBigContentTitle(context
                .getString(R.string.theme_push_locker_notification_message2_title));
        bigPictureView.setSummaryText(context
                .getString(R.string.theme_push_locker_notification_message2_content));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setLargeIcon(ThemeStateHolder.getInstance().getIcon());
        notificationBuilder.setSmallIcon(R.drawable.locker_main_icon);
        notificationBuilder.setStyle(bigPictureView);
        notificationBuilder.setContentTitle(context
                .getString(R.string.theme_push_locker_notification_message2_title));
        notificationBuilder.setContentText(context
                .getString(R.string.theme_push_locker_notification_message2_content));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = notificationBuilder.build();
        notification.contentIntent = buildContentIntent();
        manager.notify(1, notification);

        // record notification show time
        ThemePreferences.getInstance(context)
                .setThemeLastNotificationTimes(System.currentTimeMillis());
        startNotificationService();
    }

    /**
     * With request code 0 and `FLAG_UPDATE_CURRENT`, repeated calls return the same pending intent
     * rather than new ones. Its action differs from both alarm actions, so it never matches or
     * cancels an alarm.
     */
    private PendingIntent buildContentIntent() {
        Intent openGoogleDetail = new Intent(context, NotificationReceiver.class);
        openGoogleDetail.setAction("theme_locker_open_gp_notification");
        return PendingIntent.getBroadcast(context, 0, openGoogleDetail,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * mark the locker as installed and cancel the first alarm
     * @param context context
     */
    public static void onLockerInstalled(Context context) {
        // This flag is what `onLockerRemoved` requires before it records a removal.
        ThemePreferences.getInstance(context).setThemeLockerInstalled(true);
        cancelFirstAlarm(context);
    }

    /**
     * mark the locker as removed and reschedule the notifications
     * @param context context
     */
    public static void onLockerRemoved(Context context) {
        // A removal is recorded only after an install has been recorded. The removed flag switches
        // `scheduleAlarm` to the second notification, and the removal time becomes the base of its
        // interval.
        if (ThemePreferences.getInstance(context).isThemeLockerInstalled()) {
            ThemePreferences.getInstance(context).setThemeLockerRemoved(true);
            // record uninstall time
            ThemePreferences.getInstance(context)
                    .setThemeLockerRemovedTime(System.currentTimeMillis());
            // Any second-notification alarm already pending is cancelled before the restarted
            // service schedules a new one from the fresh removal time.
            cancelSecondAlarm(context);
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.startNotificationService();
        }
    }

    private static void cancelFirstAlarm(Context context) {
        // `AlarmManager.cancel` matches on an equal pending intent (same component, action and
        // request code), so these values must stay identical to the ones in `scheduleAlarm`.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("theme_locker_push_notification1");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    private static void cancelSecondAlarm(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("theme_locker_push_notification2");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

}
