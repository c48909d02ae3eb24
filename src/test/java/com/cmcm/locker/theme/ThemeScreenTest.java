/*
 * Drives ThemeActivity the way the manifest launches it, on Robolectric. setUp starts a
 * TestCollector and then switches to Wi-Fi, so normal reports post at once and their records can
 * be awaited by table name. Installed packages are faked through the shadow package manager. Each
 * test then clicks the action button, presses back or sends broadcasts, and checks the started
 * intents, dialogs, views and decoded reports. WallpaperHintShadow supplies the wallpaper hint
 * from static fields, so setUp resets it to 320x470 before each test.
 */
package com.cmcm.locker.theme;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.locker.kinfoc.ReportRecord;
import com.cmcm.locker.kinfoc.TestCollector;
import com.cmcm.locker.theme.base.ThemePreviewView;
import com.cmcm.locker.theme.base.view.PageIndicator;
import com.cmcm.locker.theme.base.view.ThemeDetail;
import com.cmcm.locker.theme.l450000935.R;
import com.cmcm.locker.themereport.ThemeChannelReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview screen's jobs, from the launcher activity as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHintShadow.class)
public class ThemeScreenTest {
    /**
     * Expected as the apply intent's extra_tag, in the store referrer and as the reported themeid.
     */
    private static final String THEME_ID = "450000935";

    private Application app;
    private TestCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The collector must exist before any activity opens, because start re-initialises the
        // Reporter the screen reports through.
        collector = TestCollector.start(app, "");
        TestCollector.useWifi(app);
        // The hint fields are static and persist across tests, so they are reset here; wallpaper()
        // overwrites them per call.
        WallpaperHintShadow.width = 320;
        WallpaperHintShadow.height = 470;
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /**
     * Registers a minimal package with a version code, so name lookups see it as installed at that
     * version; other test classes can call it too.
     */
    public static void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Installs both packages that the store tests treat as the store being present.
     */
    private void installPlay() {
        install(app, "com.android.vending", 1);
        install(app, "com.google.android.gsf", 1);
    }

    /**
     * from_locker true screens finish on back without the exit dialog, as exitDialog and
     * fullScreenPreview show.
     */
    private ActivityController<ThemeActivity> open(boolean fromLocker) {
        Intent intent = new Intent(app, ThemeActivity.class).putExtra("from_locker", fromLocker);
        return Robolectric.buildActivity(ThemeActivity.class, intent).setup();
    }

