/*
 * Robolectric tests of MainActivity's home grid against the album server that Host.serve starts.
 * Each test serves a folder first, then start() builds the activity, whose onCreate reads the
 * album.base.url property that serve just set. Host.runUntil then pumps the main looper until the
 * grid fills or a toast appears. The tests check how an album reply fills Images and the grid,
 * what an unknown album does, where a tap leads, and that a cell prefers a cached copy in
 * cacheDir/images. Host.stop after each test drains queued downloads and clears Glide and
 * FileProvider state.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.doublenine.apps.laxami.narayan.wallapers.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.Host;
import util.Utils;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * An empty root holds no album folder, so any album hash gets a 404.
     */
    @Rule
    public TemporaryFolder emptyAlbums = new TemporaryFolder();

    private MainActivity activity;
    private GridView grid;

    /**
     * Call only after Host.serve, because onCreate reads the base URL property while the activity
     * is built.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.grid_view);
    }

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    @Test
    public void albumLoadFillsImagesInAlbumOrderAndOneCellEach() throws Exception {
        String album = Host.serve(new File("stubs/albums")) + "sample/";
        start();
        // A first cell means the reply has arrived and the adapter is set.
        Host.runUntil(() -> grid.getChildCount() > 0);

        // The server lists a folder's files in sorted name order, and the app keeps that order.
        String[] links = {album + "1.jpg", album + "2.jpg", album + "3.jpg"};
        assertArrayEquals(links, Images.originalUrls);
        assertArrayEquals(links, Images.imageUrls);
        assertArrayEquals(links, Images.imageThumbUrls);
        // One grid cell for each image in the album.
        assertEquals(3, grid.getChildCount());
        // Each cell not yet cached is copied into the cache while it shows.
        File images = new File(activity.getCacheDir(), "images");
        for (String link : links) {
            // Each link is cached under the md5 of that link plus ".jpg".
            Host.runUntil(() -> new File(images, Utils.md5(link) + ".jpg").exists());
        }
    }

    @Test
    public void unknownAlbumToastsAndLeavesTheGridEmpty() throws Exception {
        Host.serve(emptyAlbums.getRoot());
        start();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);

        // The 404 reaches onFailure as an HttpException, whose message follows the "error "
        // prefix.
        assertEquals("error HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // No adapter is set when the load fails.
        assertNull(grid.getAdapter());
    }

    @Test
    public void tapOnACellOpensTheDetailScreenAtItsPosition() throws Exception {
        Host.serve(new File("stubs/albums"));
        start();
        Host.runUntil(() -> grid.getChildCount() > 0);
        // Clicking the cell at position 1 must carry 1 into the detail screen.
        grid.performItemClick(grid.getChildAt(1), 1, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 shows up if the extra is missing.
        assertEquals(1, started.getIntExtra("currentPosition", -1));
    }

    @Test
    public void cellWithACachedCopyShowsTheCachedFile() throws Exception {
        String url = Host.serve(new File("stubs/albums")) + "sample/1.jpg";
        // The served image is a JPEG; the cached copy is a GIF, which Glide shows as a GifDrawable.
        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        images.mkdirs();
        // An 8x8 GIF is written under the jpg cache name for the link. The served file is a JPEG,
        // so a GifDrawable can only come from this cached copy.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", new File(images, Utils.md5(url) + ".jpg"));
        start();
        Host.runUntil(() -> grid.getChildCount() > 0);
        Host.runUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() instanceof GifDrawable);

        // The copy is looked up by the image's link, which it was saved under, not the thumbnail's.
        Images.imageThumbUrls = new String[]{url + "?thumb", url + "?thumb", url + "?thumb"};
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Idling the main looper lets the grid rebind its cells with the new thumbnail URLs before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The cell still shows the GIF, even though each thumbnail URL now ends in "?thumb" and
        // would hash to a different cache name.
        Host.runUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() instanceof GifDrawable);
    }
}
