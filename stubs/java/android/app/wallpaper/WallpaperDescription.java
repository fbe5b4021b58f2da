// Stand-in for the framework class android.app.wallpaper.WallpaperDescription (Android 16), which
// Robolectric's wallpaper shadow names in its members while android-all 15 lacks it; without it
// WallpaperManager cannot load under Robolectric. The app itself does not use it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
