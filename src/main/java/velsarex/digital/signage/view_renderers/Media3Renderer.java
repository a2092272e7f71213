/*
 * Plays video in one display zone with a Media3 ExoPlayer and hands control back to the Velsarex
 * activity when the video finishes or fails. playVideo reads the current playlist entry's
 * duration, aspect and mute settings and clears the zone's WebView. It then starts one of three
 * paths: a network stream chosen by URL scheme and extension, a looping playlist of local files,
 * or a single local file. A listener attached on each call watches playback. It queues the next
 * entry shortly before the end, shows the view once ready, advances the zone index on automatic
 * transitions, and calls playNext, playAppContent or reset on end or error. Per-zone state lives
 * in maps keyed by zone id, the caller's parallel lists are updated at that same index, and each
 * started item is reported as a campaign asset record or as a plain report.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.AnimationManager;
import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.aws.AddAssetRecord;
import velsarex.digital.signage.reports.InsertReports;
import velsarex.digital.signage.utils.ErrorLogger;
import velsarex.digital.signage.view_data_source.RtpDataSource;
import velsarex.digital.signage.view_data_source.UdpDataSourceFactory;

/**
 * Holds no player of its own. Each call receives the zone's ExoPlayer and PlayerView, and the
 * renderer keeps only per-zone bookkeeping keyed by the integer zone id, which is also the index
 * into every list the caller passes.
 */
public class Media3Renderer {
    /**
     * When the player reports this many milliseconds or fewer left in the current item, the next
     * playlist entry is queued. With a 20000 ms video that happens at the first check where
     * position is 17000 ms or later.
     */
    private static final long VIDEO_END_THRESHOLD_MS = 3000L;
    /**
     * The end check first runs one second after playback starts, then repeats every half second
     * until it queues the next item, finds playback stopped, or is cancelled.
     */
    private static final long VIDEO_CHECK_INITIAL_DELAY_MS = 1000L;
    private static final long VIDEO_CHECK_INTERVAL_MS = 500L;
    /**
     * Delay between stopping a player after a decoder failure and asking the activity for the next
     * content.
     */
    private static final long MEDIACODEC_CLEANUP_DELAY_MS = 250L;
    /**
     * Size in bytes (1 MiB) used both as the buffer-size argument and as the length of the byte
     * array handed to RtpDataSource.
     */
    private static final int RTP_BUFFER_SIZE = 1048576;
    
    /**
     * urlType value that selects network streaming instead of local file playback. It is compared
     * with equals, so case must match exactly.
     */
    private static final String URL_TYPE_HTTPS_STREAM = "https_stream";
    private static final String FOLDER_VELSAREX = "Velsarex";
    private static final String FOLDER_DOCUMENTS = "Documents";
    private static final String DEBUG_TAG_VIDEO_END = "VIDEO_END";
    private static final String DEBUG_TAG_FILE_NAME = "fileName####";
    private static final String DEBUG_TAG_CONTENT = "content ####";
    private static final String DEBUG_TAG_PLAY_NEXT = "PlayNext####";
    String TAG = "Media3Renderer";
    /**
     * Maps zone id to the position in that zone's content JSONArray. playVideo seeds it from
     * dynamicIndex, and onPositionDiscontinuity advances it when a queued item starts.
     */
    private Map<Integer, Integer> currentIndexMap = new ConcurrentHashMap<>();
    Velsarex velsarexRenderer;
    Context context;
    /**
     * Shared by all zones. Every HTTP data source built by buildHttpDataSource reports its
     * transfers to this meter.
     */
    private final DefaultBandwidthMeter bandwidthMeter;
    
    // Lifecycle-aware monitoring for video end detection
    private Map<Integer, Handler> videoEndCheckHandlerMap = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending end-check runnable per zone, so the next isPlaying change can
     * cancel it through that zone's handler.
     */
    private Map<Integer, Runnable> videoEndCheckRunnableMap = new ConcurrentHashMap<>();
    
    // Track next file names for gapless playback
    private Map<Integer, String> nextFileNameMap = new ConcurrentHashMap<>();
    
    /**
     * Builds the bandwidth meter once from the given context. The Velsarex instance is the
     * activity called back for playNext, reset and app content.
     */
    public Media3Renderer(Velsarex velsarex, Context context) {
        this.context = context;
        this.bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        this.velsarexRenderer = velsarex;
    }


