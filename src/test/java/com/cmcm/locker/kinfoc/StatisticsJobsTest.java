/*
 * Drives the statistics jobs end to end. Each test first starts a TestCollector, which writes the
 * config, re-runs KinfocInit and serves as the loopback endpoint, and only then calls the report
 * classes. Results are read two ways: as records the collector decoded from posted packets, and as
 * files in the cache directories under the app's cache dir. tearDown stops the collector's server
 * so the next test can start a fresh one.
 */
package com.cmcm.locker.kinfoc;

import android.app.Application;
import android.os.Build;

import com.cmcm.locker.themereport.ThemeApkOpenReport;
import com.cmcm.locker.themereport.ThemeApkSetReport;
import com.cmcm.locker.themereport.ThemeChannelReport;
import com.cmcm.locker.themereport.ThemeNotificationReport;
import com.cmcm.locker.themereport.ThemePopupReport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics jobs, through KinfocInit and the report classes as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestCollector c;

    @After
    public void tearDown() {
        if (c != null) {
            c.stop();
        }
    }

    private File cacheDir(boolean forced) {
        // Forced reports are read from subdirectory 0 and normal ones from 1.
        return new File(app.getCacheDir(), "kinfoc2/" + (forced ? 0 : 1));
    }

    /** Waits for n cache files whose writing has finished (past the 8-byte file header). */
    private static File[] awaitFiles(File dir, int n) throws InterruptedException {
        // The 20-second deadline is wall-clock time, polled every 50 ms, because cache files are
        // written off the test thread.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            File[] files = dir.listFiles();
            int done = 0;
            // listFiles gives null while the directory does not exist yet, so that case counts as
            // zero files.
            for (File f : files != null ? files : new File[0]) {
                // A file counts only once it is longer than its 8-byte header, so a file that has
                // just been created is not taken as written.
                done += f.length() > 8 ? 1 : 0;
            }
            if (done >= n) {
                return files;
            }
            Thread.sleep(50);
        }
        fail("no " + n + " cache files in " + dir);
        // Unreachable, because fail throws; the return only satisfies the compiler.
        return null;
    }

    private boolean received(String table) {
        for (ReportRecord r : c.records) {
            if (table.equals(r.name)) {
                return true;
            }
        }
        return false;
    }

    /** Job 1: forced reports go out at once on mobile, with the public header record, and decode to the values put. */
    @Test
    public void forcedReportsArePostedOnMobile() throws Exception {
        c = TestCollector.start(app, "");
        ThemeApkOpenReport.reportApkOpen("450000935", true, false);
        ThemeChannelReport.reportChannelChange(app, 42);

        // No Wi-Fi has been set up, yet the forced report must arrive, so forced reports do not
        // wait for Wi-Fi.
        ReportRecord open = c.await("locker_theme_apk_open", 15000);
        assertNotNull(open);
        assertEquals("450000935", open.get("themeid"));
        assertEquals((short) 1, open.get("theme_type"));
        assertEquals((short) 1, open.get("is_locker_installed"));
        assertEquals((short) 2, open.get("if_first"));
        ReportRecord channel = c.await("locker_theme_channel_change", 15000);
        assertNotNull(channel);
        assertEquals("450000935", channel.get("themeid"));
        assertEquals((short) 2, channel.get("is_locker_installed"));
        assertEquals(42, channel.get("channel_id"));
        // The header was reported at init ahead of these reports, so only a short wait is given
        // for it.
        ReportRecord header = c.await("locker_theme_public", 1000);
        // Unlike apk_open's string themeid, the header's themeid decodes as an Integer, so the
        // expected value is an int.
        assertEquals(450000935, header.get("themeid"));
        assertEquals((short) Build.VERSION.SDK_INT, header.get("osver"));
    }

    /** Job 2: normal reports are cached off Wi-Fi, sent live on Wi-Fi, uploaded later; expired caches are dropped. */
    @Test
    public void normalReportsWaitForWifiAndCachedOnesAreUploaded() throws Exception {
        c = TestCollector.start(app, "");
        File dir = cacheDir(false);
        ThemeApkSetReport.reportApkSet("450000935", (byte) 3);
        // Wait for the first file before the second report, so the two cache files can be told
        // apart afterwards.
        File apkSet = awaitFiles(dir, 1)[0];
        ThemeNotificationReport.reportNotification(app, (byte) 4);
        File[] files = awaitFiles(dir, 2);
        // listFiles gives no order, so the notification file is whichever one is not apkSet.
        File notification = files[0].equals(apkSet) ? files[1] : files[0];
        // Backdating by eight days makes this file count as expired; the last assertion checks
        // that its record is never received.
        assertTrue(notification.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
        // While off Wi-Fi both normal reports only reached the cache, and nothing was posted.
        assertTrue(c.packets.isEmpty());

        TestCollector.useWifi(app);
        ThemePopupReport.reportPopup((byte) 1, (byte) 2, "450000935");
        ReportRecord popup = c.await("locker_theme_popupwindow", 15000);
        assertNotNull(popup);
        assertEquals((short) 1, popup.get("source"));
        assertEquals((short) 2, popup.get("act"));

        // Sends the cached apk_set file; the loop then waits until both files are gone, the sent
        // one and the expired one.
        KinfocUploader.upload(app);
        ReportRecord set = c.await("locker_theme_apk_set", 15000);
        assertNotNull(set);
        assertEquals((short) 3, set.get("action"));
        long end = System.currentTimeMillis() + 15000;
        while (dir.list().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, dir.list().length);
        assertFalse(received("locker_theme_notification"));
    }

    /** A forced report on an idle sender whose queue holds release()'s flush marker still goes out on its own. */
    @Test
    public void reportAfterReleaseIsPostedWithoutLaterReport() throws Exception {
        c = TestCollector.start(app, "");
        ThemeChannelReport.reportChannelChange(app, 1);
        assertNotNull(c.await("locker_theme_channel_change", 15000));
        CountDownLatch idle = new CountDownLatch(1);
        // The callback runs once the sender has drained, so the wait below proves it is idle
        // before release.
        KinfocInit.getReporter().flush(idle::countDown);
        assertTrue(idle.await(15, TimeUnit.SECONDS));

        // release flushes with a null callback; the apk_open report that follows must still be
        // posted on its own.
        KinfocInit.release();
        ThemeApkOpenReport.reportApkOpen("450000935", true, false);
        assertNotNull(c.await("locker_theme_apk_open", 10000));
    }

    /** Job 3: a failed post is cached; a table sampled at 0 is neither posted nor cached, others still go out. */
    @Test
    public void failedPostIsCachedAndSampledOutTableIsDropped() throws Exception {
        // The extra line samples apk_open at 0, and result 2 makes the collector answer every post
        // as failed, though it still decodes the post first.
        c = TestCollector.start(app, "locker_theme_apk_open=0\n");
        c.result = 2;
        ThemeApkOpenReport.reportApkOpen("450000935", true, true);
        ThemeChannelReport.reportChannelChange(app, 5);

        assertNotNull(c.await("locker_theme_channel_change", 15000));
        File[] files = awaitFiles(cacheDir(true), 1);
        assertEquals(1, files.length);
        // The single cache file holds one counted entry, the failed channel-change packet; the
        // sampled-out apk_open added nothing.
        assertEquals(1, new FileCache(new File(app.getCacheDir(), "kinfoc2"), false).loadCount(files[0], new ByteArrayStream(64)));
        // The collector decodes even the posts it fails, so absence here means apk_open was never
        // posted.
        assertFalse(received("locker_theme_apk_open"));
    }
}
