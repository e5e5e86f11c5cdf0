// Stand-in for an SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names: without it
// WallpaperManager fails to load on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
