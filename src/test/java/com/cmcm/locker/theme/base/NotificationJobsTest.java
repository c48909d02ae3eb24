/*
 * Robolectric tests of the theme-locker notification schedule.
 * ThemeStateHolder.recordInstallAndSchedule records the install time and starts
 * NotificationService. The service sets an RTC alarm to NotificationReceiver with action FIRST or
 * SECOND, due at a time derived from install age, removal age, last notification time and two 168
 * h flags in ThemePreferences. The receiver posts notification 1, stores the time, restarts the
 * service to reschedule and reports to the locker_theme_notification table; tapping the
 * notification opens the locker's store page. The preferences are process-wide, so setUp resets
 * them through resetNotificationState, which LockerPackageJobsTest also calls.
 */
package com.cmcm.locker.theme.base;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.beldezo.prefs.ThemePreferences;
import com.cmcm.locker.kinfoc.ReportRecord;
import com.cmcm.locker.kinfoc.TestCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static com.cmcm.locker.theme.ThemeScreenTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * 60 × 1000 ms.
     */
    private static final long MIN = 60000L;
    private static final long DAY = 86400000L;
    /**
     * Intent action of the alarm that posts notification 1; SECOND posts notification 2.
     */
    private static final String FIRST = "theme_locker_push_notification1";
    private static final String SECOND = "theme_locker_push_notification2";
    /**
     * Report table that awaitReports filters the collector's records by.
     */
    private static final String TABLE = "locker_theme_notification";

    private Application app;
    private ThemePreferences prefs;
    private TestCollector collector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = resetNotificationState(app);
    }

    /** Clears the schedule's stored state, which the process-wide preferences keep between tests. */
    static ThemePreferences resetNotificationState(Application app) {
        ThemePreferences prefs = ThemePreferences.getInstance(app);
        prefs.setThemeInstallTimes(0);
        prefs.setThemeLastNotificationTimes(0);
        prefs.setThemeLockerInstalled(false);
        prefs.setThemeLockerRemoved(false);
        prefs.setThemeLockerRemovedTime(0);
        // Both 168 h flags start true; the ladder tests expect the 7-day step to turn them false.
        prefs.setThemeLockerWithin168h(true);
        prefs.setThemeLockerRemovedWithin168h(true);
        // Channel 0 is the default; the tap test sets 123 to see it in the store referrer.
        prefs.setAppChannelId(0);
        return prefs;
    }

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
    }

    /** Job 1: the first start records the install time once and schedules notification 1 ten minutes later. */
    @Test
    public void firstStartSchedulesFirstNotification() {
        long before = System.currentTimeMillis();
        ThemeStateHolder.getInstance().recordInstallAndSchedule(app);
        long installed = prefs.getThemeInstallTimes();
        assertTrue(installed >= before && installed <= System.currentTimeMillis());
        // recordInstallAndSchedule does not set the alarm itself: it starts NotificationService,
        // and the test runs that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The install was recorded just now, so notification 1 is due 10 minutes later.
        assertDue(System.currentTimeMillis() + 10 * MIN, alarm, FIRST);

        // Calling again with an install time already stored (one day earlier) leaves that time
        // unchanged.
        prefs.setThemeInstallTimes(installed - DAY);
        ThemeStateHolder.getInstance().recordInstallAndSchedule(app);
        assertEquals(installed - DAY, prefs.getThemeInstallTimes());
    }

    /** Job 1: with the locker installed nothing is recorded, the service stops itself and no alarm is set. */
    @Test
    public void lockerInstalledSchedulesNothing() {
        // 45070000 counts as an installed locker, so nothing is recorded and no service start is
        // queued.
        install(app, "com.cmcm.locker", 45070000);
        ThemeStateHolder.getInstance().recordInstallAndSchedule(app);
        assertEquals(0, prefs.getThemeInstallTimes());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Started anyway, the service stops itself without setting an alarm.
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(themeAlarms().isEmpty());
    }

    /** Rule: the first notification's interval ladder and its one-time 168 h flag. */
    @Test
    public void firstScheduleFollowsInstallAgeLadder() {
        long now = System.currentTimeMillis();
        // Each schedule call takes (install time, last notification time). Here install is 2 min
        // ago and the last notification 11 min ago, and the expected due time is one second from
        // now.
        assertDue(now + 1000, schedule(now - 2 * MIN, now - 11 * MIN), FIRST);
        // Install age 5 min gives install + 10 min; 2 days gives install + 3 days; 4 days gives
        // install + 5 days; 6 days gives install + 7 days.
        assertDue(now - 5 * MIN + 10 * MIN, schedule(now - 5 * MIN, now - MIN), FIRST);
        assertDue(now - 2 * DAY + 3 * DAY, schedule(now - 2 * DAY, now - DAY), FIRST);
        assertDue(now - 4 * DAY + 5 * DAY, schedule(now - 4 * DAY, now - DAY), FIRST);
        assertDue(now - 6 * DAY + 7 * DAY, schedule(now - 6 * DAY, now - DAY), FIRST);
        // The 7-day step clears the 168 h flag. Preferences persist between schedule calls within
        // this test, so the later steps see it cleared.
        assertFalse(prefs.isThemeLockerWithin168h());
        // With the flag cleared, install 6 days ago and last 2 days ago give last + 7 days (now +
        // 5 days), not install + 7 days (now + 1 day).
        assertDue(now - 2 * DAY + 7 * DAY, schedule(now - 6 * DAY, now - 2 * DAY), FIRST);
        // Last notification 8 days ago puts last + 7 days in the past, and the expected due time
        // is again one second from now.
        assertDue(now + 1000, schedule(now - 20 * DAY, now - 8 * DAY), FIRST);
    }

    /** Job 1 and rule: after removal notification 2 follows the removal-age ladder and its 168 h flag. */
    @Test
    public void secondScheduleFollowsRemovalAgeLadder() {
        prefs.setThemeLockerRemoved(true);
        long now = System.currentTimeMillis();
        // Removed but with removal time 0, no alarm is set.
        assertTrue(schedule(now - DAY, 0).isEmpty());

        prefs.setThemeLockerRemovedTime(now - DAY);
        // Removal 1 day ago with the last notification 2 min ago gives removal + 5 days; with the
        // last notification 6 days ago the expectation becomes now + 1 s.
        assertDue(now - DAY + 5 * DAY, schedule(now - 9 * DAY, now - 2 * MIN), SECOND);
        assertDue(now + 1000, schedule(now - 9 * DAY, now - 6 * DAY), SECOND);
        prefs.setThemeLockerRemovedTime(now - 6 * DAY);
        // Removal 6 days ago gives removal + 7 days and clears the removal 168 h flag; afterwards
        // last 2 days ago gives last + 7 days.
        assertDue(now - 6 * DAY + 7 * DAY, schedule(now - 9 * DAY, now - DAY), SECOND);
        assertFalse(prefs.isThemeLockerRemovedWithin168h());
        assertDue(now - 2 * DAY + 7 * DAY, schedule(now - 9 * DAY, now - 2 * DAY), SECOND);
        assertDue(now + 1000, schedule(now - 9 * DAY, now - 8 * DAY), SECOND);
    }

    /** Job 2: the alarms post notification 1 or 2 with their texts and icon, record the time, reschedule and report act 1. */
    @Test
    public void alarmsShowNotificationsAndReport() throws Exception {
        useWifiCollector();
        // An 8×8 bitmap handed to the holder becomes the notification's large icon and big
        // picture, both asserted non-null below.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ThemeStateHolder.getInstance().setIcon(icon);
        // With install and last times reset to 0, the service schedules exactly one alarm, which
        // is then fired.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        long before = System.currentTimeMillis();
        alarms().fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notifications().getNotification(1);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.theme_push_locker_notification_message1_title), shadowOf(shown).getContentTitle());
        assertEquals(app.getString(R.string.theme_push_locker_notification_message1_content), shadowOf(shown).getContentText());
        assertEquals(app.getString(R.string.theme_push_locker_notification_message1_title), shadowOf(shown).getBigContentTitle());
        assertNotNull(shadowOf(shown).getBigPicture());
        assertNotNull(shown.getLargeIcon());
        long shownAt = prefs.getThemeLastNotificationTimes();
        assertTrue(shownAt >= before && shownAt <= System.currentTimeMillis());
        // After posting, the receiver restarts NotificationService so the next notification gets
        // scheduled.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Sends SECOND directly; it reuses id 1, replacing notification 1, so the manager still
        // holds one notification.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).setAction(SECOND));
        shadowOf(Looper.getMainLooper()).idle();
        shown = notifications().getNotification(1);
        assertEquals(app.getString(R.string.theme_push_locker_notification_message2_title), shadowOf(shown).getContentTitle());
        assertEquals(app.getString(R.string.theme_push_locker_notification_message2_content), shadowOf(shown).getContentText());
        assertNotNull(shadowOf(shown).getBigPicture());
        assertEquals(1, notifications().size());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // One report per posted notification, each with act 1.
        List<ReportRecord> reports = awaitReports(2);
        assertEquals((short) 1, reports.get(0).get("act"));
        assertEquals((short) 1, reports.get(1).get("act"));
    }

    /** Job 3: a tap opens the locker's page in Play, or on the web without Play, and reports act 2. */
    @Test
    public void tapOpensLockerStorePageAndReports() throws Exception {
        useWifiCollector();
        // Channel 123 shows up URL-encoded as utm_source%3D123 in the referrer.
        prefs.setAppChannelId(123);
        // With both the Play store and gsf installed, the tap targets the market: URI inside the
        // com.android.vending package.
        install(app, "com.android.vending", 1);
        install(app, "com.google.android.gsf", 1);
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).setAction(FIRST));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications().getNotification(1);
        assertEquals("theme_locker_open_gp_notification", shadowOf(shown.contentIntent).getSavedIntent().getAction());

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.cmcm.locker&referrer=utm_source%3D123", store.getDataString());

        // Without gsf the same tap opens the https Play page with no target package.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gsf");
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        store = shadowOf(app).getNextStartedActivity();
        assertEquals(null, store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D123",
                store.getDataString());

        // The post reports act 1, then each of the two taps reports act 2.
        List<ReportRecord> reports = awaitReports(3);
        assertEquals((short) 1, reports.get(0).get("act"));
        assertEquals((short) 2, reports.get(1).get("act"));
        assertEquals((short) 2, reports.get(2).get("act"));
    }

    /**
     * Stores the two times, runs the service once and returns the theme alarms it left.
     */
    private List<ScheduledAlarm> schedule(long installTime, long lastTime) {
        prefs.setThemeInstallTimes(installTime);
        prefs.setThemeLastNotificationTimes(lastTime);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        return themeAlarms();
    }

    /**
     * Keeps only alarms whose PendingIntent targets NotificationReceiver by component class name;
     * intents without a component are skipped.
     */
    private List<ScheduledAlarm> themeAlarms() {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && NotificationReceiver.class.getName().equals(saved.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * Fails unless exactly one theme alarm is scheduled.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> all = themeAlarms();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Every schedule call in the ladder tests is expected to leave a single theme alarm, so a new
     * schedule replaces the earlier alarm instead of adding one.
     */
    private static void assertDue(long expected, List<ScheduledAlarm> all, String action) {
        assertEquals(1, all.size());
        assertDue(expected, all.get(0), action);
    }

    private static void assertDue(long expected, ScheduledAlarm alarm, String action) {
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        // A 5000 ms tolerance, because expected times are computed from a "now" taken before the
        // service ran.
        assertEquals(expected, alarm.triggerAtTime, 5000);
    }

    /**
     * Polls every 50 ms for up to 15 s, because reports reach the collector after the calls
     * return. Each pass rebuilds the list from collector.records, clearing it first so records are
     * not counted twice; the final check fails on too few or too many.
     */
    private List<ReportRecord> awaitReports(int count) throws InterruptedException {
        List<ReportRecord> found = new ArrayList<ReportRecord>();
        long end = System.currentTimeMillis() + 15000;
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found.clear();
            for (ReportRecord record : collector.records) {
                if (TABLE.equals(record.name)) {
                    found.add(record);
                }
            }
        }
        assertEquals(count, found.size());
        return found;
    }

    /**
     * Sets up wifi before starting the collector that receives the reports.
     */
    private void useWifiCollector() throws Exception {
        TestCollector.useWifi(app);
        collector = TestCollector.start(app, "");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }
}
