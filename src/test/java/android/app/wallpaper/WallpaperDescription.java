package android.app.wallpaper;

/**
 * The host's part: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a
 * method signature, and SDK 35's android-all lacks it, so WallpaperManager could not load in the
 * sandbox. This empty class lets it load; nothing uses it on SDK 35.
 */
public final class WallpaperDescription {
}
