/*
 * Reports a notification event type for the theme id held in shared preferences, sent through
 * report(); reset puts act back to 0 during construction and after each report.
 */
package com.cmcm.locker.themereport;

import android.content.Context;

import com.cmcm.locker.theme.base.ThemeSharedPrefs;

public class ThemeNotificationReport extends ThemeReport {

    @Override
    public void reset() {
        super.reset();
        setAct((byte)0);
    }

    public ThemeNotificationReport(String themeId) {
        super("locker_theme_notification", themeId);
    }

    public ThemeNotificationReport setAct(byte act) {
        putShort("act", act);
        return this;
    }

    public static void reportNotification(Context context, byte type) {
        new ThemeNotificationReport(ThemeSharedPrefs.getThemeId(context)).setAct(type).report();
    }
}
