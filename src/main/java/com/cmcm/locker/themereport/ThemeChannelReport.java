/*
 * Reports a channel change for the current theme, storing the new channel id and locker-installed
 * as 1 or 2. Its reset override sets both columns to 0; it runs once during construction and again
 * after each doReport.
 */
package com.cmcm.locker.themereport;

import android.content.Context;

import com.cmcm.locker.util.IntentHelper;
import com.cmcm.locker.theme.base.ThemeStateHolder;

public class ThemeChannelReport extends ThemeReport {

    public ThemeChannelReport(String themeId) {
        super("locker_theme_channel_change", themeId);
    }

    @Override
    public void reset(){
        this.setLockerInstalled((byte)0).setChannelId(0);
    }

    private ThemeChannelReport setLockerInstalled(byte installed) {
        this.putShort("is_locker_installed", installed);
        return this;
    }
    private ThemeChannelReport setChannelId(int channelId) {
        this.putInt("channel_id", channelId);
        return this;
    }

    public static void reportChannelChange(Context context, int channelId) {
        new ThemeChannelReport(ThemeStateHolder.getThemeTagString(context)).setLockerInstalled(
                IntentHelper.isLockerInstalled(context) ? (byte)1 : (byte)2)
                .setChannelId(channelId).doReport(true);

    }
}
