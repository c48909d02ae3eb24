package com.cmcm.locker.theme.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cmcm.locker.themereport.ThemeApkSetReport;
import com.cmcm.locker.util.ClipboardThemeManager;
import com.cmcm.locker.util.IntentHelper;

/**
 * recieve Intent.ACTION_PACKAGE_ADDED to perform actions when installed
 * recieve Intent.ACTION_PACKAGE_REMOVED to perform actions when removed
 *
 */
public class AppInstallRemoveReceiver extends BroadcastReceiver {
	private static String TAG = AppInstallRemoveReceiver.class.getSimpleName();

	/**
	 * Runs on the main looper; message 100 ends the whole process, so anything posted here must be
	 * finished by then.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				System.exit(0);
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every later step reads the package name from the data URI, so an intent without one is
		// dropped here.
		if(intent == null || intent.getAction() == null || intent.getData() == null) {
		    return;
		}

		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {//install a package
			if(isLockerPackageEvent(intent)) {
				// set installation sign
				NotificationHelper.onLockerInstalled(context);
				// check alarm to display notifications
				NotificationHelper notificationHelper = new NotificationHelper(context);
				notificationHelper.startNotificationService();
			}

			handleLockerPackageAdded(context, intent);
		}

		// Not exclusive with the added branch above; each action string is checked on its own.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			if(isLockerPackageEvent(intent)) {
				NotificationHelper.onLockerRemoved(context);
			}
		}
	}

	/**
	 * True only for the locker package name, compared without regard to case.
	 */
	private boolean isLockerPackageEvent(final Intent intent) {
		final String packageName = intent.getData().getSchemeSpecificPart();

		return !TextUtils.isEmpty(packageName) && "com.cmcm.locker".equalsIgnoreCase(packageName);
	}

	private void handleLockerPackageAdded(final Context context, final Intent intent) {
		final String packageName = intent.getData().getSchemeSpecificPart();
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		// check whether it's the locker package
		if (!"com.cmcm.locker".equalsIgnoreCase(packageName)) {
			return;
		}

		// Hands over to the locker only when the clipboard theme matches this theme's own package.
		if (!ClipboardThemeManager.getInstance(context).matchesTheme(context.getPackageName())) {
			return;
		}

		// require a minimum locker version
		int verCode = IntentHelper.getVersionCode(context, "com.cmcm.locker");
		// Older locker builds are ignored and the process keeps running.
		if (verCode < 45070000) {
			return;
		}

		// start autoapply service right away
		IntentHelper.startAutoApplyService(context);

		// leave the clipboard transfer
		ClipboardThemeManager.getInstance(context).release();

		// exit the process shortly afterwards
		handler.sendEmptyMessageDelayed(100, 500);

		// report the locker install
		ThemeApkSetReport.reportApkSet(ThemeSharedPrefs.getThemeId(context), (byte) 1);
	}
}
