/*
 * Opens a Play Store link in the Play Store app when both it and the Google login package are
 * installed, and otherwise falls back to a web URL. The fallback first targets the stock browser
 * activity if that package is present, then retries with no target so the system picks a handler.
 * Each step runs only if the previous one reported failure. Launches go through
 * IntentHelper.startActivitySafely, so failures surface as false instead of exceptions.
 */
package com.cmcm.locker.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PlayStoreOpener {

	private static final String GMS_LOGIN_ACTIVITY_PACKAGE = "com.google.android.gsf.login";
	private static final String PLAY_STORE_ASSET_BROWSER_ACTIVITY = "com.android.vending.AssetBrowserActivity";
	public static final String PLAY_STORE_CONSUMER_PACKAGE = "com.android.vending";

	public static void openPlayStoreOrUrl(String gpUrl, String websiteUrl, Context context) {
		boolean gpSuccess = false;
		// Tried to open google play store
		if (isPlayStoreAvailable(context) && !TextUtils.isEmpty(gpUrl)) {
			gpSuccess = startPlayStoreActivity(gpUrl, context);
		}
		Log.d("KGooglePlayUtil", "gpSuccess : " + gpSuccess);
		// Also reached when gpUrl is empty or Play is unavailable; an empty websiteUrl ends the
		// method with nothing opened.
		if (!gpSuccess && !TextUtils.isEmpty(websiteUrl)) {
			// Try the stock browser (if installed) to visit the web site
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
			if (IntentHelper.isPackageInstalled(context, "com.android.browser")) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			boolean browserSuccess = IntentHelper.startActivitySafely(context, intent);
			Log.d("KGooglePlayUtil", "browser : " + browserSuccess);
			if (!browserSuccess) {
				// that failed, so let the system pick any browser to visit the web site
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IntentHelper.startActivitySafely(context, intent);
			}
		}
	}

	/**
	 * Same test as IntentHelper.isGooglePlayInstalled, except that the second package checked is
	 * the login package rather than the framework package.
	 */
	public static boolean isPlayStoreAvailable(Context context) {
		return isPackageInstalled(context, PLAY_STORE_CONSUMER_PACKAGE)
				&& getPackageInfoOrNull(context, GMS_LOGIN_ACTIVITY_PACKAGE) != null;
	}

	/**
	 * Any exception, including an unknown package, gives false; GET_GIDS only changes what is
	 * fetched, not whether the lookup succeeds.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		if (context == null || packageName == null) {
			return false;
		}
		boolean result = true;
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private static boolean startPlayStoreActivity(String playStoreUrl, Context context) {
		boolean isSuccess = false;
		if (null == playStoreUrl || 0 == playStoreUrl.length()) {
			return isSuccess;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(PLAY_STORE_CONSUMER_PACKAGE, PLAY_STORE_ASSET_BROWSER_ACTIVITY);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TASK combined with NEW_TASK clears any existing task of the store activity
			// before it is launched.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setData(Uri.parse(playStoreUrl));
			isSuccess = IntentHelper.startActivitySafely(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	private static PackageInfo getPackageInfoOrNull(Context context, String pkgName) {
		if (context == null || pkgName == null) {
			return null;
		}
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_GIDS);
		} catch (Exception e) {
		}
		return info;
	}
}