    private static String text(ThemeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so work the handler posts has run before the started intents are read.
     */
    private void click(ThemeActivity activity) {
        activity.findViewById(R.id.theme_controll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private short reported(String table, String column) throws InterruptedException {
        ReportRecord record = collector.await(table, 10000);
        assertNotNull(table, record);
        // Reported columns decode as Short; callers compare the result against int constants.
        return (Short) record.get(column);
    }

    /** Job 1: previews page in a loop every 2 s until touched; tip, label and blurred background follow. */
    @Test
    public void previewScreenOpens() {
        installPlay();
        ThemeActivity activity = open(false).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.theme_preview_pager);
        ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.indicator_view);

        // No locker is installed and the store is present, so the button offers Download together
        // with the uninstalled tip.
        assertEquals("Download", text(activity, R.id.theme_controll));
        assertEquals(app.getString(R.string.locker_guide_uninstall_word), text(activity, R.id.theme_tips));
        assertEquals(3, indicator.getChildCount());

        int page = pager.getCurrentItem();
        // A virtual 2 seconds on the main looper equals one auto-page tick, which advances exactly
        // one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(page + 1, pager.getCurrentItem());
        // Setting page 59 and waiting one tick lands on 0, so the auto-paging wraps around there.
        pager.setCurrentItem(59, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pager.getCurrentItem());
        // Back on page 0, the first of the three markers is fully active and the third fully
        // inactive.
        assertEquals(1f, indicator.getChildAt(0).findViewById(R.id.active).getAlpha(), 0f);
        assertEquals(0f, indicator.getChildAt(2).findViewById(R.id.active).getAlpha(), 0f);

        long now = SystemClock.uptimeMillis();
        // A touch down on the detail view stops auto-paging; 6 virtual seconds later the page is
        // unchanged.
        activity.findViewById(R.id.theme_detail).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());

        View detail = activity.findViewById(R.id.theme_detail);
        // The blurred background arrives off the main thread, so the loop sleeps in real time and
        // idles the looper until the width changes from 45 to 90.
        long end = System.currentTimeMillis() + 10000;
        while (width(detail.getBackground()) != 90 && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 90 is the 360-pixel-wide wallpaper at a quarter of its size.
        assertEquals(90, width(detail.getBackground()));
        // The blurred image is also kept as blur.jpg in the files directory.
        assertTrue(new File(app.getFilesDir(), "blur.jpg").exists());
    }

    /** The placeholder background is 45 px wide, the wallpaper blurred at a quarter of its size 90. */
    private static int width(Drawable background) {
        return ((BitmapDrawable) background).getBitmap().getWidth();
    }

    /** Job 2: with a new enough locker the button applies the theme, sets the wallpaper and closes. */
    @Test
    public void applyWithLocker() throws Exception {
        // Version 40030112 shows Apply, while 40030111 shows Update in storeBranches.
        install(app, "com.cmcm.locker", 40030112);
        // Granted so the apply path can set the wallpaper, checked below.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER");
        ThemeActivity activity = open(false).get();
        assertEquals("Apply", text(activity, R.id.theme_controll));
        assertEquals(View.GONE, activity.findViewById(R.id.theme_tips).getVisibility());

        click(activity);
        Intent apply = shadowOf(app).getNextStartedActivity();
        // The action is prefixed with the installed locker's package, which is why the variant
        // below gets its own prefix.
        assertEquals("com.cmcm.locker.direct.style_ACTION", apply.getAction());
        assertEquals(app.getPackageName(), apply.getStringExtra("extra_package"));
        assertEquals(THEME_ID, apply.getStringExtra("extra_tag"));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(activity.isFinishing());
        // Action 2 accompanies apply, 3 download and 4 update, per the assertions in these tests.
        assertEquals(2, reported("locker_theme_apk_set", "action"));

        shadowOf(app.getPackageManager()).removePackage("com.cmcm.locker");
        install(app, "com.cmcm.locker_cn", 40000000);
        click(open(false).get());
        assertEquals("com.cmcm.locker_cn.direct.style_ACTION", shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Job 3: without the locker the button copies the theme for the locker and opens the store. */
    @Test
    public void downloadWithoutLocker() throws Exception {
        installPlay();
        ThemeActivity activity = open(false).get();
        click(activity);

        // The theme's package name is handed over on the clipboard under this label.
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("CMLock_Theme", clip.getDescription().getLabel());
        assertEquals(app.getPackageName(), clip.getItemAt(0).getText());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        // The referrer is URL-encoded: %3D is '=', so it reads utm_source=THEME_ID.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D" + THEME_ID),
                store.getData());
        // Download leaves the screen open, unlike apply.
        assertFalse(activity.isFinishing());
        assertEquals(3, reported("locker_theme_apk_set", "action"));
    }

    /** Job 3 branches: an old locker is updated (report 4); the browser fallback; no locker nor Play gives the CN page. */
    @Test
    public void storeBranches() throws Exception {
        installPlay();
        install(app, "com.cmcm.locker", 40030111);
        ThemeActivity activity = open(false).get();
        assertEquals("Update", text(activity, R.id.theme_controll));
        click(activity);
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals(4, reported("locker_theme_apk_set", "action"));

        // With checking on, a start throws when nothing resolves. The store package has no
        // activities registered, so the package-targeted intent fails and the app falls back to a
        // package-less intent, which the browser filter added below resolves.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        click(activity);
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertNull(fallback.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D" + THEME_ID,
                fallback.getDataString());
        // Turned off again so the last start is not checked against registered activities.
        shadowOf(app).checkActivities(false);

        shadowOf(app.getPackageManager()).removePackage("com.cmcm.locker");
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        // With neither the locker nor the store installed, the button opens the fixed fallback web
        // page instead.
        click(open(false).get());
        assertEquals("http://app.qq.com/#id=detail&appid=1104925371", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Preview views: an indicator made in code, no previews bound, and a highlight mask that keeps no earlier frame. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewViewRules() throws Exception {
        // A from-locker screen is enough here; these checks need no package setup.
        ThemeActivity activity = open(true).get();
        // An indicator created in code with default marker icons holds exactly one child per added
        // marker.
        PageIndicator indicator = new PageIndicator(activity);
        indicator.addMarker(0, new PageIndicator.MarkerIcons(), true);
        assertEquals(1, indicator.getChildCount());

        ((ThemeDetail) activity.findViewById(R.id.theme_detail)).bindThemes("", "", "", new ArrayList<Drawable>());
        // Binding an empty list leaves the pager with no page views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.theme_preview_pager)).getChildCount());

        View button = activity.findViewById(R.id.theme_controll);
        ValueAnimator animator = (ValueAnimator) field(button, "animator");
        Bitmap mask = (Bitmap) field(button, "maskBitmap");
        Bitmap empty = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        // A linear interpolator makes the fraction equal the animation's progress, so the two
        // frames below are predictable.
        animator.setInterpolator(new LinearInterpolator());
        animator.setCurrentFraction(1 / 3f);
        assertFalse(mask.sameAs(empty));
        animator.setCurrentFraction(0.66f);
        // The mask must match a blank bitmap at 0.66, which holds only if the pixels drawn at 1/3
        // were cleared.
        assertTrue(mask.sameAs(empty));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // on the view's own class, not a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Job 4: tapping a preview opens the full-screen preview at that image; a tap or back closes it. */
    @Test
    public void fullScreenPreview() {
        ThemeActivity activity = open(true).get();
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.container);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.theme_preview_pager);

        // Preview pages are tagged by their index; the full-screen preview opens at the tapped
        // page, here page 1.
        pager.findViewWithTag(1).performClick();
        ThemePreviewView preview = (ThemePreviewView) container.getChildAt(container.getChildCount() - 1);
        ViewPager pages = (ViewPager) preview.getChildAt(0);
        assertEquals(1, pages.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on any full-screen page removes the preview from the container.
        pages.getChildAt(0).performClick();
        assertEquals(-1, container.indexOfChild(preview));

        pager.findViewWithTag(0).performClick();
        // On a from-locker screen one back press leaves only the container's original child and
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, container.getChildCount());
        assertTrue(activity.isFinishing());
    }

    /** Job 5: back offers the exit dialog; OK, Cancel and back on it close the screen with their reports. */
    @Test
    public void exitDialog() throws Exception {
        installPlay();
        ThemeActivity activity = open(false).get();
        // From a non-locker screen, back shows the exit dialog instead of finishing.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.theme_preview_quit_dialog_uninstalled_theme_description),
                ((TextView) dialog.findViewById(R.id.dialog_theme_preview_quit_describe_text)).getText().toString());
        // Showing the dialog reports a popup record whose source is 2.
        assertEquals(2, reported("locker_theme_popupwindow", "source"));

        dialog.findViewById(R.id.dialog_theme_preview_quit_ok_btn).performClick();
        // Without the locker, OK opens the store and closes both the dialog and the screen.
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        activity = open(false).get();
        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Cancel also finishes the screen.
        dialog.findViewById(R.id.dialog_theme_preview_quit_cancel_btn).performClick();
        assertTrue(activity.isFinishing());

        install(app, "com.cmcm.locker", 40030112);
        activity = open(false).get();
        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // With the locker installed the dialog shows the installed description, and OK applies the
        // theme.
        assertEquals(app.getString(R.string.theme_preview_quit_dialog_installed_theme_description),
                ((TextView) dialog.findViewById(R.id.dialog_theme_preview_quit_describe_text)).getText().toString());
        dialog.findViewById(R.id.dialog_theme_preview_quit_ok_btn).performClick();
        assertEquals("com.cmcm.locker.direct.style_ACTION", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = open(false).get();
        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Back on the dialog dismisses it and finishes the screen as well.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        activity = open(true).get();
        activity.onBackPressed();
        // A from-locker screen finishes on back with no dialog and so adds no popup records.
        assertTrue(activity.isFinishing());

        long end = System.currentTimeMillis() + 10000;
        // Popup records post asynchronously; wait until eight single-digit act values have
        // arrived, two per dialog, for the four dialogs above.
        while (System.currentTimeMillis() < end && acts().length() < 8) {
            SystemClock.sleep(50);
        }
        assertEquals("13121314", acts());
    }

    private String acts() {
        StringBuilder acts = new StringBuilder();
        for (ReportRecord record : collector.records) {
            if ("locker_theme_popupwindow".equals(record.name)) {
                // Each Short act value appends as its decimal digits, in the order the collector
                // decoded the records.
                acts.append(record.get("act"));
            }
        }
        return acts.toString();
    }

    /** Job 6: installing or removing the locker while the screen is open updates the button and tip. */
    @Test
    public void lockerChangesUpdateScreen() {
        installPlay();
        ThemeActivity activity = open(false).get();
        assertEquals("Download", text(activity, R.id.theme_controll));

        install(app, "com.cmcm.locker", 40030112);
        // The screen's receiver refreshes on the broadcast; idling delivers it before the
        // assertions.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.cmcm.locker")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Apply", text(activity, R.id.theme_controll));
        assertEquals(View.GONE, activity.findViewById(R.id.theme_tips).getVisibility());

        shadowOf(app.getPackageManager()).removePackage("com.cmcm.locker");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.cmcm.locker")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", text(activity, R.id.theme_controll));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.theme_tips).getVisibility());
    }

