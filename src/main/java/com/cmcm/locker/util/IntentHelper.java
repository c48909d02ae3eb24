/*
 * Wraps package-manager queries and activity or service launches used to reach the Play Store, a
 * browser, and a locker app's theme screens. Lookup helpers turn a failed lookup into null, false,
 * 0 or an empty string. Every activity launch goes through startActivitySafely, so a missing
 * target yields false instead of an exception. Web openers prefer the stock browser activity when
 * its package is installed and otherwise let the system choose a handler.
 */
package com.cmcm.locker.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.locker.theme.base.ThemeStateHolder;

/**
 * Encapsulates common methods for firing Android "intents".
 *
 */
public class IntentHelper {

	/**
	 * A null context or empty name returns null without querying; any exception from the package
	 * manager, such as an unknown package, also yields null.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			return null;
		}

		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
		}

		return info;
	}

	/**
	 * Both the Play Store package and the Google services framework package must be present; if
	 * either is missing this returns false.
	 */
	public static boolean isGooglePlayInstalled(Context context) {
		return isPackageInstalled(context, "com.android.vending")
				&& getPackageInfo(context, GOOGLE_SERVICE_FRAMEWORK_PACKAGE) != null;
	}

	/**
	 * Opens the Google Play web page of the application with the specified
	 * package, using the stock browser if it is installed.
	 *
	 * @param context
	 *            the context on which the Intent should be fired
	 * @param appPackage
	 *            the application package whose Google Play page should be
	 *            opened
	 * @param googleAppId
	 *            the value passed as utm_source in the referrer
	 */
	public static boolean openPlayStoreWithReferrer(Context context, String appPackage, String googleAppId) {
		boolean success = false;
		if (context != null && !TextUtils.isEmpty(appPackage)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Example: appPackage "a.b" with googleAppId "x" gives
			// ...details?id=a.b&referrer=utm_source%3Dx, where %3D is an encoded '=' so the
			// referrer reads utm_source=x; googleAppId is appended without further encoding.
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id=" + appPackage + "&referrer=utm_source%3D"
							+ googleAppId));
			if (isPackageInstalled(context, "com.android.browser")) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			// NEW_TASK lets a non-Activity context start the activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			success = startActivitySafely(context, intent);
		}

		return success;
	}

	/**
	 * Same launch path as openPlayStoreWithReferrer but with the caller's URL used unchanged;
	 * returns false for a null context, an empty URL or a failed launch.
	 */
	public static boolean openUrl(Context context, String url) {
		boolean success = false;
		if (context != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			if (isPackageInstalled(context, "com.android.browser")) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			success = startActivitySafely(context, intent);
		}

		return success;
	}

	/**
	 * Any exception from startActivity, such as no activity matching the intent, is caught and
	 * reported as false.
	 */
	public static boolean startActivitySafely(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return getApplicationInfo(context, packageName) != null;
	}

	/**
	 * A null context fails inside the try and is caught, so it yields null just like an empty name
	 * or an unknown package.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
		ApplicationInfo info = null;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
				if (pi != null) {
					info = pi.applicationInfo;
				}
			} catch (Exception unused) {}
		}

		return info;
	}

	/**
	 * Returns 0 for an empty name or an uninstalled package; only NameNotFoundException is caught,
	 * so context must be non-null or the exception propagates.
	 */
	public static int getVersionCode(Context context, String packageName) {
		int versionCode = 0;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageInfo pkgInfo = context.getApplicationContext().getPackageManager()
						.getPackageInfo(packageName, 0);
				if (pkgInfo != null) {
					versionCode = pkgInfo.versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	public static final String GOOGLE_SERVICE_FRAMEWORK_PACKAGE = "com.google.android.gsf";
	public static final String AUTO_APPLY_SERVICE_CLASS = "com.cleanmaster.service.AutoApplyThemeService";
	public static final String EXTRA_APPLIED_TYPE = "extra_applied_type";

	public static final int APPLIED_TYPE_THEME = 0;

	/**
	 * Targets the service by explicit component in the com.cmcm.locker package and passes this
	 * app's package name as extra_package; true only means startService did not throw.
	 */
	public static boolean startAutoApplyService(Context context) {
		boolean success = false;
		if (context != null) {
			Intent intent = new Intent();
			ComponentName component = new ComponentName("com.cmcm.locker",
					AUTO_APPLY_SERVICE_CLASS);
			intent.setComponent(component);
			intent.putExtra("extra_package", context.getPackageName());
			try {
				context.startService(intent);
				success = true;
			} catch (Exception e) {
			}
		}
		return success;
	}

	/**
	 * blocked chooses which of the two actions is fired; the extras carry this app's package name,
	 * type 1, the style tag and APPLIED_TYPE_THEME.
	 */
	public static boolean applyDirectStyle(Context context, String style, int type, boolean blocked) {
		boolean success = false;
		if (context != null) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (blocked) {
				intent.setAction("com.cmcm.locker_cn.direct.style_ACTION");
			} else {
				intent.setAction("com.cmcm.locker.direct.style_ACTION");
			}
			intent.putExtra("extra_package", context.getPackageName());
			intent.putExtra("extra_type", 1);
			intent.putExtra("extra_tag", style);
			intent.putExtra(EXTRA_APPLIED_TYPE, APPLIED_TYPE_THEME);
			success = startActivitySafely(context, intent);
		}
		return success;
	}

	/**
	 * 跳转到Theme Market的Tab页
	 */
	public static void openThemeMarket(Context context) {
		// The launch result is discarded; with a null context, startActivitySafely catches the
		// NullPointerException and nothing opens.
		Intent i = new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction("com.cmcm.locker.theme_market_ACTION");
		i.putExtra("extra_theme_tab_page", 0);
		i.putExtra("from", 19);
		startActivitySafely(context, i);
	}

	public static boolean openAppInPlayStore(Context context, String packageName) {
		boolean success = false;
		if (isGooglePlayInstalled(context)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.android.vending");
			// An Activity context can launch into its own task, while any other context needs
			// NEW_TASK; CLEAR_WHEN_TASK_RESET removes the store screen when the task is reset.
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
			intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D"
					+ ThemeStateHolder.getInstance().getIdString(context)));
			success = startActivitySafely(context, intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3D"
							+ ThemeStateHolder.getInstance().getIdString(context)));
			if (isPackageInstalled(context, "com.android.browser")) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			success = startActivitySafely(context, intent);
		}
		return success;
	}

	/**
	 * Never returns null: a missing installer or any exception gives an empty string.
	 */
	public static String getInstallerPackageName(Context context, String packageName) {
		String install = null;
		try {
			install = context.getPackageManager().getInstallerPackageName(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return install != null ? install : "";
	}

	/**
	 * True only when this app's installer is exactly the Play Store package; a null installer
	 * becomes "" and returns false.
	 */
	public static boolean isInstalledFromPlayStore(Context context) {
		// 判断自己实例的（来源）安装包名称
		String InstallPkgName = getInstallerPackageName(context, context.getPackageName());
		Log.i("channel", "Install package name: " + InstallPkgName);
		if ("com.android.vending".equals(InstallPkgName)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否安装locker
	 */
	public static boolean isLockerInstalled(Context context) {
		return isPackageInstalled(context, "com.cmcm.locker");
	}

}
