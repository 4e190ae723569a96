package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this class, which android-all 15 lacks: without it,
 * WallpaperManager fails with NoClassDefFoundError. Test class path only.
 */
public final class WallpaperDescription {
}
