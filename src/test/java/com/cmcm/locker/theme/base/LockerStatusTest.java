/*
 * Checks which LockerStatus ThemeActivity computes, and the label on its theme_controll view, as
 * packages are installed step by step. Installs accumulate through the test, so each expectation
 * depends on every earlier install. Installing a package again with a new version replaces the
 * earlier version.
 */
package com.cmcm.locker.theme.base;

import android.app.Application;
import android.widget.TextView;

import com.cmcm.locker.theme.ThemeActivity;
import com.cmcm.locker.theme.base.BaseThemeActivity.LockerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.cmcm.locker.theme.ThemeScreenTest.install;
import static org.junit.Assert.assertEquals;

/**
 * The locker status the screen shows and acts on: which locker wins and the version thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerStatusTest {

    /** Global over CN, 40030112 / 40000000 thresholds, Play (store and services) or the CN page. */
    @Test
    public void statusChoice() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing installed the CN download status is chosen.
        assertStatus(LockerStatus.UnInstall_CN, "Download");
        install(app, "com.android.vending", 1);
        // The Play store package alone still gives the CN status; adding com.google.android.gsf
        // switches to the global one.
        assertStatus(LockerStatus.UnInstall_CN, "Download");
        install(app, "com.google.android.gsf", 1);
        assertStatus(LockerStatus.UnInstall, "Download");

        // 39999999 is one below the CN threshold of 40000000, so the CN locker needs an update.
        install(app, "com.cmcm.locker_cn", 39999999);
        assertStatus(LockerStatus.NeedUpdate_CN, "Update");
        install(app, "com.cmcm.locker_cn", 40000000);
        assertStatus(LockerStatus.CanApply_CN, "Apply");

        // Once the global locker is present it decides the status, even though the CN locker could
        // already apply; 40030111 is one below 40030112.
        install(app, "com.cmcm.locker", 40030111);
        assertStatus(LockerStatus.NeedUpdate, "Update");
        install(app, "com.cmcm.locker", 40030112);
        assertStatus(LockerStatus.CanApply, "Apply");
    }

    private static void assertStatus(LockerStatus expected, String label) {
        // Builds and sets up a new activity for each check, so the status reflects the packages
        // installed at that moment.
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertEquals(expected, activity.getLockerState());
        assertEquals(label, ((TextView) activity.findViewById(R.id.theme_controll)).getText().toString());
    }
}
