/*
 * Process-wide singleton that holds in-memory theme state: an icon, a channel string and an
 * enabled flag, none of them persisted here. `NotificationHelper` reads the icon and
 * `NotificationReceiver` reads the channel. It also records the first install time and starts
 * `NotificationService` while the locker package is absent, and reads the channel id and the
 * `theme_tag` integer resource.
 */
package com.cmcm.locker.theme.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.cmcm.locker.util.IntentHelper;
import com.beldezo.prefs.ThemePreferences;

/**
 * save theme status
 * record installation time
 * 
 */
public class ThemeStateHolder {

    private boolean enabled;
    private Bitmap icon;
    private String channel;

    /**
     * `volatile` with the double check in `getInstance` makes every thread see a single, fully
     * built instance.
     */
    private static volatile ThemeStateHolder instance = null;

    private ThemeStateHolder() {

    }

    public static ThemeStateHolder getInstance() {
        if (instance == null) {
            synchronized (ThemeStateHolder.class) {
                if (instance == null) {
                    instance = new ThemeStateHolder();
                }
            }
        }
        return instance;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void recordInstallAndSchedule(Context context) {
        if (!IntentHelper.isPackageInstalled(context, "com.cmcm.locker")) {
            // The install time is written only when it is still 0, so later calls keep the first
            // value. `NotificationService` measures its intervals from it.
            long installTime = ThemePreferences.getInstance(context).getThemeInstallTimes();
            if (installTime == 0) {
                installTime = System.currentTimeMillis();
                ThemePreferences.getInstance(context).setThemeInstallTimes(installTime);
            }

            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.startNotificationService();
        }
    }

    public String getIdString(Context ctx) {
        // Read from preferences, independent of the in-memory `channel` field.
        return String.valueOf(ThemePreferences.getInstance(ctx).getAppChannelId());
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static String getThemeTagString(Context context) {
    	return String.valueOf(getThemeTag(context));
    }
    
    public static int getThemeTag(Context context) {
    	Resources res = context.getResources();
		// `getIdentifier` returns 0 when no such resource exists, and `getInteger` then throws
		// `Resources.NotFoundException`.
		final int id = res.getIdentifier("theme_tag", "integer", context.getPackageName());
		return res.getInteger(id);
    }
}