    /**
     * Entry point per zone. id indexes dynamicContent, dynamicIndex and every parallel list, so
     * each list must already hold a slot at id or get/set throws. The passed player is wired to
     * the view, started, and stored back into players at id.
     */
    public void playVideo(ArrayList<String> videoUrl, String VideoPath, WebView webView, ImageView imageView, PlayerView playerView, int id, String contentId, ExoPlayer player, Velsarex velsarex, ArrayList<JSONArray> dynamicContent, ArrayList<Integer> dynamicIndex, ArrayList<String> fileNameIsPlaying, ArrayList<Boolean> playingVideo, ArrayList<Boolean> playingImage, ArrayList<Boolean> isPlayingImage, ArrayList<PlayerView> playerViews, ArrayList<ExoPlayer> players,
                          boolean audioEnable, String assName, String compositionId, String compName, String reserved, String subType,
                          ArrayList<String> mulAssetName, ArrayList<String> mulContentID, boolean isApp, int appCon, String streamUrl, String urlType,
                          String animation, boolean isAnim, int animationHeight, int animationWidth) {

        ErrorLogger.logMessageLocally("Media3Renderer: Play video called for id " + id);
        // Stays 0 if the index is out of range or the entry has no duration, and the report then
        // records zero.
        int duration = 0;
        JSONArray jsonArray = dynamicContent.get(id);
        int index = dynamicIndex.get(id);
        currentIndexMap.put(id, index);
        boolean maintainAspectRatio = false;
        try {
            // The map was just written, so both branches read the same index. getOrDefault is only
            // available from API 24.
            int localIndex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? currentIndexMap.getOrDefault(id, index) : currentIndexMap.get(id);
            if (localIndex >= 0 && localIndex < jsonArray.length()) {
                // getInt and getBoolean throw when a key is missing, which jumps to the catch. A
                // missing maintain_aspect_ratio therefore leaves duration set, aspect false, and
                // mute unread.
                duration = jsonArray.getJSONObject(localIndex).getInt("duration");
                maintainAspectRatio = jsonArray.getJSONObject(localIndex).getBoolean("maintain_aspect_ratio");
                // Check for 'mute' field if it exists
                if (jsonArray.getJSONObject(localIndex).has("mute")) {
                    // A true mute switches audio off, overriding the audioEnable argument both for
                    // this call and for the listener that receives it.
                    audioEnable = !jsonArray.getJSONObject(localIndex).getBoolean("mute");
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logMessage("Error reading content metadata: " + e.getMessage(), e);
        }
        // Streams skip the file check because VideoPath is not their source. For everything else,
        // a missing file shows a toast and lets the activity's playBackfunction take over the
        // zone.
        if (!(new File(VideoPath).exists()) && (urlType == null || !(urlType.equals(URL_TYPE_HTTPS_STREAM)))) {
            Toast.makeText(velsarex, "This File not exist to play........", Toast.LENGTH_LONG).show();
            velsarex.playBackfunction(id);
        } else {
            // The caller's lists record what the zone now shows. The imageView itself is hidden
            // later, in onRenderedFirstFrame.
            fileNameIsPlaying.set(id, VideoPath);
            playingVideo.set(id, true);
            playingImage.set(id, false);
            webView.setVisibility(View.GONE);
            // Only the normal subtype unloads the WebView; other subtypes just hide it.
            if (subType.equals("normal")) {
                String currentUrl = webView.getUrl();
                // When the loaded URL contains youtube, the page's first iframe is emptied by
                // script, then cache, history and child views are dropped. Other pages are
                // replaced with a blank document.
                if (currentUrl != null && currentUrl.contains("youtube")) {
                    // For Youtube content, use aggressive cleanup to fully release resources
                    webView.stopLoading();
                    try {
                        // The script clears the first iframe's src and removes it. The null
                        // callback discards the script's result.
                        webView.evaluateJavascript(
                                "var iframe = document.querySelector('iframe');" +
                                        "if (iframe) { iframe.src = ''; iframe.remove(); }",
                                null
                        );
                    } catch (Exception e) {
                        // Ignore if JavaScript evaluation fails
                    }
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.removeAllViews();
                } else {
                    // For other WebView content, use simple cleanup
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                }
            }
            
            // Apply resize mode before setting the player
            PlayerViewUtil.setResizeMode(playerView, maintainAspectRatio);
            
            // Set player to PlayerView
            playerView.setPlayer(player);
            playerView.setBackgroundColor(Color.TRANSPARENT);

            // Only streams show a buffering indicator; local files never do.
            if (urlType != null && urlType.equals(URL_TYPE_HTTPS_STREAM)) {
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            } else {
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            }

            if (urlType != null && urlType.equals(URL_TYPE_HTTPS_STREAM)) {
                handleStreaming(streamUrl, player, playerView, audioEnable);
            } else {
                // Check if this video supports gapless playback (has mulVidUrl list)
                boolean useGapless = isGaplessState(videoUrl);
                
                if (useGapless) {
                    // Gapless playback: use mulVidUrl list
                    playMultipleVideos(videoUrl, player, playerView, audioEnable);
                } else {
                    // Single video playback: use filePath
                    playSingleVideo(VideoPath, player, playerView, audioEnable);
                }
            }
            
            // isPlayingImage, not playingImage, is passed as the listener's playingImage
            // parameter, so onRenderedFirstFrame checks and clears that list.
            addVideoPlayerListener(player, playerView, imageView, id, duration, subType, jsonArray, contentId, assName, compositionId, compName, fileNameIsPlaying, playingVideo, isPlayingImage, dynamicContent, dynamicIndex, videoUrl, mulAssetName, mulContentID, animation, isAnim, animationHeight, animationWidth, urlType, isApp, appCon, audioEnable);
            // The configured view and player are stored back at the zone's slot in the caller's
            // lists.
            playerViews.set(id, playerView);
            players.set(id, player);
            // The first report uses VideoPath and the current index. In playlist mode, later items
            // are reported from onPositionDiscontinuity.
            addReport(subType, VideoPath, duration, jsonArray, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? currentIndexMap.getOrDefault(id, 0) : currentIndexMap.get(id), contentId, assName, compositionId, compName);
        }
    }
    
    /**
     * Check if video supports gapless playback (has multiple videos in the list)
     */
    private boolean isGaplessState(ArrayList<String> mulVidUrl) {
        // A null or empty list means single-file or stream playback. Any other list, even with one
        // entry, counts as a looping playlist.
        return mulVidUrl != null && !mulVidUrl.isEmpty();
    }

    /**
     * Reads the type of the entry after position, wrapping to 0 at the end: with 4 entries and
     * position 3 it reads entry 0. A negative position such as -2 gives index -1 and returns
     * false. A missing type key or any other exception is logged and also gives false.
     */
    private boolean nextTypeCheck(JSONArray apps, int id, int position) {
        boolean isNextVideo = false;
        try {
            if (apps == null || apps.length() == 0) return isNextVideo;
            int nextIndex = (position + 1) % apps.length();
            if (nextIndex < 0 || nextIndex >= apps.length()) return isNextVideo;
            String nextType = apps.getJSONObject(nextIndex).getString("type");
            return nextType.equals("video");

        } catch (Exception e) {
            ErrorLogger.logMessage("Error in nextTypeCheck: " + e.getMessage(), e);
        }

        return isNextVideo;
    }

    private DataSource.Factory buildHttpDataSource() {
        // Network reads identify themselves with a user agent built from the app context and
        // report transfer sizes to the shared bandwidth meter.
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "velsarex-media3"))
                .setTransferListener(bandwidthMeter);
    }

