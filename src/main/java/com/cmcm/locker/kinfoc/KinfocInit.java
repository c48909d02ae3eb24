package com.cmcm.locker.kinfoc;

import android.content.Context;
import android.os.Build;

import com.beldezo.prefs.ThemePreferences;
import com.cmcm.locker.theme.base.ThemeStateHolder;
import com.cmcm.locker.util.IntentHelper;

/**
 * Owns the process's single Reporter and its Uploader.
 */
public class KinfocInit {
    /**
     * volatile so getReporter, which is not synchronized, sees the Reporter assigned by init.
     */
    private static volatile Reporter reporter;
    private static Uploader uploader;

    /**
     * Creates the Reporter, registers the Uploader and reports the public header record.
     */
    public static synchronized void init(Context context, boolean debugMode, boolean uploadNow) {
        // Keeps the application context so an Activity passed in is not held by the Reporter.
        Context appContext = context.getApplicationContext();
        ReportRecord header = createHeader(appContext);
        Reporter r = new Reporter(appContext, debugMode);
        uploader = new Uploader(appContext, r);
        uploader.register();
        // The header is reported before the Reporter is published, so callers of getReporter never
        // report ahead of it.
        r.report(header);
        reporter = r;

        if (uploadNow) {
            r.startCacheSenders();
        }
    }

    /**
     * Returns null before init.
     */
    public static Reporter getReporter() {
        return reporter;
    }

    /**
     * Flushes pending records and unregisters the Uploader; the Reporter stays usable.
     */
    public static synchronized void release() {
        // reporter is left set, so reports after release still go to it.
        if (reporter != null) {
            reporter.flush(null);
        }
        if (uploader != null) {
            uploader.unregister();
            uploader = null;
        }
    }

    private static ReportRecord createHeader(Context context) {
        ReportRecord record = new ReportRecord("locker_theme_public", 4);
        record.put("themeid", ThemeStateHolder.getThemeTag(context));
        record.put("channel", ThemePreferences.getInstance(context).getAppChannelId());
        record.put("appver", IntentHelper.getVersionCode(context, context.getPackageName()));
        record.put("osver", (short) Build.VERSION.SDK_INT);
        return record;
    }
}