    /** Job 7: one apk_open report per screen, from the crash handler or from stop; the crash still reaches the previous handler. */
    @Test
    public void openReportOncePerScreen() throws Exception {
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Installed before the screen opens, so the screen's own handler chains to this one.
        Thread.UncaughtExceptionHandler previous = (thread, ex) -> crashes.add(ex);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        ActivityController<ThemeActivity> controller = open(false);
        RuntimeException crash = new RuntimeException();
        // This reaches the screen's handler, which must forward the crash to the previous handler
        // exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), crashes);
        // Another stop after a restart must not add a second open report.
        controller.pause().stop().start().resume().pause().stop().destroy();
        // Destroy puts back the handler that was in place before the screen.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        // Cleared so the recording handler does not leak into other tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Counting starts only once a report sent after the whole lifecycle has been decoded.
        ThemeChannelReport.reportChannelChange(app, 7);
        assertNotNull(collector.await("locker_theme_channel_change", 10000));

        int opens = 0;
        for (ReportRecord record : collector.records) {
            if ("locker_theme_apk_open".equals(record.name)) {
                opens++;
                assertEquals(THEME_ID, record.get("themeid"));
                // No locker package is installed in this test, and the value is 2.
                assertEquals((short) 2, record.get("is_locker_installed"));
            }
        }
        assertEquals(1, opens);
    }

