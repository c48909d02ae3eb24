package com.cmcm.locker.themereport;

public class ThemeApkSetReport extends ThemeReport {

    public ThemeApkSetReport(String themeId) {
        super("locker_theme_apk_set", themeId);
        setDefaults();
    }

    private void setDefaults() {
        setThemeType((byte)0);
    }

    /**
     * Despite its name this writes the "action" column; the default from setDefaults() is 0.
     */
    private ThemeApkSetReport setThemeType(byte action) {
        this.putShort("action", (short) action);
        return this;
    }

    public static void reportApkSet(String themeId, byte action) {
        new ThemeApkSetReport(themeId).setThemeType(action).report();
    }
}
