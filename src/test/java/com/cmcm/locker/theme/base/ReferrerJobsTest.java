/*
 * Robolectric tests that send the install-referrer broadcast to the app and check two things: what
 * it stores in ThemePreferences and which channel report reaches the test collector. setUp clears
 * the stored channel values and the receiver's static referrerHandled flag, so every test starts
 * as the first referrer of the process. sendReferrer does not return until the handling has
 * finished, so the assertions read final values.
 */
package com.cmcm.locker.theme.base;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldezo.prefs.ThemePreferences;
import com.cmcm.locker.kinfoc.ReportRecord;
import com.cmcm.locker.kinfoc.TestCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferrerJobsTest {
    private static final String CHANNEL_TABLE = "locker_theme_channel_change";

    private Application app;
    private ThemePreferences prefs;
    private TestCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = ThemePreferences.getInstance(app);
        prefs.setAppChannelId(0);
        prefs.setCampaignTrackingSource(null);
        prefs.setAppChannelId2(null);
        // The flag is static and lasts for the whole process, so each test resets it by
        // reflection. Without this, referrers in later tests would be ignored as repeats.
        Field handled = CampaignTrackingReceiver.class.getDeclaredField("referrerHandled");
        handled.setAccessible(true);
        handled.set(null, false);
        // The collector starts before any broadcast so that it can capture the report the handler
        // sends.
        collector = TestCollector.start(app, "");
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /** Job 6: the referrer (GBK) sets channel, source (pid first) and second channel, reports the channel, once per process. */
    @Test
    public void installReferrerStoresChannelOnce() throws Exception {
        // The whole query arrives percent-encoded. The expected values show that pid wins over
        // utm_source as the source, and that appChannelId2 joins pid, af_sub1 and af_sub2 with
        // '#'.
        sendReferrer("utm_source%3D12345%26pid%3Dmedia%26af_sub1%3D%D6%D0%26af_sub2%3Ds2");
        assertEquals(12345, prefs.getAppChannelId());
        assertEquals("media", prefs.getString("CampaignTrackingSource", null));
        assertEquals("media#\u4e2d#s2", prefs.getString("appChannelId2", null));
        // Waits up to 10000 ms for a record in the channel-change table.
        ReportRecord report = collector.await(CHANNEL_TABLE, 10000);
        assertNotNull(report);
        assertEquals(12345, report.get("channel_id"));

        // A second referrer in the same process changes nothing, because referrerHandled is now
        // set.
        sendReferrer("utm_source%3D777%26pid%3Dother");
        assertEquals(12345, prefs.getAppChannelId());
        assertEquals("media", prefs.getString("CampaignTrackingSource", null));
    }

    /** Rule: a stored channel other than 0 or 20001 is kept; utm_source still becomes the source. */
    @Test
    public void storedChannelIsKept() throws Exception {
        prefs.setAppChannelId(777);
        sendReferrer("utm_source=555");
        assertEquals(777, prefs.getAppChannelId());
        assertEquals("555", prefs.getString("CampaignTrackingSource", null));
        // Absent pid, af_sub1 and af_sub2 are stored as the text "null".
        assertEquals("null#null#null", prefs.getString("appChannelId2", null));
    }

    /** Rule: a non-numeric utm_source keeps 20001 but still reports it; missing params read "null". */
    @Test
    public void nonNumericSourceKeepsChannelButReports() throws Exception {
        prefs.setAppChannelId(20001);
        sendReferrer("utm_source=promo&pid=x");
        assertEquals(20001, prefs.getAppChannelId());
        assertEquals("x", prefs.getString("CampaignTrackingSource", null));
        assertEquals("x#null#null", prefs.getString("appChannelId2", null));
        ReportRecord report = collector.await(CHANNEL_TABLE, 10000);
        assertNotNull(report);
        assertEquals(20001, report.get("channel_id"));
    }

    /** Rule: a referrer URLDecoder rejects stores nothing and does not crash. */
    @Test
    public void malformedReferrerStoresNothing() throws Exception {
        // "%zz" is not a valid escape, so decoding fails. The asserts expect the values that setUp
        // wrote.
        sendReferrer("utm_source=5&pid=%zz");
        assertEquals(0, prefs.getAppChannelId());
        assertEquals(null, prefs.getString("CampaignTrackingSource", null));
        assertEquals(null, prefs.getString("appChannelId2", null));
    }

    private void sendReferrer(String referrer) throws InterruptedException {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper delivers the broadcast. The work then runs on a thread whose
        // class name ends in $InstallReferrerThread, so each such thread is joined, with a limit
        // of 10 s.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$InstallReferrerThread")) {
                thread.join(10000);
            }
        }
    }
}
