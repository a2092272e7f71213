/*
 * Tests the "scroller" item drawn by NativeRss. It checks the text and colours, that the text
 * scrolls as time passes, that singleLine turns it into a selected marquee, and that it is hidden
 * once the zone moves on to another item.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.zone;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velsarex.digital.signage.NativeLibraries.NativeRss;

@RunWith(RobolectricTestRunner.class)
public class RssZoneTest {

    /**
     * Builds a scroller item placed as a strip at y 90, 10 high and 100 wide. extra is spliced
     * inside the object, and the 60000 duration can be swapped by the caller.
     */
    static String ticker(String text, String extra) {
        return "{\"type\":\"scroller\",\"url\":\"\",\"id\":\"rss\",\"name\":\"rss\",\"duration\":60000,\"x\":0,\"y\":90,"
                + "\"textColor\":\"#FFFF00\",\"backgroundColor\":\"#000080\",\"speed\":10,\"text\":\"" + text + "\",\"textStyle\":\"BOLD\","
                + "\"zoneHeight\":10,\"zoneWidth\":100" + extra + "}";
    }

    @Test
    public void tickerShowsTheTextAndScrollsItAcross() throws Exception {
        Velsarex player = start(slide(zone(ticker("Breaking news", ""))));
        NativeRss rss = player.dynamicText.get(0);
        assertEquals(View.VISIBLE, rss.getVisibility());
        assertEquals("Breaking news", rss.getText().toString().trim());
        assertEquals(Color.YELLOW, rss.getCurrentTextColor());
        // #000080 read back with full alpha.
        assertEquals(0xFF000080, ((ColorDrawable) rss.getBackground()).getColor());

        // computeScroll is called before each read so the scroller's position is applied. Running
        // the looper 500 ms in between must move scrollX forward.
        rss.computeScroll();
        int before = rss.getScrollX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        rss.computeScroll();
        assertTrue("scrolled from " + before + " to " + rss.getScrollX(), rss.getScrollX() > before);
    }

    @Test
    public void singleLineTickerRunsAsAMarqueeAndAnotherItemHidesTheTicker() throws Exception {
        png("b.png", 8, 8);
        // The ticker's turn is cut to 300 ms so the image comes next quickly.
        Velsarex player = start(slide(zone(ticker("One line", ",\"singleLine\":true").replace("60000", "300"),
                item("image", "http://cms/b.png", ""))));
        NativeRss rss = player.dynamicText.get(0);
        assertEquals(View.VISIBLE, rss.getVisibility());
        assertEquals(TextUtils.TruncateAt.MARQUEE, rss.getEllipsize());
        // Marquee text moves only while the view is selected.
        assertTrue(rss.isSelected());

        await("the image's turn", () -> player.dynamicIndex.get(0) == 1);
        // On the image's turn the ticker is gone and the image view is shown.
        assertEquals(View.GONE, rss.getVisibility());
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
    }
}
