/*
 * Robolectric tests of ImageDetailActivity against the album server that Host.serve starts over
 * stubs/albums. Each test starts with the Images arrays holding three sample links, opens the
 * activity at a position, and clicks its buttons. Host.runUntil pumps the main looper until a
 * background download, a chooser or a toast appears. Helpers compute the cache file a link is
 * saved under, unwrap the intent offered through a chooser, and compare shared bytes with the file
 * on disk. Host.stop after each test drains queued AsyncTasks and clears static state, so one test
 * does not leak into the next.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;

import com.doublenine.apps.laxami.narayan.wallapers.R;
import com.google.android.gms.ads.AdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import host.Host;
import util.Utils;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private String album;

    @Before
    public void serve() throws Exception {
        // Host.serve also sets album.base.url, and it must run before any activity is built.
        album = Host.serve(new File("stubs/albums")) + "sample/";
        // The chained assignment gives all three fields one shared array, just as MainActivity
        // does after a load.
        Images.originalUrls = Images.imageUrls = Images.imageThumbUrls =
                new String[]{album + "1.jpg", album + "2.jpg", album + "3.jpg"};
    }

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist and the first page's load has begun.
     */
    private ImageDetailActivity open(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
        return Robolectric.buildActivity(ImageDetailActivity.class, intent.putExtra("currentPosition", position)).setup().get();
    }

    private File cachedCopy(ImageDetailActivity activity, String url) throws Exception {
        // Mirrors the app's cache naming: cacheDir/images, then the 32-character md5 of the URL
        // plus ".jpg". The name is the same whatever format the bytes are in.
        return new File(new File(activity.getCacheDir(), "images"), Utils.md5(url) + ".jpg");
    }

    /** Waits for the chooser the action starts and returns the intent it offers. */
    private Intent chosen(ImageDetailActivity activity) throws Exception {
        // peek does not consume the started intent, so the wait leaves it in place. The next line
        // then takes it, so a later check sees only later starts.
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real action intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertSharesImage(ImageDetailActivity activity, String name) throws Exception {
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must go out as a content URI under the share_authority provider, not as a file
        // path.
        assertEquals("content", stream.getScheme());
        assertEquals(activity.getString(R.string.share_authority), stream.getAuthority());
        // Reading the URI through the content resolver must give exactly the bytes of the served
        // file.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/albums/sample", name).toPath()), in.readAllBytes());
        }
    }

    private void assertWallpaperSetBy(int button, String toast, int which) throws Exception {
        ImageDetailActivity activity = open(0);
        activity.findViewById(button).performClick();
        // The toast is the only sign that the background work has finished, so the check waits for
        // that text.
        Host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(which);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The bitmap is checked to be scaled to the exact display size, not kept at the image's
        // own size.
        assertEquals(screen.widthPixels, wallpaper.getWidth());
        assertEquals(screen.heightPixels, wallpaper.getHeight());
    }

    @Test
    public void opensOnTheGivenImageWithItsActionsAndGoesBackUp() {
        ImageDetailActivity activity = open(1);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager opens on the page given by the extra, and its page count of 3 comes from the
        // Images arrays.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        for (int id : new int[]{R.id.share, R.id.setAs, R.id.setAsWallpaper, R.id.setAsLockscreen}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // The action bar shows Up, and selecting android.R.id.home finishes the activity.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheCachedCopyOfTheShownPage() throws Exception {
        ImageDetailActivity activity = open(0);
        File cached = cachedCopy(activity, album + "1.jpg");
        // Waiting for the cached copy first makes the click share a file that already exists.
        Host.runUntil(cached::exists);
        activity.findViewById(R.id.share).performClick();

        assertSharesImage(activity, "1.jpg");
    }

    @Test
    public void shareDownloadsThenSendsWhenNothingIsCached() throws Exception {
        ImageDetailActivity activity = open(0);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        File cached = cachedCopy(activity, album + "3.jpg");
        // The third page has no cached copy yet, so the click itself must download it before
        // sharing.
        assertFalse(cached.exists());
        activity.findViewById(R.id.share).performClick();

        assertSharesImage(activity, "3.jpg");
    }

    @Test
    public void setAsWallpaperSetsAScreenSizedBitmap() throws Exception {
        // FLAG_SYSTEM checks the home-screen wallpaper; each action has its own success toast
        // text.
        assertWallpaperSetBy(R.id.setAsWallpaper, "Wallpaper set successfully.", WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void lockScreenSetsAScreenSizedLockWallpaper() throws Exception {
        // The same check against FLAG_LOCK, after the lockscreen button's own toast.
        assertWallpaperSetBy(R.id.setAsLockscreen, "Lockscreen set successfully.", WallpaperManager.FLAG_LOCK);
    }

    @Test
    public void setAsOffersAPngCopyToAnotherApp() throws Exception {
        ImageDetailActivity activity = open(0);
        String url = album + "1.jpg";
        File cached = cachedCopy(activity, url);
        Host.runUntil(cached::exists);
        // Set-as starts only once the jpg copy is cached, as in the share test.
        activity.findViewById(R.id.setAs).performClick();

        Intent attach = chosen(activity);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals("content://" + activity.getString(R.string.share_authority) + "/images/" + Utils.md5(url) + ".png",
                attach.getData().toString());
    }

    @Test
    public void eachActionOnABrokenImageToastsTheError() throws Exception {
        // No missing.jpg exists in the sample folder, so the server answers 404 for it.
        Images.originalUrls = Images.imageUrls = Images.imageThumbUrls = new String[]{album + "missing.jpg"};
        ImageDetailActivity activity = open(0);
        for (int button : new int[]{R.id.setAs, R.id.setAsWallpaper, R.id.setAsLockscreen}) {
            // Reset so that each button's toast is checked on its own.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            // The download runs off the click, not on the main thread.
            assertNull(ShadowToast.getLatestToast());
            // All three actions report failure with this same text.
            Host.runUntil(() -> "Error in performing this action".equals(ShadowToast.getTextOfLatestToast()));
        }

        // A failed action starts no chooser and sets neither wallpaper.
        assertNull(shadowOf(activity).getNextStartedActivity());
        WallpaperManager wallpapers = WallpaperManager.getInstance(activity);
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void aClickShowsTheLoadedInterstitialBeforeItsAction() throws Exception {
        ImageDetailActivity activity = open(0);
        // The InterstitialAd class shown here marks itself loaded as soon as loadAd is called, so
        // it is loaded right after setup.
        assertTrue(ImageDetailActivity.mInterstitialAd.isLoaded());
        final boolean[] closed = {false};
        // Replacing the activity's listener makes a close only record the flag.
        ImageDetailActivity.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        // While an ad is loaded, the first click shows it instead of running the action.
        activity.findViewById(R.id.share).performClick();

        // show() calls onAdClosed at once, and no chooser has been started yet.
        assertTrue(closed[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Closed, this listener loads no new ad, so the next click runs the action at once.
        activity.findViewById(R.id.share).performClick();
        // show() cleared the loaded flag, so this second click shares right away.
        assertSharesImage(activity, "1.jpg");
    }
}
