package android.app.wallpaper;

/**
 * Test host gap: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the SDK 35
 * android-all lacks, so WallpaperManager can't load without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
