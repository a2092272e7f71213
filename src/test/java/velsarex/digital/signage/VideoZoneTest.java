package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.wav;
import static velsarex.digital.signage.JobTestKit.zone;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velsarex.digital.signage.view_renderers.Media3Renderer;

@RunWith(RobolectricTestRunner.class)
public class VideoZoneTest {

    @Test
    public void videoPlaysItsFileOnTheZonePlayerAndTheZoneMovesOnWhenItEnds() throws Exception {
        File video = wav("v.wav", 300);
        png("b.png", 8, 8);
        Velsarex player = start(slide(zone(item("video", "http://cms/v.wav", ""), item("image", "http://cms/b.png", ""))));
        ExoPlayer exo = player.dynamiVideoPlayer.get(0);
        assertSame(exo, player.dynamiVideoView.get(0).getPlayer());
        assertEquals(1, exo.getMediaItemCount());
        assertEquals(Uri.fromFile(video), exo.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.playingVideo.get(0));

        await("the zone's next item after the video's end", () -> player.dynamicIndex.get(0) == 1);
        assertFalse(player.playingVideo.get(0));
        assertEquals(View.GONE, player.dynamiVideoView.get(0).getVisibility());
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
    }

    @Test
    public void zoneOfOnlyVideosIsOneLoopingPlaylistOfTheFilesThere() throws Exception {
        File first = wav("v1.wav", 300);
        File second = wav("v2.wav", 300);
        Velsarex player = start(slide(zone(item("video", "http://cms/v1.wav", ""), item("video", "http://cms/gone.wav", ""),
                item("video", "http://cms/v2.wav", ""))));
        ExoPlayer exo = player.dynamiVideoPlayer.get(0);
        assertEquals("the missing file is left out", 2, exo.getMediaItemCount());
        assertEquals(Uri.fromFile(first), exo.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(Uri.fromFile(second), exo.getMediaItemAt(1).localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ALL, exo.getRepeatMode());
    }

    @Test
    public void streamItemsReachThePlayerByProtocolAndExtension() throws Exception {
        String hls = "https://127.0.0.1:9/live/index.m3u8?token=1";
        String mp4 = "https://127.0.0.1:9/clip.mp4";
        Velsarex player = start(slide(zone(item("stream", hls, "")), zone(item("stream", mp4, "")),
                zone(item("stream", "127.0.0.1:9/feed.ts", ""))));
        ExoPlayer live = player.dynamiVideoPlayer.get(0);
        assertEquals(Uri.parse(hls), live.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("HLS is held to SD", 719, live.getTrackSelectionParameters().maxVideoHeight);
        assertSame(live, player.dynamiVideoView.get(0).getPlayer());
        ExoPlayer clip = player.dynamiVideoPlayer.get(1);
        assertEquals(Uri.parse(mp4), clip.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ALL, clip.getRepeatMode());
        assertEquals(0, player.dynamiVideoPlayer.get(2).getMediaItemCount());
        assertTrue(ShadowToast.showedToast("url is not support it's must be https, rtp, udp etc ......"));
    }

    @Test
    public void protocolAndExtensionRules() {
        assertEquals("https", Media3Renderer.extractProtocol("HTTPS://cdn/live.m3u8"));
        assertNull(Media3Renderer.extractProtocol("cdn/live.m3u8"));
        assertNull(Media3Renderer.extractProtocol(null));
        assertEquals("m3u8", Media3Renderer.getUrlExtension("https://cdn/a.b/live.m3u8?x=1.mp4#t.ts"));
        assertEquals("", Media3Renderer.getUrlExtension("https://cdn/live."));
        assertEquals("", Media3Renderer.getUrlExtension(null));
    }
}
