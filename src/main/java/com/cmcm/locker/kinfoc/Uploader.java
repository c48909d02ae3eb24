/*
 * Starts sending cached reports when connectivity changes or when its own action is broadcast by a
 * repeating RTC alarm, first 20 seconds after register and then every 4 hours. Either broadcast
 * schedules a single upload task on the main-thread handler, replacing any pending one, so bursts
 * of events collapse into one run. register must come before unregister, since unregister cancels
 * the alarm intent that register creates.
 */
package com.cmcm.locker.kinfoc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Uploader extends BroadcastReceiver {
    private final Context context;
    private final Handler handler;
    private final Reporter reporter;
    private PendingIntent alarmIntent;
    private final String action;

    /**
     * Posted on the main-looper handler; the reporter null check guards the upload run.
     */
    private final Runnable uploadTask = new Runnable(){

        @Override
        public void run() {
            if (reporter != null)
                reporter.startCacheSenders();
        }};

    public Uploader(Context context, Reporter reporter) {
        this.context = context;
        this.reporter = reporter;

        this.handler = new Handler(Looper.getMainLooper());
        // The package-name prefix ties the action to this app.
        this.action = context.getPackageName() + ".kinfc2_upload";
    }

    public void register() {
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            f.addAction(action);

            context.registerReceiver(this, f);

            Intent i = new Intent(action);
            alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first drops any alarm left from an earlier register call, so repeated
            // calls keep a single schedule.
            alarm.cancel(alarmIntent);
            // RTC alarms do not wake the device; they fire once it is awake after the trigger
            // time.
            alarm.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + firstDelayMillis,
                    repeatIntervalMillis,
                    alarmIntent);
        } catch (Throwable e) {
            Log.e("Uploader", "register failed!", e);
        }
    }

    public void unregister() {
        try {
            context.unregisterReceiver(this);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(alarmIntent);
        } catch (Throwable e) {
            Log.e("Uploader", "unregister failed!", e);
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        boolean listen = ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
        if (listen || this.action.equals(action)) {
            handler.removeCallbacks(uploadTask);
            // Connectivity changes are delayed 20 seconds, and each new one restarts that delay;
            // the alarm action runs at once.
            handler.postDelayed(uploadTask, listen ? firstDelayMillis : 0);
        }
    }

    private static final long firstDelayMillis = TimeUnit.SECONDS.toMillis(20);
    private static final long repeatIntervalMillis = TimeUnit.HOURS.toMillis(4);
}
