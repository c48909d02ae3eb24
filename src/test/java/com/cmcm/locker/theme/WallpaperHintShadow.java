/*
 * Robolectric shadow for WallpaperManager that answers the desired minimum width and height
 * queries from two static fields, so tests set the size hint before the code under test reads it.
 */
package com.cmcm.locker.theme;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The wallpaper service's size hint, which Robolectric's wallpaper service leaves at 0.
 */
@Implements(WallpaperManager.class)
public class WallpaperHintShadow extends ShadowWallpaperManager {
    /**
     * Static, so one value is shared by every shadowed WallpaperManager in the process until a
     * test assigns it again.
     */
    static int width;
    static int height;

    @Implementation
    protected int getDesiredMinimumWidth() {
        return width;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return height;
    }
}
