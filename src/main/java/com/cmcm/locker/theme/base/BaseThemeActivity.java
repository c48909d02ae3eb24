/*
 * Hosts a theme's detail screen. onCreate stores the theme id, makes the window full screen,
 * builds the detail view and asks the subclass for preview drawables, finishing at once if it
 * returns null. The lock-screen app's state drives what a tap on the apply control does: apply the
 * theme, open a store page or open a web page. That state comes from which of two packages is
 * installed and whether its version code reaches a minimum. A Handler loop turns detail pages
 * every two seconds from onResume, stopping on touch or onPause, and a tapped thumbnail opens a
 * full-screen pager overlay.
 */
package com.cmcm.locker.theme.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.b.analytics.AppsFlyerInit;
import com.cmcm.locker.util.ClipboardThemeManager;
import com.cmcm.locker.util.IntentHelper;
import com.cmcm.locker.theme.base.view.HighlightTextView;
import com.cmcm.locker.theme.base.view.ThemeDetail;
import com.cmcm.locker.theme.core.ThemeApplication;
import com.cmcm.locker.themereport.ThemeApkSetReport;

import java.util.List;

public abstract class BaseThemeActivity extends Activity implements View.OnClickListener {
    /**
     * Portrait-oriented screen size shared by all instances; these defaults hold until
     * calculateScreenSize overwrites them on each creation.
     */
    private static int screenWidth = 480;
    private static int screenHeight = 800;
    private static String themeName = null;

    protected ThemeDetail themeDetail;
    private PackageChangeReceiver packageReceiver;
    private ThemePreviewView previewView;
    private FrameLayout container;
    private List<Drawable> drawables;
    /**
     * Process-wide holder taken once at construction; onStart fills it through bindStateHolder
     * before recording the install.
     */
    private ThemeStateHolder themeState = ThemeStateHolder.getInstance();

    /**
     * Minimum version codes, set in onCreate; an installed locker package below its minimum is
     * reported as a NeedUpdate state. They are also saved to preferences when the user is sent to
     * a store or web page.
     */
    private int lockerMinVersion;
    private int lockerCnMinVersion;

    /**
     * Plain values describe the "com.cmcm.locker" package and _CN values the "com.cmcm.locker_cn"
     * package; getLockerState picks UnInstall or UnInstall_CN by
     * IntentHelper.isGooglePlayInstalled.
     */
    public enum LockerStatus {
        UnInstall, NeedUpdate, CanApply, UnInstall_CN, NeedUpdate_CN, CanApply_CN
    }

    // message 1 advances the theme preview and reschedules itself, message 2 stops it
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (themeDetail != null) {
                        themeDetail.nextPage();
                    }
                    // Each delivered message 1 queues exactly one successor, so the loop keeps
                    // running until message 2 removes the pending one.
                    scheduleAutoPlay(2000);
                    break;
                case 2:
                    handler.removeMessages(1);
                    break;

