/*
 * Saves theme, locker, channel and campaign settings in a single SharedPreferences file, named
 * after the app package plus "_preferences" and opened in multi-process mode. One lazily built
 * singleton holds the file. getInstance stores the application context in a static field, and the
 * nested holder class builds the instance from it the first time it is read. Contexts passed in
 * later calls are stored but never rebuild the instance. Each typed setter goes through a generic
 * put method, and each getter reads its key with a default.
 */
package com.beldezo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Themes Preferences.
 * 
 */
public class ThemePreferences {

    /**
     * Overwritten by every getInstance call, but the constructor reads it only once, when
     * InstanceHolder is first initialized.
     */
    private static Context appContext = null;
    private SharedPreferences preferences = null;
    private String prefsName = null;

    /**
     * isEnabled always returns true, so prefsName and preferences are always set here; every
     * accessor also checks isEnabled before touching getPrefs.
     */
    private ThemePreferences(Context context) {
        if (isEnabled()) {
            this.prefsName = context.getPackageName() + "_preferences";
            this.preferences = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        }
    }

    private boolean isEnabled() {
        return true;
    }

    /**
     * The context must be stored before InstanceHolder.instance is read, because that read
     * triggers the holder's class initialization, which passes appContext to the constructor.
     */
    public static ThemePreferences getInstance(Context context) {
        appContext = context.getApplicationContext();
        return ThemePreferences.InstanceHolder.instance;
    }

  /**
   * Stores a String under "appChannelId2", a key separate from the int stored by setAppChannelId.
   */
  public void setAppChannelId2(String appChannelId2){
    this.putString("appChannelId2", appChannelId2);
  }

  /**
   * If the class were disabled, the getters would return a fixed 0, false or "" instead of the
   * caller's default.
   */
  public long getLong(String key, long defaultValue) {
    return isEnabled() ? getPrefs().getLong(key, defaultValue) : 0;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return isEnabled() ? getPrefs().getBoolean(key, defaultValue) : false;
  }

  public int getInt(String key, int defaultValue) {
    return isEnabled() ? getPrefs().getInt(key, defaultValue) : 0;
  }

  public String getString(String key, String defaultValue) {
    return isEnabled() ? getPrefs().getString(key, defaultValue) : "";
  }

