/*
 * Checks, under Robolectric, what the second display's presentation plays when an external display
 * is present. The first test runs slide 1 there, with image, video, web page, HTML and
 * cropped-image zones. The second test replaces the slides and checks that the old zones' players
 * and timers stop. Both tests register the display before starting the player and idle the main
 * looper. They then read the presentation's per-zone lists, each indexed by zone number.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.media;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.wav;
import static velsarex.digital.signage.JobTestKit.zone;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SecondDisplayTest {

    @Test
    public void secondDisplayPlaysSlideOneWithTheViceRenderers() throws Exception {
        // an external display: the kind Android lists in the presentation category
        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
        // The item URLs end in the same names as these files, and the asserts expect the files'
        // local paths rather than the URLs.
        File image = png("b.png", 8, 8);
        File video = wav("v.wav", 300);
        File bad = media("bad.png", "not an image".getBytes());
        // With invalid data not allowed, ShadowBitmapFactory does not produce a bitmap for
        // bad.png, which the last assert depends on.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Slide 0 has one image zone and belongs to the main screen. Slide 1 has six zones,
        // numbered 0 to 5 in the order written, and the asserts find it on the presentation.
        Velsarex player = start(slide(zone(item("image", "http://cms/b.png", ""))),
                slide(zone(item("image", "http://cms/b.png", "")), zone(item("video", "http://cms/v.wav", "")),
                        zone(item("url", "https://signage.example/second", ",\"isCache\":false")), zone(item("video", "http://cms/v.wav", ",\"mute\":true")),
                        zone(item("html", "<p>50% off #1</p>", "")),
                        zone(item("image", "http://cms/bad.png", ",\"isCropped\":true,\"cropper\":{\"x\":0,\"y\":0,\"width\":50,\"height\":50}"))));

        // Idling runs the main looper's pending work before any assert reads the zones.
        shadowOf(Looper.getMainLooper()).idle();
        SecondScreenPresentation second = player.presentation;
        assertTrue(second.isShowing());
        assertEquals(1, player.dynamicContent.size());
        assertEquals(6, second.dynamicContent.size());
        assertEquals(View.VISIBLE, second.dynamicImage.get(0).getVisibility());
        assertEquals(image.getPath(), second.fileNameIsPlaying.get(0));
        // Zone 1's player is also the one attached to zone 1's video view, and its media item is
        // the local file path, not the CMS URL.
        ExoPlayer exo = second.dynamicVideoPlayer.get(1);
        assertSame(exo, second.dynamicVideoView.get(1).getPlayer());
        assertEquals(Uri.parse(video.getPath()), exo.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("the audio zone's video plays with sound", 1f, exo.getVolume(), 0f);
        // Zone 3 plays the same video with mute true, so its volume is 0 while zone 1's is 1.
        assertEquals("a mute item plays silent", 0f, second.dynamicVideoPlayer.get(3).getVolume(), 0f);
        WebView web = second.dynamicWeb.get(2);
        assertEquals("https://signage.example/second", shadowOf(web).getLastLoadedUrl());
        // the second screen shows a page once it commits (Robolectric loads none: the test tells the client)
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://signage.example/second");
        assertEquals(View.VISIBLE, web.getVisibility());
        // a failed image of the page leaves the page playing
        shadowOf(web).getWebViewClient().onReceivedError(web, WebZoneTest.request("https://signage.example/logo.png", false), WebZoneTest.hostLookup());
        assertTrue(second.webstarted.get(2));
        assertEquals(View.GONE, second.dynamicImage.get(2).getVisibility());
        // An html item is loaded as data rather than by URL, and its text, including the % and #
        // characters, arrives unchanged.
        assertEquals("<p>50% off #1</p>", shadowOf(second.dynamicWeb.get(4)).getLastLoadDataWithBaseURL().data);
        // a cropped file that does not decode shows nothing
        assertEquals(bad.getPath(), second.fileNameIsPlaying.get(5));
        // The image view still holds a BitmapDrawable, but its bitmap is null because decoding
        // failed.
        assertNull(((BitmapDrawable) second.dynamicImage.get(5).getDrawable()).getBitmap());
    }

    @Test
    public void newSlideOneStopsTheOldZonesTimersAndPlayers() throws Exception {
        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
        File c = png("c.png", 8, 8);
        png("d.png", 8, 8);
        wav("v.wav", 300);
        // The slide is kept in a variable so the same slide 0 can go into the new content below.
        String one = slide(zone(item("image", "http://cms/c.png", "")));
        // Old slide 1: zone 0 plays d for 1500 ms and then c, and zone 1 plays the video.
        Velsarex player = start(one, slide(zone(item("image", "http://cms/d.png", ",\"duration\":1500"), item("image", "http://cms/c.png", "")),
                zone(item("video", "http://cms/v.wav", ""))));
        shadowOf(Looper.getMainLooper()).idle();
        SecondScreenPresentation second = player.presentation;
        ExoPlayer exo = second.dynamicVideoPlayer.get(1);

        // The new content keeps slide 0 and gives slide 1 a single zone that plays c first, then
        // d, with no video zone.
        second.getSlides("{\"playContent\":{\"slides\":[" + one + "," + slide(zone(item("image", "http://cms/c.png", ""), item("image", "http://cms/d.png", ""))) + "]}}");
        // 1.1 s of looper time lets the delayed work run, and by then the old zone 1 player has
        // been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(exo.isReleased());
        // the old zone 0's 1.5 s timer must not move the new zone 0 on to d
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // The new zone 0 is still on c, its first item.
        assertEquals(c.getPath(), second.fileNameIsPlaying.get(0));
    }
}
