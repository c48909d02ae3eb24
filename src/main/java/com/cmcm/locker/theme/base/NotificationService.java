/*
 * Schedules the next push notification. On every start, if the locker package is installed the
 * service stops and kills its own process; otherwise it sets one `RTC` alarm for
 * `NotificationReceiver`. The removed flag chooses between two timing rules. Both rules work from
 * the last notification time, and the first also uses the install time while the second uses the
 * removal time, all read from `ThemePreferences`. Showing a notification restarts this service, so
 * the alarms form a chain. Re-setting an alarm with an equal pending intent replaces the earlier
 * one.
 */
package com.cmcm.locker.theme.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cmcm.locker.kinfoc.KinfocInit;
import com.cmcm.locker.util.IntentHelper;
import com.beldezo.prefs.ThemePreferences;

/**
 * 
 * service to check and control notification display
 *
 */
public class NotificationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * compute when the first push notification is due
     */
    private long getFirstNotificationTime() {
        // Example: installed 4 days ago gives a gap above 3 days, so the interval is 5 days. A
        // last notification 6 days ago is overdue, giving now plus one second; otherwise the
        // result is install time plus 5 days. A zero install time makes the gap huge, so the
        // weekly interval applies.
        long lastNotificationTime = ThemePreferences.getInstance(NotificationService.this)
                .getThemeLastNotificationTimes();
        // Until a notification has ever been shown, install time is ignored and the first one
        // comes 10 minutes out.
        if (lastNotificationTime == 0) {
            // 10 minutes from now
            return System.currentTimeMillis() + 600000L;
        }

        // get install time
        long installTime = ThemePreferences.getInstance(this).getThemeInstallTimes();
        long now = System.currentTimeMillis();
        long nowIntervalBetweenInstall = now - installTime;
        // interval grows with time since install: 10 minutes, 3 days, 5 days, 1 week
        long intervalTime = 600000L;
        if (nowIntervalBetweenInstall > 432000000L) {
            intervalTime = 604800000L;
        } else if (nowIntervalBetweenInstall > 259200000L) {
            intervalTime = 432000000L;
        } else if (nowIntervalBetweenInstall > 600000L)
            intervalTime = 259200000L;

        // An overdue notification is set one second ahead rather than in the past.
        if (now - lastNotificationTime > intervalTime) {
            return System.currentTimeMillis() + 1000;
        } else {
            if(intervalTime == 604800000L) {
                // The flag is cleared as it is read, so only one weekly scheduling counts from
                // install time; later ones count from the last notification.
                if(ThemePreferences.getInstance(NotificationService.this).isThemeLockerWithin168h()) {
                    ThemePreferences.getInstance(NotificationService.this).setThemeLockerWithin168h(false);
                    return installTime + intervalTime;
                }
                
                return lastNotificationTime + intervalTime;
            }
            
            return installTime + intervalTime;
        }
    }
    
    private long getSecondNotificationTime() {
        // Returns 0 when no notification has ever been shown, and `scheduleAlarm` then sets no
        // alarm.
        long lastNotificationTime = ThemePreferences.getInstance(NotificationService.this).getThemeLastNotificationTimes();
        long nextNotificationTime = 0;
        
        if (lastNotificationTime != 0) {
        	
            // get removed time
            long lastRemovedTime = ThemePreferences.getInstance(this).getThemeLockerRemovedTime();
            long now = System.currentTimeMillis();
            // Example: removed 2 days ago and last shown 1 day ago gives a 5-day interval that is
            // not yet due, so the result is removal plus 5 days, 3 days from now. Removed 6 days
            // ago and last shown 8 days ago switches to the weekly interval, which is overdue, so
            // the result is now plus one second.
            long nowIntervalBetweenRemoved = now - lastRemovedTime;
            long intervalTime = 432000000L; // 5 days
            if (nowIntervalBetweenRemoved > intervalTime) { // removed more than 5 days ago --> interval is 1 week
                intervalTime = 604800000L;
            }

            // between now and last notification time > interval of notification
            if (now - lastNotificationTime > intervalTime) {
                nextNotificationTime = System.currentTimeMillis() + 1000;
            } else {
                if (intervalTime == 604800000L) {
                    if (ThemePreferences.getInstance(NotificationService.this).isThemeLockerRemovedWithin168h()) {
                        ThemePreferences.getInstance(NotificationService.this).setThemeLockerRemovedWithin168h(false);
                        nextNotificationTime = lastRemovedTime + intervalTime;
                    } else {
                        nextNotificationTime = lastNotificationTime + intervalTime;
                    }
                } else {
                    nextNotificationTime = lastRemovedTime + intervalTime;
                }
            }
        }
        
        return nextNotificationTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // `START_STICKY` lets the system restart the service if it is killed while the locker
        // package is absent.
        int startAction = START_STICKY;
        if (IntentHelper.isPackageInstalled(this, "com.cmcm.locker")) {
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
            startAction = START_NOT_STICKY;
        } else {
            scheduleAlarm();
        }
        return startAction;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void scheduleAlarm() {
        try {
            Intent intent = new Intent(this, NotificationReceiver.class);
            boolean isRemoved = ThemePreferences.getInstance(NotificationService.this).isThemeLockerRemoved();
            Log.d("ThemeNotifControl", "startAlarmNotification isRemoved：" + isRemoved);
            long nextNotificationTime;
            if (isRemoved) {
                intent.setAction("theme_locker_push_notification2");
                nextNotificationTime = getSecondNotificationTime();
            } else {
                intent.setAction("theme_locker_push_notification1");
                nextNotificationTime = getFirstNotificationTime();
            }

            // A zero time means nothing to schedule, and an installed locker package means no
            // prompt is needed.
            if (nextNotificationTime == 0) {
                return;
            } else if (IntentHelper.isPackageInstalled(this, "com.cmcm.locker")) {
                return;
            } else {
                // Request code 0 with the action chosen above is the pair `NotificationHelper`
                // rebuilds to cancel this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // `RTC` does not wake the device; the alarm is delivered when the device next
                // wakes.
                alarmMgr.set(AlarmManager.RTC, nextNotificationTime, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KinfocInit.release();
    }

}
