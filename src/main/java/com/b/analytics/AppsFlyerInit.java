/*
 * Configures the AppsFlyer library's key and CNY currency code, then sends tracking for the given
 * context.
 */
package com.b.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerInit {

    public static void initAppsFlyer(final Context context) {
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.setCurrencyCode("CNY");
        AppsFlyerLib.sendTracking(context);
    }
}
