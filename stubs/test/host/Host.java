// Stand-in for the device around the app under Robolectric: serves an album folder through the
// album stand-in, points the album.base.url setting at it, runs the main looper while the app's
// background work finishes, and clears the static state that outlives an activity.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import imgur.AlbumServer;

public class Host {

    private static HttpServer server;

    /** Serves the albums under root and returns the base URL the app now reads. */
    public static String serve(File root) throws Exception {
        server = AlbumServer.start(root);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("album.base.url", baseUrl);
        return baseUrl;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app's queued AsyncTasks finish, since a download left waiting on this main looper
     * would block the serial executor of the next run; idling the looper can bind another cell and
     * queue another download, so this repeats until none is left. Then it stops the album server
     * and forgets Glide and FileProvider, which keep the last app's context.
     */
    public static void stop() throws Exception {
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        do {
            AtomicBoolean drained = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
            runUntil(drained::get);
            shadowOf(Looper.getMainLooper()).idle();
        } while (active.get(AsyncTask.SERIAL_EXECUTOR) != null);
        server.stop(0);
        Glide.tearDown();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
