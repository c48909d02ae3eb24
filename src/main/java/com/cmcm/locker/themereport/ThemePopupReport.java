/*
 * Reports a popup event with its action type and source, both 0 from construction until
 * reportPopup sets them from its arguments, then sends through report().
 */
package com.cmcm.locker.themereport;

public class ThemePopupReport extends ThemeReport {

    public ThemePopupReport(String themeId) {
        super("locker_theme_popupwindow", themeId);
        setDefaults();
    }

    private void setDefaults() {
        setAct((byte)0);
        setSource((byte)0);
    }

    private ThemePopupReport setAct(byte act){
        this.putShort("act", act);
        return this;
    }

    private ThemePopupReport setSource(byte source) {
        this.putShort("source", source);
        return this;
    }

    public static void reportPopup(byte source, byte type, String themeId) {
        new ThemePopupReport(themeId).setAct(type).setSource(source).report();
    }
}
