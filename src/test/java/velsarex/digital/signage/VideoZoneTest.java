/*
 * Robolectric tests for video and stream zones. Most tests start a player from a slide of zones
 * and check three things: the zone's ExoPlayer, its views, and the per-zone lists the player keeps
 * (index, playing flags). Files are made with wav and png, and items name them by a CMS URL ending
 * in the same file name. The datagram test opens a UdpDataSource and an RtpDataSource on free
 * loopback ports and sends each one packet with the two helpers at the end. The last tests check
 * StretchVideoView's volume rule and Media3Renderer's URL parsing helpers.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.wav;
import static velsarex.digital.signage.JobTestKit.zone;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velsarex.digital.signage.view_data_source.RtpDataSource;
import velsarex.digital.signage.view_data_source.UdpDataSource;
import velsarex.digital.signage.view_renderers.Media3Renderer;
import velsarex.digital.signage.view_renderers.StretchVideoView;
import velsarex.digital.signage.view_renderers.VideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoZoneTest {

    @Test
    public void videoPlaysItsFileOnTheZonePlayerAndTheZoneMovesOnWhenItEndsOrItsFileIsMissing() throws Exception {
        File video = wav("v.wav", 300);
        png("b.png", 8, 8);
        Velsarex player = start(slide(zone(item("video", "http://cms/v.wav", ""), item("image", "http://cms/b.png", "")),
                zone(item("video", "http://cms/gone.wav", "").replace("60000", "300"), item("image", "http://cms/b.png", ""))));
        ExoPlayer exo = player.dynamicVideoPlayer.get(0);
        assertSame(exo, player.dynamicVideoView.get(0).getPlayer());
        assertEquals(1, exo.getMediaItemCount());
        assertEquals(Uri.fromFile(video), exo.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.playingVideo.get(0));

        // The video is 300 ms of audio, so its end, not a timer, moves zone 0 from index 0 to the
        // image at index 1.
        await("the zone's next item after the video's end", () -> player.dynamicIndex.get(0) == 1);
        assertFalse(player.playingVideo.get(0));
        assertEquals(View.GONE, player.dynamicVideoView.get(0).getVisibility());
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
        await("the next item after the missing video's turn", () -> player.dynamicIndex.get(1) == 1);
    }

    @Test
    public void zoneOfOnlyVideosIsOneLoopingPlaylistOfTheFilesThere() throws Exception {
        File first = wav("v1.wav", 300);
        File second = wav("v2.wav", 300);
        Velsarex player = start(slide(zone(item("video", "http://cms/v1.wav", ""), item("video", "http://cms/gone.wav", ""),
                item("video", "http://cms/v2.wav", ""))));
        ExoPlayer exo = player.dynamicVideoPlayer.get(0);
        // Three video items give two media items, in item order, because the item without a file
        // is dropped from the playlist instead of stopping it.
        assertEquals("the missing file is left out", 2, exo.getMediaItemCount());
        assertEquals(Uri.fromFile(first), exo.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(Uri.fromFile(second), exo.getMediaItemAt(1).localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ALL, exo.getRepeatMode());
    }

    @Test
    public void streamItemsReachThePlayerByProtocolAndExtension() throws Exception {
        String hls = "https://127.0.0.1:9/live/index.m3u8?token=1";
        String mp4 = "https://127.0.0.1:9/clip.mp4";
        // Three zones: an HLS URL (m3u8 before the query), a plain https mp4, and an address with
        // no protocol, which gets no media item and only the toast checked below.
        Velsarex player = start(slide(zone(item("stream", hls, "")), zone(item("stream", mp4, "")),
                zone(item("stream", "127.0.0.1:9/feed.ts", ""))));
        ExoPlayer live = player.dynamicVideoPlayer.get(0);
        assertEquals(Uri.parse(hls), live.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("HLS is held to SD", 719, live.getTrackSelectionParameters().maxVideoHeight);
        assertSame(live, player.dynamicVideoView.get(0).getPlayer());
        ExoPlayer clip = player.dynamicVideoPlayer.get(1);
        assertEquals(Uri.parse(mp4), clip.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(Player.REPEAT_MODE_ALL, clip.getRepeatMode());
        assertEquals(0, player.dynamicVideoPlayer.get(2).getMediaItemCount());
        assertTrue(ShadowToast.showedToast("url is not support it's must be https, rtp, udp etc ......"));
    }

    @Test
    public void videoViewMutesAMuteItemAndPlaysTheZonesRtpUrl() throws Exception {
        File video = wav("m.wav", 300);
        png("b.png", 8, 8);
        // The RTP URL points at a port that is free on loopback, so nothing is sent to it; the
        // check is only on the URI handed to the player.
        String rtp = "rtp://127.0.0.1:" + freePort();
        Velsarex player = start(slide(zone(item("image", "http://cms/b.png", ""))));
        // Replaces zone 0's content with a muted video and an RTP stream, so that setting
        // dynamicIndex to 0 or 1 selects which item playVideo reads its settings from.
        player.dynamicContent.set(0, new JSONArray("[" + item("video", "http://cms/m.wav", ",\"mute\":true") + "," + item("stream", rtp, "") + "]"));
        // A fresh ExoPlayer per call keeps the muted volume of the first call apart from the media
        // item of the second.
        ExoPlayer[] exo = {new ExoPlayer.Builder(player).build(), new ExoPlayer.Builder(player).build()};
        for (int index = 0; index < 2; index++) {
            player.dynamicIndex.set(0, index);
            // Called directly rather than through the zone's turn; the kind argument is "file" for
            // index 0 and "https_stream" for index 1, with the same file path and RTP URL passed
            // both times.
            new VideoView(player, player).playVideo(new ArrayList<>(), video.getPath(), false, player.dynamicWeb.get(0), player.dynamicImage.get(0),
                    player.dynamicVideoView.get(0), 0, "m", exo[index], new DefaultBandwidthMeter.Builder(player).build(), player, player.dynamicContent,
                    player.dynamicIndex, player.fileNameIsPlaying, player.playingVideo, player.webstarted, player.playingimage, player.dynamicVideoView,
                    player.dynamicVideoPlayer, true, "m", "", "", "", null, "normal", new ArrayList<>(), new ArrayList<>(), false, -1, rtp,
                    index == 0 ? "file" : "https_stream", "", false, 0, 0);
        }
        assertEquals(0f, exo[0].getVolume(), 0f);
        // For the stream item the player gets the RTP URL, not the file path that was also passed.
        assertEquals(Uri.parse(rtp), exo[1].getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void udpAndRtpSourcesHandOnTheDatagramsPayload() throws Exception {
        // The buffer is larger than any packet sent, so read returning 3 shows it gives back one
        // datagram's length, not the buffer's.
        byte[] data = new byte[16];
        int port = freePort();
        UdpDataSource udp = new UdpDataSource();
        udp.addTransferListener(new DefaultBandwidthMeter.Builder(app()).build());
        udp.open(new DataSpec(Uri.parse("udp://127.0.0.1:" + port)));
        send(port, new byte[]{1, 2, 3});
        assertEquals(3, udp.read(data, 0, 16));
        udp.close();

        port = freePort();
        RtpDataSource rtp = new RtpDataSource("127.0.0.1", String.valueOf(port), 2048, new byte[2048]);
        // Byte 0 being 0x80 is RTP version 2 with no CSRC list, so the header is the fixed 12
        // bytes and the payload is bytes 12 to 14.
        byte[] packet = new byte[15]; // the 12-byte RTP header, then the payload
        Arrays.fill(packet, 0, 12, (byte) 0x80);
        packet[12] = 7;
        packet[13] = 8;
        packet[14] = 9;
        send(port, packet);
        // Only the 3 payload bytes are returned: 15 received minus the 12-byte header.
        assertEquals(3, rtp.read(data, 0, 16));
        assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOf(data, 3));
    }

    @Test
    public void stretchVideoViewFromALayoutSetsTheVolumeToAPercentage() {
        MediaPlayer media = new MediaPlayer();
        // A volume of 50 is taken as a percentage, 50 / 100 = 0.5 on the MediaPlayer.
        new StretchVideoView(app(), null).enableSound(50, media);
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0f);
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The music stream is set to half its maximum by integer division, e.g. a maximum of 15
        // expects 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Binds a datagram socket to any free port, reads the number and closes the socket so the code
     * under test can bind the same port.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends one datagram to the loopback address from a throwaway socket, so the receiver sees
     * exactly these bytes as one packet.
     */
    static void send(int port, byte[] data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Test
    public void protocolAndExtensionRules() {
        // The protocol is the part before "://", lowercased; text without "://" and null both give
        // null.
        assertEquals("https", Media3Renderer.extractProtocol("HTTPS://cdn/live.m3u8"));
        assertNull(Media3Renderer.extractProtocol("cdn/live.m3u8"));
        assertNull(Media3Renderer.extractProtocol(null));
        // The extension comes from the path alone: the query and fragment are ignored, and so is
        // the dot in "a.b", giving "m3u8"; a path ending in a dot gives "" as null does.
        assertEquals("m3u8", Media3Renderer.getUrlExtension("https://cdn/a.b/live.m3u8?x=1.mp4#t.ts"));
        assertEquals("", Media3Renderer.getUrlExtension("https://cdn/live."));
        assertEquals("", Media3Renderer.getUrlExtension(null));
    }
}