    /** Wallpaper rules: sample size, scale up and centre crop, odd tiling across a wider hint, no hint. */
    @Test
    public void wallpaperSampleSizeAndScaling() {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER");
        ThemeActivity activity = open(true).get();
        // A 100x150 screen receives the 360x640 source halved, 180x320.
        assertEquals("180x320", wallpaper(activity, 100, 150, 100, 150));
        // A screen larger than the source receives a wallpaper exactly the screen's size.
        assertEquals("800x1200", wallpaper(activity, 800, 1200, 800, 1200));
        // A hint wider than the screen sets the width to 700 while the height stays at the
        // screen's 470.
        assertEquals("700x470", wallpaper(activity, 320, 470, 700, 470));
        // With no hint, and with a 640 hint, the 360x640 source comes out unchanged.
        assertEquals("360x640", wallpaper(activity, 320, 470, 0, 0));
        assertEquals("360x640", wallpaper(activity, 320, 470, 640, 470));
    }

    /** Sets the 360x640 wallpaper on a screen of the given size with the given hint. */
    private String wallpaper(ThemeActivity activity, int screenWidth, int screenHeight, int hintWidth, int hintHeight) {
        ShadowDisplay display = shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay());
        // Both the size and the real size are set, so whichever the activity reads matches.
        display.setWidth(screenWidth);
        display.setHeight(screenHeight);
        display.setRealWidth(screenWidth);
        display.setRealHeight(screenHeight);
        WallpaperHintShadow.width = hintWidth;
        WallpaperHintShadow.height = hintHeight;
        // Called directly on the activity; the result is read back from the shadow wallpaper
        // manager's system bitmap.
        activity.setWallpaper();
        Bitmap bitmap = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
