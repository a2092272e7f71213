/*
 * Checks that Launch starts Velsarex and finishes, and that the player plays stored content. Two
 * 8x8 PNGs and a one-slide content with two zones are stored first. Zone 0 is then watched as it
 * moves from a.png to b.png after its 2000 ms duration.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchOpensThePlayerWhichPlaysEachZoneInTurn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The API URL points at port 9 of this host; the test relies only on the content stored
        // below.
        app.getSharedPreferences("mysettings", 0).edit().putString("apiUrl", "http://127.0.0.1:9").commit();
        File dir = new File(app.getFilesDir(), "Velsarex");
        dir.mkdirs();
        for (String name : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        String item = "{\"type\":\"image\",\"url\":\"http://cms/%s\",\"id\":\"%s\",\"name\":\"%s\",\"duration\":2000,\"maintain_aspect_ratio\":false}";
        String zone = "{\"x\":%d,\"y\":0,\"width\":50,\"height\":100,\"z-index\":1,\"animation\":false,\"sync\":false,\"duration\":0,\"content\":[%s]}";
        // Zone 0 at x 0 plays a and then b, each for 2000 ms. Zone 1 at x 50 plays b alone.
        String slide = "{\"sync\":false,\"zones\":[" + String.format(zone, 0, String.format(item, "a.png", "1", "a") + "," + String.format(item, "b.png", "2", "b"))
                + "," + String.format(zone, 50, String.format(item, "b.png", "3", "b")) + "]}";
        // Stored as content in the Velsarex preferences, the same place ServerContentTest reads
        // the saved content from.
        app.getSharedPreferences("Velsarex", 0).edit().putString("content", "{\"playContent\":{\"slides\":[" + slide + "]}}").commit();

        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(Velsarex.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        Velsarex player = Robolectric.buildActivity(Velsarex.class, next).setup().get();
        // After 1.1 s of looper time both zones have started, and zone 0 is on its first item,
        // a.png.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, player.dynamicContent.size());
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
        assertEquals(new File(dir, "a.png").getPath(), player.fileNameIsPlaying.get(0));

        // Up to 50 real 100 ms steps, 5 s in all, wait for zone 0's 2000 ms item to end; the loop
        // stops as soon as the index moves.
        for (int i = 0; i < 50 && player.dynamicIndex.get(0) == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, (int) player.dynamicIndex.get(0));
        assertEquals(new File(dir, "b.png").getPath(), player.fileNameIsPlaying.get(0));
    }
}