    private DataSource.Factory buildDefaultDataSource() {
        // Wraps the HTTP factory so one source reads file URIs directly and passes http(s) URIs to
        // the HTTP factory.
        return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSource());
    }

    private ProgressiveMediaSource buildProgressiveSource(Uri uri) {
        // DefaultExtractorsFactory lets the progressive source detect the container format from
        // the file's bytes.
        return new ProgressiveMediaSource.Factory(buildDefaultDataSource(), new DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Any exception while building or preparing is only logged. No fallback to the next content
     * happens here.
     */
    private void playSingleVideo(String filePath, ExoPlayer player, PlayerView playerView, boolean audioEnable) {
        try {
            Uri uri = Uri.fromFile(new File(filePath));
            
            // Set max video size constraint to 1920x1080
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setMaxVideoSize(1920, 1080)
                            .build()
            );
            
            ProgressiveMediaSource progressiveMediaSource = buildProgressiveSource(uri);
            // Volume 0 mutes output but keeps the audio track selected.
            player.setVolume(audioEnable ? 1.0f : 0);
            player.setMediaSource(progressiveMediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            ErrorLogger.logMessage("Error playing single video: " + e.getMessage(), e);
        }
    }

    /**
     * Null, empty, missing or zero-length entries are skipped and counted, and the playlist keeps
     * the rest in their original order. If every entry is skipped, the method returns before
     * touching the player.
     */
    private void playMultipleVideos(ArrayList<String> mulVidUrl, ExoPlayer player, PlayerView playerView, boolean audioEnable) {
        try {
            // Build a MediaItems playlist for gapless transitions
            List<MediaItem> mediaItems = new ArrayList<>();
            int skippedCount = 0;
            
            for (String filePath : mulVidUrl) {
                if (filePath != null && !filePath.isEmpty()) {
                    File videoFile = new File(filePath);
                    if (videoFile.exists() && videoFile.length() > 0) {
                        mediaItems.add(MediaItem.fromUri(Uri.fromFile(videoFile)));
                    } else {
                        skippedCount++;
                        ErrorLogger.logMessageLocally("Media3Renderer: Video file does not exist or is empty: " + filePath);
                    }
                } else {
                    skippedCount++;
                    ErrorLogger.logMessageLocally("Media3Renderer: Skipping null/empty video URL");
                }
            }
            
            if (mediaItems.isEmpty()) {
                ErrorLogger.logMessageLocally("Media3Renderer: No valid videos found in playlist. Skipped: " + skippedCount);
                return;
            }
            
            if (skippedCount > 0) {
                ErrorLogger.logMessageLocally("Media3Renderer: Skipped " + skippedCount + " invalid video(s) from playlist");
            }
            
            // Set MediaItems playlist and enable repeat for gapless looping
            player.setMediaItems(mediaItems);
            // With REPEAT_MODE_ALL, the last item moves on to the first, and onPlayerStateChanged
            // returns early for playlist zones in any case.
            player.setRepeatMode(Player.REPEAT_MODE_ALL); // Loop all items seamlessly
            player.setVolume(audioEnable ? 1.0f : 0);
            player.prepare();
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            ErrorLogger.logMessage("Error playing multiple videos: " + e.getMessage(), e);
        }
    }

    /**
     * Dispatches on scheme and extension. http(s) with m3u8 goes to HLS, http(s) with mp4 plays
     * progressively and loops, rtp and udp go to their own sources, and anything else only shows a
     * toast. Example: a URL starting with https and ending in index.m3u8?x=1 yields protocol https
     * and extension m3u8.
     */
    private void handleStreaming(String url, ExoPlayer player, PlayerView playerView, boolean audioEnable) {
        // extractProtocol returns null for a null, empty or scheme-less URL. String.valueOf turns
        // that into the text null, which matches no branch and ends in the unsupported-URL toast.
        String protocol = String.valueOf(extractProtocol(url));
        String extension = getUrlExtension(url);
        
        if (protocol.equals("https") || protocol.equals("http")) {
            // The extension comparison is case-sensitive, so M3U8 or MP4 fall through to the
            // unsupported toast.
            if (extension.equals("m3u8")) {
                playHLSLiveStream(url, player, audioEnable);
            } else if (extension.equals("mp4")) {
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                player.setMediaItem(MediaItem.fromUri(url));
                player.setVolume(audioEnable ? 1.0f : 0);
                player.prepare();
                player.setPlayWhenReady(true);
                // While repeat stays on, this progressive stream starts again from the beginning
                // instead of finishing.
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            } else {
                Toast.makeText(context, "url is not support ......", Toast.LENGTH_LONG).show();
            }
        } else if (protocol.equals("rtp")) {
            playRtpMulticast(url, player, playerView);
        } else if (protocol.equals("udp")) {
            playUDPMulticast(url, player);
        } else {
            Toast.makeText(context, "url is not support it's must be https, rtp, udp etc ......", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Uses a plain HTTP factory, without the user agent or bandwidth meter used by the local-file
     * path, and limits video to SD renditions. The limit is set after prepare; changing track
     * selection parameters makes the player re-select tracks.
     */
    private void playHLSLiveStream(String hlsUrl, ExoPlayer player, boolean audioEnable) {
        // Create MediaSourceFactories
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        // Set Max Video Size SD
        TrackSelectionParameters trackParameters = player.getTrackSelectionParameters()
                .buildUpon()
                .setMaxVideoSizeSd()
                .build();

        // Build MediaSource
        HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(hlsUrl)));
        
        player.setVolume(audioEnable ? 1.0f : 0);
        player.setMediaSource(hlsMediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        player.setTrackSelectionParameters(trackParameters);
    }

    /**
     * UDP packets are read through UdpDataSourceFactory and parsed as a progressive stream. Volume
     * and repeat mode stay as the player already has them.
     */
    private void playUDPMulticast(String url, ExoPlayer player) {
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                new UdpDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void playRtpMulticast(String streamUrl, ExoPlayer player, PlayerView playerView) {
        int startIndex = "rtp://".length();
        String ipPort = streamUrl.substring(startIndex);
        int colonIndex = ipPort.indexOf(':');
        String port = ipPort.substring(colonIndex + 1);
        String ip = ipPort.substring(0, colonIndex);
        // One data source and one 1 MiB array are created per call. The factory below returns that
        // same instance every time it is asked.
        RtpDataSource rtpDataSource = new RtpDataSource(ip, port, RTP_BUFFER_SIZE, new byte[RTP_BUFFER_SIZE]);
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return rtpDataSource;
            }
        };

        // The media item URI is rebuilt from the parsed ip and port strings.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse("rtp://" + ip + ":" + port)));

        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // Uses the prepare overload that takes the media source directly, rather than
        // setMediaSource followed by prepare.
        player.prepare(mediaSource);
    }

    public static String extractProtocol(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        int protocolEndIndex = url.indexOf("://");
        if (protocolEndIndex == -1) {
            return null; // Not a valid URL with protocol

        } else {
            return url.substring(0, protocolEndIndex).toLowerCase();
        }
    }

    /**
     * Strips the query and fragment, takes the text after the last slash, then the text after its
     * last dot. Example: a URL ending in /live/index.m3u8?token=1#t gives index.m3u8, then m3u8. A
     * name ending in a dot or with no dot gives an empty string, and a null URL throws inside the
     * try, which also gives an empty string.
     */
    public static String getUrlExtension(String url) {
        String extension = "";
        try {
            String path = url.split("\\?")[0].split("#")[0];
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex != -1 && dotIndex != fileName.length() - 1) {
                extension = fileName.substring(dotIndex + 1);
            }
        } catch (Exception e) {
            extension = "";
        }
        return extension;
    }

    /**
     * Registers one anonymous listener per call on the given player. Every callback captures the
     * zone id and the caller's lists, and shares the renderer's per-zone maps with setVideoNext.
     */
    private void addVideoPlayerListener(ExoPlayer player, PlayerView playerView, ImageView imageView, int id, int duration, String subType, JSONArray jsonArray, String contentId, String assName, String compositionId, String compName, ArrayList<String> fileNameIsPlaying, ArrayList<Boolean> playingVideo, ArrayList<Boolean> playingImage, ArrayList<JSONArray> dynamicContent, ArrayList<Integer> dynamicIndex, ArrayList<String> mulVidUrl, ArrayList<String> mulAssetName, ArrayList<String> mulConId, String animation, boolean isAnim, int animationHeight, int animationWidth, String urlType, boolean isApp, int appCon, boolean audioEnable) {
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Lifecycle-aware video end detection
                Handler handler = videoEndCheckHandlerMap.get(id);
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    videoEndCheckHandlerMap.put(id, handler);
                }
                
                // Cancel any existing check for this zone
                Runnable oldRunnable = videoEndCheckRunnableMap.get(id);
                if (oldRunnable != null) {
                    handler.removeCallbacks(oldRunnable);
                    videoEndCheckRunnableMap.remove(id);
                }
                
                // Only start monitoring if video is actually playing
                if (!isPlaying) {
                    return;
                }
                
                // Periodic check for the end of the current video
                final Runnable checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!player.isPlaying()) {
                                // Video stopped, cleanup and exit
                                videoEndCheckRunnableMap.remove(id);
                                return;
                            }
                            
                            // This duration is the player's item length in milliseconds; it
                            // shadows the listener's content duration argument.
                            long duration = player.getDuration();
                            long position = player.getCurrentPosition();
                            
                            // Video duration unknown, check again later
                            if (duration == C.TIME_UNSET || position == -1) {
                                Handler checkHandler = videoEndCheckHandlerMap.get(id);
                                if (checkHandler != null) {
                                    checkHandler.postDelayed(this, VIDEO_CHECK_INTERVAL_MS);
                                }
                                return;
                            }
                            
                            // When position passes the reported duration, the negative remainder
                            // is treated as zero, so it still counts as ending.
                            long remaining = duration - position;
                            long timeRemaining = remaining < 0 ? 0 : remaining;
                            
                            // With a 20000 ms item at position 17500 ms, the 2500 ms remaining is
                            // under 3000, so the next entry is considered. At 16500 ms the check
                            // posts itself again.
                            if (timeRemaining <= VIDEO_END_THRESHOLD_MS) {
                                // Video is ending soon, prepare next
                                int idx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 
                                    currentIndexMap.getOrDefault(id, 0) : currentIndexMap.get(id);
                                boolean nextIsVideo = nextTypeCheck(jsonArray, id, idx);
                                // Playlist zones already loop on their own, and a non-video next
                                // entry is left to the normal end path. Either way the check
                                // finishes without queuing.
                                if (!isGaplessState(mulVidUrl) && nextIsVideo) {
                                    // Appends the next entry to this player's playlist. The
                                    // discontinuity callback advances the zone index when that
                                    // entry starts.
                                    setVideoNext(id, idx, dynamicContent, player, subType, compositionId, compName);
                                    // Cleanup runnable
                                    videoEndCheckRunnableMap.remove(id);
                                } else {
                                    // Not needed, cleanup
                                    videoEndCheckRunnableMap.remove(id);
                                }
                            } else {
                                // Check again after interval
                                Handler checkHandler = videoEndCheckHandlerMap.get(id);
                                if (checkHandler != null) {
                                    checkHandler.postDelayed(this, VIDEO_CHECK_INTERVAL_MS);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logMessage("Error checking video end for zone " + id + ": " + e.getMessage(), e);
                            // Cleanup on error
                            videoEndCheckRunnableMap.remove(id);
                        }
                    }
                };
                
                // Store runnable for cleanup
                videoEndCheckRunnableMap.put(id, checkRunnable);
                
                // Start checking after an initial delay
                handler.postDelayed(checkRunnable, VIDEO_CHECK_INITIAL_DELAY_MS);
            }

            @Override
            public void onRenderedFirstFrame() {
                // playingImage here is the caller's isPlayingImage list. A previously shown image
                // stays visible until the video's first frame is drawn, then it is hidden, emptied
                // and reset.
                if (playingImage.get(id)) {
                    imageView.setVisibility(View.GONE);
                    imageView.setImageBitmap(null);
                    imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    imageView.clearAnimation();
                    playingImage.set(id, false);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // If the gapless state is live, video is looping automatically - don't end it
                    if (isGaplessState(mulVidUrl)) {
                        return;
                    }
                    
                    // Also, if it is a live streaming, don't close the video
                    if (urlType != null && urlType.equals(URL_TYPE_HTTPS_STREAM)) {
                        return;
                    }
                    
                    // Release the player and move on to the next content
                    player.stop();
                    player.release();
                    playingVideo.set(id, false);
                    playerView.setVisibility(View.GONE);
                    
                    // For the app container zone, finishing the last entry reloads app content
                    // from the activity's ottObject, using the contentId saved in mysettings (-1
                    // if never saved). An earlier entry moves on with playNext.
                    if (isApp && id == appCon) {
                        int position = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? currentIndexMap.getOrDefault(id, 0) : currentIndexMap.get(id);
                        if (dynamicContent.get(id).length() - 1 == position) {
                            SharedPreferences settings = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                            long contentId = settings.getLong("contentId", -1);
                            try {
                                JSONObject jsonObject = new JSONObject(velsarexRenderer.ottObject);
                                // The stored long content id is narrowed to int for
                                // playAppContent.
                                velsarexRenderer.playAppContent(jsonObject, id, (int) contentId, true);
                            } catch (JSONException e) {
                                ErrorLogger.logMessage("Error playing app content: " + e.getMessage(), e);
                            }
                        } else {
                            velsarexRenderer.playNext(id, false);
                        }
                    }
                    else {
                        velsarexRenderer.playNext(id, false);
                    }
                }
                // The view is shown only once the player is ready, either directly or through an
                // animation whose end callback makes it visible.
                if (playbackState == Player.STATE_READY) {
                    if(playerView != null) {
                        // Apply animation if enabled, otherwise just show the view
                        if (isAnim && animation != null && !animation.isEmpty()) {
                            AnimationManager.applyAnimation(
                                playerView, animation, animationHeight, animationWidth,
                                playerView.getX(), playerView.getY(),
                                () -> {
                                    playerView.setVisibility(View.VISIBLE);
                                }
                            );
                        } else {
                            playerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        SentryLogcatAdapter.w(DEBUG_TAG_VIDEO_END, "Zone " + id + " PlayerView is null in STATE_READY");
                    }
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                ErrorLogger.logMessage("Video render failed with code : " + error.errorCode + " des : " + error.getErrorCodeName(), error);
                // Check for codec-related errors that should be skipped without retry
                // Decoder errors: 4001-4005
                boolean isCodecError = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED;
                
                // Also check underlying cause for MediaCodec/IllegalStateException
                boolean isCodecExceptionError = false;
                if (error.getCause() != null) {
                    // The match uses the class simple name, so any IllegalStateException cause,
                    // not only codec ones, takes the skip path.
                    String causeClassName = error.getCause().getClass().getSimpleName();
                    String causeMessage = error.getCause().getMessage();
                    isCodecExceptionError = causeClassName.contains("MediaCodec") || 
                                          causeClassName.contains("IllegalStateException") ||
                                          (causeMessage != null && causeMessage.contains("MediaCodec"));
                }
                
                // On the skip path, the view is detached while the player is stopped and its items
                // are cleared, then reattached. playNext runs 250 ms later on the main looper. The
                // player is kept, not released.
                if (isCodecError || isCodecExceptionError) {
                    // Skip codec/format errors to the next video without player recreation
                    ErrorLogger.logMessage("MediaCodec/Format error detected - skipping to next video. Zone: " + id + " | Error: " + error.errorCode, error);
                    
                    try {
                        // Detach, stop and clear the player
                        if (playerView != null && playerView.getPlayer() == player) {
                            playerView.setPlayer(null);
                        }
                        player.stop();
                        player.clearMediaItems();
                        playingVideo.set(id, false);
                    } catch (Exception e) {
                        ErrorLogger.logMessage("Error stopping player after codec error: " + e.getMessage(), e);
                    }
                    
                    // Reattach player
                    if (playerView != null) {
                        playerView.setPlayer(player);
                    }
                    
                    // Small delay before moving to next video
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        velsarexRenderer.playNext(id, false);
                    }, MEDIACODEC_CLEANUP_DELAY_MS);
                } else {
                    // Source errors only show a message
                    if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        Toast.makeText(velsarexRenderer, "Player render failed, Source error", Toast.LENGTH_LONG).show();
                    } else {
                        // For other errors, restart player
                        Toast.makeText(velsarexRenderer, "Player render failed, Restarting the player again.", Toast.LENGTH_LONG).show();
                        velsarexRenderer.reset("reload");
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                // Handle automatic transitions to the next media item
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    if (isGaplessState(mulVidUrl)) {
                        // Gapless looping transition - next video is starting automatically
                        // Update reporting for the new video and apply animation if needed
                        try {
                            // mediaItemIndex counts the items playMultipleVideos kept. It equals
                            // the mulVidUrl position only when no entry was skipped.
                            int mediaItemIndex = newPosition.mediaItemIndex;
                            if (mediaItemIndex >= 0 && mediaItemIndex < mulVidUrl.size()) {
                                JSONArray content = dynamicContent.get(id);
                                
                                // Calculate the actual content array index using modulo
                                // This handles wrapping (e.g., if mulVidUrl has 4 items from 2 content items,
                                // index 2 should map to content item index 0)
                                int contentArrayIndex = mediaItemIndex % content.length();
                                
                                // Get duration for the new video from the content array
                                int newDuration = content.getJSONObject(contentArrayIndex).getInt("duration");
                                
                                // Update reporting using the correct index
                                // Only call if indices are valid
                                if (mediaItemIndex < mulConId.size() && mediaItemIndex < mulAssetName.size()) {
                                    addReport(subType, mulVidUrl.get(mediaItemIndex), newDuration, content, 
                                             contentArrayIndex, mulConId.get(mediaItemIndex), 
                                             mulAssetName.get(mediaItemIndex), compositionId, compName);
                                }
                                
                                // Apply animation for gapless transitions if enabled
                                if (isAnim && animation != null && !animation.isEmpty()) {
                                    AnimationManager.applyAnimation(
                                        playerView, animation, animationHeight, animationWidth,
                                        playerView.getX(), playerView.getY(),
                                        () -> {
                                            playerView.setVisibility(View.VISIBLE);
                                        }
                                    );
                                }
                            }
                        } catch (JSONException e) {
                            ErrorLogger.logMessage("Error handling position discontinuity: " + e.getMessage(), e);
                        }
                    } else {
                        // Transition to the video queued by setVideoNext: update index and playing state
                        String nextFileName = nextFileNameMap.remove(id);
                        if (nextFileName != null) {
                            int position = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? currentIndexMap.getOrDefault(id, 0) : currentIndexMap.get(id);
                            // Advances with wrap-around: with 3 entries, position 2 becomes 0.
                            // Both the internal map and the caller's dynamicIndex receive the new
                            // value.
                            int newPos = (position + 1) % dynamicContent.get(id).length();
                            currentIndexMap.put(id, newPos);
                            dynamicIndex.set(id, newPos);
                            fileNameIsPlaying.set(id, nextFileName);
                            playingVideo.set(id, true);
                            
                            // Apply animation if enabled
                            if (isAnim && animation != null && !animation.isEmpty()) {
                                AnimationManager.applyAnimation(
                                    playerView, animation, animationHeight, animationWidth,
                                    playerView.getX(), playerView.getY(),
                                    () -> {
                                        playerView.setVisibility(View.VISIBLE);
                                    }
                                );
                            }

                            // Calls this listener's onIsPlayingChanged directly because the
                            // previous check removed itself after queuing. This cancels any
                            // pending check and starts a fresh one for the new item.
                            onIsPlayingChanged(true);
                        }
                    }
                }
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }
        });
    }



