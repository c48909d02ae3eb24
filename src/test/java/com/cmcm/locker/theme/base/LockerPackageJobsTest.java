/*
 * Robolectric tests of how AppInstallRemoveReceiver reacts when the locker package is added or
 * removed. On install it records the locker, clears the theme alarm, and hands the theme to the
 * locker's auto-apply service if the clipboard and version checks pass. On removal it stores the
 * removal time and restarts the schedule. Each test begins by resetting the shared
 * ThemePreferences through NotificationJobsTest.resetNotificationState and clearing the cached
 * ClipboardThemeManager. The broadcast, startedService and themeAlarms helpers send the package
 * intent and then read what the receiver started or scheduled. A TestCollector is created only
 * where reports are checked, and tearDown stops it.
 */
package com.cmcm.locker.theme.base;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.beldezo.prefs.ThemePreferences;
import com.cmcm.locker.kinfoc.ReportRecord;
import com.cmcm.locker.kinfoc.TestCollector;
import com.cmcm.locker.util.ClipboardThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.cmcm.locker.theme.ThemeScreenTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockerPackageJobsTest {
    private static final String LOCKER = "com.cmcm.locker";
    /**
     * Fully qualified class name, compared against the component class name of each started
     * service in startedService.
     */
    private static final String AUTO_APPLY = "com.cleanmaster.service.AutoApplyThemeService";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private ThemePreferences prefs;
    /**
     * Stays null in tests that check no reports, which is why tearDown tests it before stopping.
     */
    private TestCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = NotificationJobsTest.resetNotificationState(app);
        // Sets the static "instance" field to null so each test's first getInstance call starts
        // from no cached manager bound to an earlier test's state.
        Field instance = ClipboardThemeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    /** Job 4: the locker's install is recorded, cancels alarm 1 and hands this theme to the locker's auto-apply service. */
    @Test
    public void lockerInstallHandsThemeToLocker() throws Exception {
        TestCollector.useWifi(app);
        collector = TestCollector.start(app, "");
        // Runs the service once with the reset preferences so exactly one theme alarm exists,
        // making its cancellation by the install observable.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertEquals(1, themeAlarms().size());
        // Puts this theme's package name on the clipboard through the manager, which is the clip
        // the receiver checks before handing off.
        ClipboardThemeManager.getInstance(app).copyText(app.getPackageName());
        // 45070000 is the lowest locker version accepted; handOffNeedsLockerThemeClipAndVersion
        // shows 45069999 is refused.
        install(app, LOCKER, 45070000);

        broadcast(Intent.ACTION_PACKAGE_ADDED, LOCKER);
        assertTrue(prefs.isThemeLockerInstalled());
        assertTrue(themeAlarms().isEmpty());
        Intent apply = startedService(AUTO_APPLY);
        assertNotNull(apply);
        assertEquals(LOCKER, apply.getComponent().getPackageName());
        assertEquals(app.getPackageName(), apply.getStringExtra("extra_package"));
        // Besides the auto-apply service, the receiver also starts NotificationService.
        assertNotNull(startedService(NotificationService.class.getName()));
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // After a hand-off the clip is replaced by empty text, so the same clip cannot trigger a
        // second hand-off.
        assertEquals("", clip.getItemAt(0).getText().toString());

        // Waits up to 10,000 ms for the install report, whose "action" field is the short value 1.
        ReportRecord report = collector.await("locker_theme_apk_set", 10000);
        assertNotNull(report);
        assertEquals((short) 1, report.get("action"));
    }

    /** Job 4 rule: other packages, a foreign clip and a locker older than 45070000 start no auto-apply. */
    @Test
    public void handOffNeedsLockerThemeClipAndVersion() {
        install(app, LOCKER, 45070000);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The right text under a foreign clip label "Other" is refused, so the receiver checks
        // more than the text.
        clipboard.setPrimaryClip(ClipData.newPlainText("Other", app.getPackageName()));
        broadcast(Intent.ACTION_PACKAGE_ADDED, LOCKER);
        assertEquals(null, startedService(AUTO_APPLY));

        // The manager's own clip naming another package is refused too.
        ClipboardThemeManager.getInstance(app).copyText("com.other.theme");
        broadcast(Intent.ACTION_PACKAGE_ADDED, LOCKER);
        assertEquals(null, startedService(AUTO_APPLY));

        // Clears the flag left by the earlier broadcasts, so the next step can show that a foreign
        // package leaves it false.
        prefs.setThemeLockerInstalled(false);
        ClipboardThemeManager.getInstance(app).copyText(app.getPackageName());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other.app");
        assertFalse(prefs.isThemeLockerInstalled());
        // A non-locker package starts no service at all, not even NotificationService.
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        // One below the 45070000 threshold: no hand-off, and the clip is left untouched.
        install(app, LOCKER, 45069999);
        broadcast(Intent.ACTION_PACKAGE_ADDED, LOCKER);
        assertEquals(null, startedService(AUTO_APPLY));
        assertEquals(app.getPackageName(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 5: removal after a recorded install marks it with the time, cancels alarm 2 and reschedules; otherwise nothing changes. */
    @Test
    public void lockerRemovalRestartsSchedule() {
        // With no recorded install, removal leaves the flag, the time (0) and the started services
        // unchanged.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, LOCKER);
        assertFalse(prefs.isThemeLockerRemoved());
        assertEquals(0, prefs.getThemeLockerRemovedTime());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        long now = System.currentTimeMillis();
        prefs.setThemeLockerInstalled(true);
        prefs.setThemeLockerRemoved(true);
        // The earlier removal two days ago and the notification one day ago give the service
        // something to schedule, so one alarm exists before the broadcast.
        prefs.setThemeLockerRemovedTime(now - 2 * DAY);
        prefs.setThemeLastNotificationTimes(now - DAY);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertEquals(1, themeAlarms().size());

        broadcast(Intent.ACTION_PACKAGE_REMOVED, LOCKER);
        assertTrue(prefs.isThemeLockerRemoved());
        long removedAt = prefs.getThemeLockerRemovedTime();
        // The stored removal time is replaced by the broadcast's current time, bracketed between
        // now and the moment of the check.
        assertTrue(removedAt >= now && removedAt <= System.currentTimeMillis());
        assertTrue(themeAlarms().isEmpty());
        Intent restart = startedService(NotificationService.class.getName());
        assertNotNull(restart);
        // Runs the restart intent the receiver sent; with the removal just recorded, notification
        // 2 is due exactly five days (5 × DAY) after it.
        Robolectric.buildService(NotificationService.class, restart).create().startCommand(0, 1);
        assertEquals(removedAt + 5 * DAY, themeAlarms().get(0).triggerAtTime);
    }

    private void broadcast(String action, String pkg) {
        // Clears earlier starts so startedService sees only what this broadcast triggered.
        shadowOf(app).clearStartedServices();
        // Robolectric registers manifest receivers by action only (no data scheme): address it explicitly.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).setClass(app, AppInstallRemoveReceiver.class));
        // Idles the main looper so the receiver has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first started service whose component class name matches, or null if none does.
     */
    private Intent startedService(String className) {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (className.equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Keeps only alarms whose PendingIntent targets NotificationReceiver; alarms set by other code
     * are ignored.
     */
    private List<ScheduledAlarm> themeAlarms() {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            // Saved intents with no component (implicit ones) are skipped before the class name
            // comparison.
            if (saved.getComponent() != null && NotificationReceiver.class.getName().equals(saved.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }
}
