/*
 * Adds the stored theme id and a fixed theme type of 1 as columns in onPreReport, right before
 * each send.
 */
package com.cmcm.locker.themereport;

public class ThemeReport extends LockerReport {
    private String themeId = "";

    public ThemeReport(String tableName, String themeId) {
        super(tableName);
        // Kept in a field and written as a column only at send time; a null id leaves the column
        // unset because putString skips nulls.
        this.themeId = themeId;
    }

    private ThemeReport setThemeId(String themeId) {
        putString("themeid", themeId);
        return this;
    }
    private ThemeReport setThemeType(byte type) {
        putShort("theme_type", type);
        return this;
    }
    @Override
    protected void onPreReport() {
        super.onPreReport();
        setThemeId(themeId).setThemeType((byte) 1);
    }
}