                default:
                    break;
            }
        };
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeSharedPrefs.setThemeId(this, getThemeId());

        // Example: an installed "com.cmcm.locker" with version code 40030000 is below 40030112, so
        // needsLockerUpdate returns true and the state is NeedUpdate.
        lockerMinVersion = 40030112;
        lockerCnMinVersion = 40000000;

        if (needsAppsFlyer()) {
            AppsFlyerInit.initAppsFlyer(getApplicationContext());
        }

        // update values every single launching
        themeName = getThemeName();
		// Together with setFullScreen, these flags let the content extend under the system bars.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setFullScreen(true);

		initViews();
		drawables = loadDrawables();
		// With no drawables there is nothing to preview, so the activity closes without
		// registering the receiver; onDestroy's null check covers that path.
		if (drawables != null) {
            registerPackageReceiver();
        } else {
			finish();
		}
	}

	private void initViews() {
		setContentView(R.layout.theme_main_activity);
		calculateScreenSize(this);

		container = (FrameLayout) findViewById(R.id.container);

		setupThemeDetail();
	}

	private void registerPackageReceiver() {
		packageReceiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, and a filter without a data scheme would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
	}

	private void setupThemeDetail() {
		themeDetail = (ThemeDetail) findViewById(R.id.theme_detail);
		themeDetail.setIsAutoApply(true);
		// A finger down stops auto-play until the next onResume. Returning false leaves the touch
		// for the detail view to handle as usual.
		themeDetail.setTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
                    stopAutoPlay();
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
				return false;
			}
		});
		themeDetail.setOnThemeClickListener(this);

		LockerStatus status = getLockerState();
        // Written once: later launches find the flag already true and skip the write.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_launched", false)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("pref_launched", true).apply();
        }

		themeDetail.setLockerStatus(status);
	}

    private void stopAutoPlay() {
        // Going through the handler makes the stop run on the handler's thread, in queue order
        // with the pending page turns.
        handler.sendEmptyMessage(2);
    }

    private void scheduleAutoPlay(long delayMillis) {
        handler.sendEmptyMessageDelayed(1, delayMillis);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindStateHolder();
        // Channel and enabled flag are set first, so recordInstallAndSchedule sees them on each
        // start.
        themeState.recordInstallAndSchedule(this);
    }

    private void bindStateHolder() {
	    bindState(themeState);
        themeState.setChannel(getChannelName());
        themeState.setEnabled(isEnabled());
    }

    @Override
	public void onClick(View v) {
        // The tick plays for every click, thumbnails included, before the view is checked.
        SoundEffectPlayer.getInstance().playTick(getApplicationContext());
        if (v.getId() == R.id.theme_controll) {
            LockerStatus status = getLockerState();
            // The cast assumes the control view is a HighlightTextView. Afterwards the theme is
            // applied, the subclass hook runs, and the activity closes.
            if (canApply(status)) {
                ((HighlightTextView) v).startHighlight();

                applyTheme();
                onApplyTheme();
                finish();
            } else if (status == LockerStatus.NeedUpdate) {
                // Report codes in this class: 2 for apply, 3 for open store while not installed, 4
                // for open store while outdated.
                openStoreLink(BaseThemeActivity.this, getChannelName(), false);
                ThemeApkSetReport.reportApkSet(getThemeId(), (byte) 4);
            } else if (status == LockerStatus.UnInstall) {
                openStoreLink(BaseThemeActivity.this, getChannelName(), true);
                ThemeApkSetReport.reportApkSet(getThemeId(), (byte) 3);
            } else if (status == LockerStatus.NeedUpdate_CN || status == LockerStatus.UnInstall_CN) {
                // Both _CN states open a web page instead of a store and save the _CN minimum
                // version.
                IntentHelper.openUrl(this, "http://app.qq.com/#id=detail&appid=1104925371");
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putInt("pref_locker_cn_min_version", lockerCnMinVersion).apply();
            }
        } else {
            // Thumbnails carry their page index as an Integer tag; untagged views are ignored, and
            // a tag of another type makes the cast throw.
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }

            int index = (Integer) tag;
            previewView = new ThemePreviewView(this);
            previewView.showPages(index, drawables);
            previewView.setImageClickLinstener(new ThemePreviewView.ImageClickListener() {
                @Override
                public void onImageClick() {
                    hidePreview();
                }
            });
            container.addView(previewView);
        }
    }

	protected void applyTheme() {
		// Example: only "com.cmcm.locker_cn" installed at version 40000000 or higher gives
		// CanApply_CN, so cnMode is true; any installed "com.cmcm.locker" gives a plain state and
		// false.
		boolean cnMode = (getLockerState() == LockerStatus.CanApply_CN);
		IntentHelper.applyDirectStyle(this, getThemeId(), 0, cnMode);

		ThemeApkSetReport.reportApkSet(getThemeId(), (byte) 2);
	}

	protected void openStore() {
		openStoreLink(this, getChannelName(), true);
	}

	/**
	 * Runs after applyTheme and before finish in onClick.
	 */
	protected void onApplyTheme() {
		// handle extra action in subclass
	}

	protected void openThemeMarket() {
		IntentHelper.openThemeMarket(this);
	}

	protected boolean canApply(LockerStatus status) {
		return status == LockerStatus.CanApply || status == LockerStatus.CanApply_CN;
	}

	public void setFullScreen(boolean fullscreen) {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared to let full
			// screen take effect.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	private void hidePreview() {
		container.removeView(previewView);
		previewView = null;
	}

	public Drawable getBlurWallpaper() {
		// The drawable is looked up by name in this app's package; getIdentifier returns 0 when no
		// such resource exists, which becomes null.
		int drawableId = getResources().getIdentifier("blur_wallpaper", "drawable", getPackageName());
		if (drawableId == 0) {
			return null;
		}
		return getResources().getDrawable(drawableId);
	}


	@Override
	protected void onDestroy() {
        // The receiver is null when onCreate finished early because loadDrawables returned null.
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (SoundEffectPlayer.getInstance() != null) {
            // Frees the shared player's pool and lists; its playTick returns early afterwards
            // until the player's state is rebuilt.
            SoundEffectPlayer.getInstance().release();
        }
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (themeDetail != null) {
			themeDetail.stopControlAnimation();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		if (themeDetail != null) {
			// Animation starts here and stops in onStop, while auto-play starts here and stops in
			// onPause.
			themeDetail.startControlAnimation();
		}
        scheduleAutoPlay(2000);
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
        stopAutoPlay();
    }

    @Override
	public void onBackPressed() {
		if (previewView != null) {
			hidePreview();
		}

		// super.onBackPressed still runs, so the same press also leaves the activity.
		super.onBackPressed();
	}

	protected LockerStatus getLockerState() {
		boolean lockerAvailable = IntentHelper.isPackageInstalled(this, "com.cmcm.locker");
		boolean lockerCnAvailable = IntentHelper.isPackageInstalled(this, "com.cmcm.locker_cn");

		// The plain package is checked first: with both installed, an outdated "com.cmcm.locker"
		// gives NeedUpdate even if "com.cmcm.locker_cn" is current.
		if (lockerAvailable) {
			return needsLockerUpdate() ? LockerStatus.NeedUpdate : LockerStatus.CanApply;
		} else if (lockerCnAvailable) {
			return needsCnUpdate() ? LockerStatus.NeedUpdate_CN : LockerStatus.CanApply_CN;
		} else { // if locker is unavailable
            return IntentHelper.isGooglePlayInstalled(BaseThemeActivity.getAppContext()) ?
                    LockerStatus.UnInstall : LockerStatus.UnInstall_CN;
		}
	}

	/**
	 * Called only after the package was found installed.
	 */
	private boolean needsLockerUpdate() {
		int currentVersionCode = IntentHelper.getVersionCode(this, "com.cmcm.locker");
		return currentVersionCode < lockerMinVersion;
	}

	private boolean needsCnUpdate() {
		int currentVersionCode = IntentHelper.getVersionCode(this, "com.cmcm.locker_cn");
		return currentVersionCode < lockerCnMinVersion;
	}

	public static void calculateScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: a landscape display reporting 1920x1080 stores width 1080 and height 1920, the
		// same as portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = metrics.heightPixels;
			screenHeight = metrics.widthPixels;
		} else {
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
	}

    protected boolean openStoreLink(Context context, String storeUrl, boolean goFirst) {
        boolean success = false;
        if (context != null && storeUrl != null) {
            // The app's own package name is copied to the clipboard before the store opens.
            ClipboardThemeManager.getInstance(this).copyText(getPackageName());
            success = true;
            Uri storeUri = Uri.parse(storeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
            // The intent is pinned to the "com.android.vending" package; if starting it throws,
            // IntentHelper opens the store for "com.cmcm.locker" with this theme's id.
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                IntentHelper.openPlayStoreWithReferrer(this, "com.cmcm.locker", getThemeId());
            }
            // The minimum version is saved on both paths, and success is true whenever both
            // context and storeUrl are non-null, whether or not the fallback ran.
            PreferenceManager.getDefaultSharedPreferences(BaseThemeActivity.this).edit()
                    .putInt("pref_locker_min_version", lockerMinVersion).apply();
        }
        return success;
    }

    protected boolean openUrlInBrowser(String url) {
        boolean success = true;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // Any exception from parsing or starting, such as no activity for the URI, is reported
            // as false.
            success = false;
        }
        return success;
    }

	protected boolean openActivityPage() {
        String url = "http://www.theme-vendor.example/activity/2017/locker_theme/";
        return openUrlInBrowser(appendDeviceParams(url));
	}

    private String appendDeviceParams(String url) {
        // The query starts with "?", so the url passed in has no query of its own. Example: SDK 25
        // on a 1080x1920 display gives "?sdk=25&minwidth=1080".
        url += "?sdk=" + Build.VERSION.SDK_INT;

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The display's shorter side is sent as the minwidth parameter, and only when it is positive.
        int minWidth = Math.min(point.x, point.y);
        if (minWidth > 0) {
            url += "&minwidth=" + minWidth;
        }
        Log.d("testUrl", "Url: " + url);

        return url;
    }

	/**
	 * Called from onStart on every start, before the holder's channel and enabled flag are set.
	 */
	protected abstract void bindState(ThemeStateHolder state);

	/**
	 * Called once in onCreate; returning null closes the activity.
	 */
	protected abstract List<Drawable> loadDrawables();

	protected abstract String getThemeName();

	protected abstract String getChannelName();

	protected abstract String getThemeId();

    protected abstract boolean isEnabled();

    public static Context getAppContext() {
        return ThemeApplication.getAppContext();
    }

	/**
	 * Subclasses return true to run AppsFlyerInit in onCreate.
	 */
	protected boolean needsAppsFlyer() {
	    return false;
    }

	/**
	 * Refreshes the detail view's locker state when a package is added or removed, acting only for
	 * "com.cmcm.locker".
	 */
	class PackageChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For the URI "package:x" the scheme-specific part is x.
			String packageName = intent.getData().getSchemeSpecificPart();
			if ("com.cmcm.locker".equals(packageName) && themeDetail != null) {
				themeDetail.setLockerStatus(getLockerState());
			}
		}

	}

}
