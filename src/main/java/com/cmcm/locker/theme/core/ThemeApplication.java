/*
 * On startup, stores itself as a static context and caches ThemeStateHolder.getThemeTag as the
 * channel. It then clears the locker new-user preference when a nonzero channel id is stored, and
 * finally initializes and runs the statistics upload. Static getters expose both values.
 */
package com.cmcm.locker.theme.core;

import android.app.Application;
import android.content.Context;

import com.cmcm.locker.kinfoc.KinfocInit;
import com.cmcm.locker.kinfoc.KinfocUploader;
import com.cmcm.locker.theme.base.BaseThemeActivity;
import com.cmcm.locker.theme.base.ThemeStateHolder;
import com.beldezo.prefs.ThemePreferences;

public class ThemeApplication extends Application {
    private static Context appContext;
    private static int channel;

    public ThemeApplication() {
        super();
        // Also set here so getAppContext returns this instance even before onCreate runs.
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        channel = ThemeStateHolder.getThemeTag(this);
        updateLockerState();
        initStatistics();
    }

    private void initStatistics() {
        KinfocInit.init(this, false, false);
        KinfocUploader.upload(BaseThemeActivity.getAppContext());
    }

    private void updateLockerState() {
        ThemePreferences themePrefs = ThemePreferences.getInstance(this);
        int channelId = themePrefs.getAppChannelId();

        // A channel id of 0 leaves the new-user flag untouched.
        if (themePrefs.isLockerNewUser() && channelId != 0) {
            themePrefs.setLockerNewUser(false);
        }
    }
    
    /**
     * Returns 0 until onCreate has run.
     */
    public static int getChannel() {
        return channel;
    }

    public static Context getAppContext() {
        return appContext;
    }

}