  public void putBoolean(String key, boolean value) {
        if (isEnabled()) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean(key, value);
            // Each put method builds a one-key edit and hands the editor to EditorHelper.apply to
            // save it.
            EditorHelper.apply(editor);
        }
    }

    public void putLong(String key, long value) {
        if (isEnabled()) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(key, value);
            EditorHelper.apply(editor);
        }
    }

    public void putInt(String key, int value) {
        if (isEnabled()) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt(key, value);
            EditorHelper.apply(editor);
        }
    }

    public void putString(String key, String value) {
        if (isEnabled()) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(key, value);
            EditorHelper.apply(editor);
        }
    }

    private SharedPreferences getPrefs() {
        return this.preferences;
    }

    // Holds the singleton, created on first access with the stored application context.
    private static class InstanceHolder {
        private static final ThemePreferences instance = new ThemePreferences(appContext);
    }

  private static final String THEME_INSTALL_TIME = "theme_install_times";
  public void setThemeInstallTimes(long times) {
    this.putLong(THEME_INSTALL_TIME , times);
  }
  /**
   * Returns 0 when no install time has been stored.
   */
  public long getThemeInstallTimes() {
    return this.getLong(THEME_INSTALL_TIME, 0);
  }

  private static final String THEME_LAST_NOTIFICATION_TIME = "theme_last_notification_times";
  public void setThemeLastNotificationTimes(long times) {
    this.putLong(THEME_LAST_NOTIFICATION_TIME, times);
  }
  public long getThemeLastNotificationTimes() {
    return this.getLong(THEME_LAST_NOTIFICATION_TIME, 0);
  }

  private static final String THEME_LOCKER_INSTALLED = "theme_locker_installed";
  public void setThemeLockerInstalled (boolean result) {
    this.putBoolean(THEME_LOCKER_INSTALLED, result);
  }
  public boolean isThemeLockerInstalled() {
      return this.getBoolean(THEME_LOCKER_INSTALLED, false);
  }
  private static final String THEME_LOCKER_REMOVED = "theme_locker_removed";
  public void setThemeLockerRemoved (boolean result) {
    this.putBoolean(THEME_LOCKER_REMOVED, result);
  }
  public boolean isThemeLockerRemoved() {
      return this.getBoolean(THEME_LOCKER_REMOVED, false);
  }
  private static final String THEME_LOCKER_REMOVED_TIME = "theme_locker_removed_time";
  public void setThemeLockerRemovedTime(long times) {
    this.putLong(THEME_LOCKER_REMOVED_TIME , times);
  }
  public long getThemeLockerRemovedTime() {
      return this.getLong(THEME_LOCKER_REMOVED_TIME, 0);
  }

  /**
   * Null or empty keys and values are ignored, so an empty value is never written. Stored keys get
   * the "ifcpds_" prefix, so setIfcpd("a", "x") writes "x" under "ifcpds_a".
   */
  public void setIfcpd(String key, String value) {
    if (null == key || key.equals("") || null == value || value.equals("")) return;
    this.putString("ifcpds_" + key, value);
  }

  /**
   * Uses the same "ifcpds_" prefix as setIfcpd and returns "" for a key that was never set.
   */
  public String getIfcpd(String key) {
    return this.getString("ifcpds_" + key, "");
  }

  public void setAppChannelId(int appChannelId){
    // Every channel id change is logged under the tag "channel".
    Log.i("channel", "setAppChannelId " + appChannelId);
    this.putInt("appChannelId", appChannelId);
  }

  /**
   * Returns 0 when no channel id has been stored.
   */
  public int getAppChannelId() {
    return this.getInt("appChannelId", 0);
  }

  private static final String THEME_LOCKER_WITHIN168H = "theme_locker_within168h";
  public void setThemeLockerWithin168h (boolean bResult) {
    this.putBoolean(THEME_LOCKER_WITHIN168H, bResult);
  }
  /**
   * Defaults to true, unlike the installed and removed flags, which default to false, so this
   * unset flag reads as true.
   */
  public boolean isThemeLockerWithin168h() {
      return this.getBoolean(THEME_LOCKER_WITHIN168H, true);
  }

  private static final String THEME_LOCKERREMOVED_WITHIN168H = "theme_lockerremoved_within168h";
  public void setThemeLockerRemovedWithin168h (boolean bResult) {
    this.putBoolean(THEME_LOCKERREMOVED_WITHIN168H, bResult);
  }

  /**
   * Also defaults to true until false is stored.
   */
  public boolean isThemeLockerRemovedWithin168h() {
      return this.getBoolean(THEME_LOCKERREMOVED_WITHIN168H, true);
  }

    private static final String IS_LOCKER_NEW_USER = "is_locker_new_user";

    /**
     * Defaults to true, so a user counts as new until setLockerNewUser(false) is stored.
     */
    public boolean isLockerNewUser() {
        return this.getBoolean(IS_LOCKER_NEW_USER, true);
    }

    public void setLockerNewUser(boolean newUser) {
        this.putBoolean(IS_LOCKER_NEW_USER, newUser);
    }

    /**
     * Uses the plain key "CampaignTrackingSource" without the "theme_" prefix; it can be read back
     * through getString with that key.
     */
    private static final String THEME_LOCKER_CampaignTrackingSource = "CampaignTrackingSource";
    public void setCampaignTrackingSource(String campaignTrackingSource) {
      this.putString(THEME_LOCKER_CampaignTrackingSource , campaignTrackingSource);
    }
}