/**
 * Takes the entry after index, wrapping to 0 past the end, and maps the last path segment of its
 * url to a local file. Example: index 2 in a 3-entry list selects entry 0, and a url ending in
 * /media/clip.mp4 becomes Velsarex/clip.mp4 under the app's files directory on API 30 and above.
 */
private MediaItem setVideoNext(int id, int index, ArrayList<JSONArray> dynamicContent, ExoPlayer player, String subType, String compositionId, String compName) {
    MediaItem mediaItem = null;
    try {
        JSONArray jsonArray = dynamicContent.get(id);
        int position = (index + 1) % jsonArray.length();

        JSONObject content = jsonArray.getJSONObject(position);
        String url = content.getString("url");
        String contentId = content.getString("id");
        int duration = content.getInt("duration");
        
        // Extract file name from URL
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // Construct full local file path
        String file;
        // API levels above 29 use the app's private files directory; older ones use
        // Documents/Velsarex on external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            file = context.getFilesDir().getPath() + File.separator + FOLDER_VELSAREX + File.separator + fileName;
        } else {
            file = Environment.getExternalStorageDirectory().getPath() + "/" + FOLDER_DOCUMENTS + "/" + FOLDER_VELSAREX + "/" + fileName;
        }
        
        File videoFile = new File(file);

        // A missing or zero-length file skips queuing and calls playNext at once, while the
        // current video is still in its last seconds.
        if (videoFile.exists() && videoFile.length() > 0) {
            mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile));
            // The asset name comes from asset_name, otherwise from media.name, otherwise it stays
            // empty. A JSON error while reading it is ignored.
            String assName = "";
            try {
                if (content.has("asset_name")) {
                    assName = content.getString("asset_name");
                } else if (content.has("media")) {
                    assName = content.getJSONObject("media").getString("name");
                }
            } catch (JSONException ignored) {
            }
            // Report the next video
            addReport(subType, file, duration, jsonArray, position, contentId, assName, compositionId, compName);
            ErrorLogger.logMessageLocally("Media3Renderer: Gapless transition to next video - Zone: " + id + " | File: " + videoFile.getName());
            
            // Queue the next item on the current playlist
            player.addMediaItem(mediaItem);
            
            // Store next filename for position discontinuity handling
            nextFileNameMap.put(id, file);
        } else {
            ErrorLogger.logMessageLocally("Media3Renderer: Next video file not found: " + file + " - falling back to normal playNext");
            velsarexRenderer.playNext(id, false);
        }
    } catch (Exception e) {
        ErrorLogger.logMessage("Error in setVideoNext: " + e.getMessage(), e);
        velsarexRenderer.playNext(id, false);
        return null;
    }
    return mediaItem;
}


    /**
     * Campaign content sends an asset record built from the entry's media, screen, campaign and
     * custom objects; anything else inserts a simple report. An out-of-range finalPosition makes
     * getJSONObject throw, and the campaign record is then sent with empty fields.
     */
    private void addReport(String subType, String fileName, int duration, JSONArray jsonArray, int finalPosition, String contentId, String assName, String compositionId, String compName){
        if (subType.equals("campaign")) {
            // duration is treated as milliseconds: 15000 becomes 15 seconds, and any value under
            // 1000 becomes 0.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            String mId = "",mName = "",mTags = "",sId = "",name = "",location ="",geo = "",tags = "", entityId = "",entityName = "";
            JSONArray groups = null;
            JSONObject customField = null;
            String campId = "",campName = "";
            JSONObject custom = null;
            // Fields are filled in order, and one missing key ends the whole block. Fields read
            // before the failure keep their values; the rest stay empty strings or null.
            try {
                // Each group is read only when its object exists, but inside a group every listed
                // key is required.
                if (jsonArray.getJSONObject(finalPosition).has("media")) {
                    mId = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("media")
                            .getString("id");
                    mName = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("media")
                            .getString("name");
                    mTags = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("media")
                            .getString("tags");
                }
                if (jsonArray.getJSONObject(finalPosition).has("screen")) {
                    sId = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("id");
                    name = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("name");
                    location = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("location");
                    geo = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("geolocation");
                    entityId = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("entity_id");
                    entityName = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("entity_name");
                    tags = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getString("tags");
                    groups = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getJSONArray("groups");
                    customField = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("screen")
                            .getJSONObject("customFields");

                }
                if (jsonArray.getJSONObject(finalPosition).has("campaign")) {
                    campId = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("campaign")
                            .getString("id");
                    campName = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("campaign")
                            .getString("name");
                }
                if (jsonArray.getJSONObject(finalPosition).has("custom")) {
                    custom = jsonArray.getJSONObject(finalPosition)
                            .getJSONObject("custom");
                }

            } catch (JSONException e) {
                ErrorLogger.logMessage("Error reading report data: " + e.getMessage(), e);
            }
            // For campaign content this runs every time, even after a read error.
            new AddAssetRecord(this.velsarexRenderer, entityId, entityName, sId, name, location, geo, tags, groups, mId, mName, mTags, "video", seconds, compositionId,compName, campId, campName, custom, customField, false, 0, "").execute();
        } else {

            // Non-campaign reports pass the duration through unchanged, without the seconds
            // conversion.
            new InsertReports(this.velsarexRenderer, this.context).insert(contentId, duration, "video", assName, compositionId, compName);
        }
    }

}
