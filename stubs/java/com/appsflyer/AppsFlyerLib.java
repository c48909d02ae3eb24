/*
 * Stand-in for the AppsFlyer attribution SDK, an outside ad-attribution service that is not
 * rebuilt here. It keeps the three members AppsFlyerInit calls, remembers what it is given and
 * sends nothing.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String devKey;
    private static String currencyCode;

    /** Sets the developer key. */
    public static void setAppsFlyerKey(String key) {
        devKey = key;
    }

    /** Sets the currency code. */
    public static void setCurrencyCode(String currency) {
        currencyCode = currency;
    }

    /** Starts tracking for the app; the stand-in tracks nothing. */
    public static void sendTracking(Context context) {
    }
}
