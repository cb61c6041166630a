// Host code: Robolectric's wallpaper shadow names this class from a newer Android than the
// platform jar run here (API 35), so WallpaperManager failed to load; this empty class fills it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
