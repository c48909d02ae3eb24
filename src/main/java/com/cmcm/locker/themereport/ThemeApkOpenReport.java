/*
 * Reports that a theme package was opened, with whether the locker is installed and whether this
 * is the first open, each stored as 1 for yes and 2 for no, while 0 is the default set at
 * construction. The static helper fills both and sends through doReport(true).
 */
package com.cmcm.locker.themereport;

public class ThemeApkOpenReport extends ThemeReport {

    public ThemeApkOpenReport(String themeId) {
        super("locker_theme_apk_open", themeId);
        setDefaults();
    }

    private void setDefaults() {
        this.setLockerInstalled((byte)0);
    }

    private ThemeApkOpenReport setLockerInstalled(byte value) {
        this.putShort("is_locker_installed", value);
        return this;
    }

    private ThemeApkOpenReport setFirstFlag(byte value) {
        this.putShort("if_first", value);
        return this;
    }

    public static void reportApkOpen(String themeId, boolean lockerInstalled, boolean ifFirst) {
        new ThemeApkOpenReport(themeId).setLockerInstalled(lockerInstalled ? (byte)1 : (byte)2).setFirstFlag(ifFirst ? (byte)1 : (byte)2).doReport(true);
    }
}
