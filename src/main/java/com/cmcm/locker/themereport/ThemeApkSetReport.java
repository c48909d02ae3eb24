/*
 * Reports a caller-supplied action code for a theme package and sends it through report(), which
 * calls doReport(false).
 */
package com.cmcm.locker.themereport;

public class ThemeApkSetReport extends ThemeReport {

    public ThemeApkSetReport(String themeId) {
        super("locker_theme_apk_set", themeId);
        setDefaults();
    }

    private void setDefaults() {
        setAction((byte)0);
    }

    /**
     * The default from setDefaults() is 0.
     */
    private ThemeApkSetReport setAction(byte action) {
        this.putShort("action", action);
        return this;
    }

    public static void reportApkSet(String themeId, byte action) {
        // Each call builds a fresh report, so no column values carry over between calls.
        new ThemeApkSetReport(themeId).setAction(action).report();
    }
}
