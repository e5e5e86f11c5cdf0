// The start, as the device would do it: serves the sample album from the album stand-in, launches
// the launcher activity under Robolectric, lets it load, and prints what the home grid shows.
// Run it with: mvn -q test -Dtest=Start
package start;

import android.widget.GridView;

import com.doublenine.apps.laxami.narayan.wallapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;
import ui.Images;
import ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.serve(new File("stubs/albums"));
        final GridView grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.grid_view);
        Host.runUntil(() -> grid.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("home grid: " + grid.getCount() + " cells");
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("cell " + i + ": " + Images.imageUrls[i]);
        }
        Host.stop();
    }
}
