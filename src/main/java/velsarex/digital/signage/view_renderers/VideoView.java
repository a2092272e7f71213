/*
 * Plays video for one display zone, either from local files or from a network stream. Local files
 * play as one progressive source, or as a concatenated playlist when a URL list is given. Streams
 * are chosen by URL scheme and extension: HTTPS HLS, HTTPS MP4, RTP or UDP. playVideo reads
 * per-item settings from the zone's JSON content array, clears the zone's web view, attaches the
 * given ExoPlayer to the PlayerView and writes zone state into the caller's lists at index id. A
 * player listener then reveals the view, hides the image view, hands control back to the Velsarex
 * renderer on end or error, and files play reports through addReport, which sends campaign plays
 * to a remote record and all other plays to a local report store.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.tonyodev.fetch2.Fetch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
 * Stateless between calls apart from the renderer and context, which addReport uses for both
 * report paths and the data source factories use.
 */
public class VideoView {
    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;

    public VideoView(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }

    /**
     * Builds a progressive source for one URI through a context-bound DefaultDataSourceFactory, so
     * the same path handles local file URIs and http(s) URIs.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, "your_user_agent");
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * URLs are appended in list order, so playlist index i matches index i of
     * multipleVideoUrlList. The discontinuity handler relies on this to look up durations, ids and
     * names. An empty list yields an empty source.
     */
    private ConcatenatingMediaSource buildConcatenatingMediaSource(List<String> videoUrls) {
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (String videoUrl : videoUrls) {
            Uri uri = Uri.parse(videoUrl);
            MediaSource mediaSource = buildMediaSource(uri);
            concatenatingMediaSource.addMediaSource(mediaSource);
        }
        return concatenatingMediaSource;
    }

    /**
     * The id indexes every per-zone list passed in, so each of those lists must already hold at
     * least id + 1 entries, or the get/set calls throw. The caller supplies a fresh listener
     * target each call, because one listener is added per call.
     */
    public void playVideo(
            ArrayList<String> multipleVideoUrlList, String fileUrl, boolean isMultiple, WebView webView, ImageView img,
            PlayerView player, int id, String rId, ExoPlayer exoPlayer, DefaultBandwidthMeter bandwidthMeter, Velsarex velsarex,
            ArrayList<JSONArray> resourceArray, ArrayList<Integer> contentElementNumberArray, ArrayList<String> playingFileUrlArray,
            ArrayList<Boolean> isVideoPlayingArray, ArrayList<Boolean> isPlayingWeb, ArrayList<Boolean> isImagePlayingArray, ArrayList<PlayerView> playerViewArray,
            ArrayList<ExoPlayer> exoPlayerArray, boolean audioOnOff,String asset_name,String compositionId,String compositionName,String isMulti,Fetch fetchCompositions,
            String subLevelType,ArrayList<String> multipleVideoAssetNameList, ArrayList<String> multipleConIdList, boolean ottContent,
            int ottZone, String streamUrl, String streamType,String animationStyle,boolean animationStatus,int animationHeight, int animationWidth) {

        ErrorLogger.logMessageLocally("Play video called for id "+id);
        JSONArray resourceElArray = resourceArray.get(id); // it is the json array of content of a particular zone
        int elementNumber = contentElementNumberArray.get(id); // position of content in the content array
        // Stays "0" if the JSON lookup fails, so the first report then carries a duration of 0.
        String duration = "0";
        boolean maintainAspectRatio = false;
        // Built even when the list is empty, but only the playlist branch below prepares it.
        ConcatenatingMediaSource mediaSource = buildConcatenatingMediaSource(multipleVideoUrlList);

        // Reads stop at the first missing key. If "duration" is absent, aspect ratio and mute keep
        // their defaults. "mute" overrides the audioOnOff argument only when present: mute true
        // gives volume 0.
        try {
            duration = String.valueOf(resourceElArray.getJSONObject(elementNumber).getInt("duration"));
            maintainAspectRatio = resourceElArray.getJSONObject(elementNumber).getBoolean("maintain_aspect_ratio");
            if (resourceElArray.getJSONObject(elementNumber).has("mute"))
                audioOnOff = !resourceElArray.getJSONObject(elementNumber).getBoolean("mute");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File mediaFile = new File(fileUrl);
        // A local file must exist on disk, except for an https_stream, where fileUrl need not be a
        // file. Otherwise playback is skipped and the renderer's fallback runs.
        if (mediaFile.exists() || streamType.equals("https_stream")) {

            // Zone state is recorded before playback starts, so code reading these lists by id
            // sees the zone as a video zone at once.
            playingFileUrlArray.set(id, fileUrl);
            isVideoPlayingArray.set(id, true); // it is for player status.
            isPlayingWeb.set(id, false);

            webView.setVisibility(View.GONE);

            // The web view is unloaded only for the "normal" sub-level type. For YouTube pages,
            // the iframe is blanked and removed and the cache and history are cleared. A failing
            // script call is ignored so the rest of the cleanup still runs.
            if (subLevelType.equals("normal")){
                String currentUrl = webView.getUrl();
                if (currentUrl != null && currentUrl.contains("youtube")) {
                    webView.stopLoading();
                    try { webView.evaluateJavascript("var iframe = document.querySelector('iframe');if (iframe) { iframe.src = ''; iframe.remove(); }", null); } catch (Exception ignored) {}
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.removeAllViews();
                } else {
                    webView.stopLoading();webView.loadUrl("about:blank");
                }
            }
            // maintain aspect ratio
            if (maintainAspectRatio) player.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            else player.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            // The view is bound to the player before any source is prepared, so frames render into
            // this zone's PlayerView.
            player.setPlayer(exoPlayer);

            // Only the single-file branch uses this factory. The bandwidth meter is passed through
            // to it.
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                    velsarex, Util.getUserAgent(context, "exoplayer2example"), bandwidthMeter);

            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            Uri videoUri = Uri.parse(fileUrl);
            if (streamType.equals("https_stream")){
                String protocol = extractProtocol(streamUrl);
                if ("https".equals(protocol)) {
                    String extension = getUrlExtension(streamUrl);
                    // The comparison is case-sensitive: a URL ending in ".MP4" has extension
                    // "MP4", matches neither branch and shows the unsupported toast.
                    if (extension.equals("m3u8")){
                      playHLSLiveStream(streamUrl,exoPlayer);
                    } else if (extension.equals("mp4")) {
                        player.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl));
                        exoPlayer.prepare();
                        exoPlayer.setPlayWhenReady(true);
                        // With the repeat mode set to REPEAT_MODE_ALL, the single MP4 loops rather
                        // than ending.
                        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL); // Set repeat mode to REPEAT_MODE_ALL
                    } else {
                        Toast.makeText(context,"url is not support ......",Toast.LENGTH_LONG).show();
                    }
                } else if ("rtp".equals(protocol)) {
                    playRtpMulticast(streamUrl,exoPlayer,player);
                } else if ("udp".equals(protocol)){
                    playUDPMulticast(streamUrl,exoPlayer,context);
                } else {
                    Toast.makeText(context,"url is not support it's must be https, rtp, udp etc ......",Toast.LENGTH_LONG).show();
                }
            } else {
                // An empty URL list means one local file. No repeat mode is set on this path,
                // unlike the playlist path.
                if (multipleVideoUrlList.isEmpty()) {
                    ProgressiveMediaSource fileMediaSource = buildProgressiveSource(videoUri, dataSourceFactory);
                    exoPlayer.setVolume(audioOnOff ? 1f : 0f);  // Full volume when audioOn is true, mute when false
                    exoPlayer.prepare(fileMediaSource);
                } else {
                    exoPlayer.setVolume(audioOnOff ? 1f : 0f);  // Full volume when audioOn is true, mute when false
                    // The playlist loops as a whole. Each automatic move to the next item fires
                    // onPositionDiscontinuity, which files that item's report.
                    exoPlayer.prepare(mediaSource);
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL); // Set repeat mode to REPEAT_MODE_ALL
                }
            }
            // Copy of elementNumber captured by the listener below.
            int elementIndex = elementNumber;

            // The listener holds references to the caller's lists and views, so its updates land
            // in the renderer's shared zone state.
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // hide and clear the image view.
                    img.setVisibility(View.GONE);
                    // The image view is cleared only once video has a frame, which avoids a blank
                    // gap between the outgoing image and the video.
                    img.setImageBitmap(null);
                    img.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    img.clearAnimation();
                    isImagePlayingArray.set(id, false);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // At STATE_ENDED the player is stopped and released. A released ExoPlayer
                    // cannot be prepared again, and the renderer's playNext or playAppContent
                    // decides what plays next.
                    if (playbackState == Player.STATE_ENDED) {
                        exoPlayer.stop();
                        exoPlayer.release();
                        if (streamType.equals("https_stream")) {
                            // this is live stream.
                        } else {
                            isVideoPlayingArray.set(id, false);
                            player.setVisibility(View.GONE);
                            // In the OTT zone, finishing the last element replays app content from
                            // velsarex.ottObject with the saved contentId. The saved id defaults
                            // to -1 and is cast to int. For example, with an array length of 3,
                            // elementIndex 2 goes to playAppContent and elementIndex 1 goes to
                            // playNext.
                            if (ottContent && id == ottZone) {
                                if (resourceArray.get(id).length() - 1 == elementIndex) {
                                    // Reads the same "mysettings" preferences file that holds the
                                    // saved OTT content id.
                                    SharedPreferences prefs = velsarex.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                                    long savedContentId = prefs.getLong("contentId", -1); // -1 if not found
                                    try {
                                        JSONObject jsonObject = new JSONObject(velsarex.ottObject);
                                        velsarex.playAppContent(jsonObject, id, (int) savedContentId, true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    velsarex.playNext(id, false);
                                }
                            } else {
                                velsarex.playNext(id, false);
                            }
                        }
                    }
                    // STATE_READY can fire again after buffering, so this branch may run more than
                    // once. Animation applies only to single videos, and then the view becomes
                    // visible in the animation's completion callback.
                    if (playbackState == Player.STATE_READY) {
                        if (animationStatus && multipleVideoUrlList.isEmpty()){
                            AnimationManager.applyAnimation(player,animationStyle, animationHeight, animationWidth, player.getX(), player.getY(), new Runnable() {
                                @Override
                                public void run() {
                                    player.setVisibility(View.VISIBLE);
                                }
                            });
                         } else player.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    // Every error is logged with its code name before the branch below decides
                    // between a toast and a reset.
                    ErrorLogger.logMessage("Video render failed with code : "+error.errorCode+" des : "+error.getErrorCodeName(),error);
                    // Network connection failures and bad HTTP statuses only show a toast and
                    // leave the renderer as is. Any other error code reloads the renderer through
                    // reset("reload").
                    if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                            || error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        Toast.makeText(velsarex, "Player render failed, Source error", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(velsarex, "Player render failed, Restarting the player again.", Toast.LENGTH_LONG).show();
                        velsarex.reset("reload");
                    }
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    // For streams, every discontinuity files a report, using the duration the
                    // player reports rather than the JSON value.
                    if (streamType.equals("https_stream")) {
                        int serverParsedDuration = (int) exoPlayer.getDuration();
                        Log.e("Video-Duration", String.valueOf(serverParsedDuration));
                        addReport(subLevelType,fileUrl,serverParsedDuration,resourceElArray,elementIndex,rId, asset_name,compositionId,compositionName);
                    } else {
                        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                        // Only automatic item transitions are reported, which includes the wrap
                        // from the last item back to the first under repeat-all. For example,
                        // moving from item 0 to item 1 reports JSON element 1's duration, URL 1,
                        // con id 1 and asset name 1. The first item is reported by the addReport
                        // call after setup instead.
                        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                            try {
                                // reports will be generate the periods wise
                                int serverParsedDuration = resourceElArray.getJSONObject(newPosition.mediaItemIndex).getInt("duration");
                                addReport(subLevelType, multipleVideoUrlList.get(newPosition.mediaItemIndex), serverParsedDuration, resourceElArray, newPosition.mediaItemIndex, multipleConIdList.get(newPosition.mediaItemIndex), multipleVideoAssetNameList.get(newPosition.mediaItemIndex), compositionId, compositionName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // The player view and player are stored under the zone id so later renderer code can
            // reach this zone's player.
            exoPlayer.setPlayWhenReady(true);
            playerViewArray.set(id, player);
            exoPlayerArray.set(id, exoPlayer);
            // duration holds either the JSON integer's digits or "0", so parseInt receives a
            // numeric string. This records the first item's play.
            addReport(subLevelType,fileUrl,Integer.parseInt(duration),resourceElArray,elementIndex,rId, asset_name,compositionId,compositionName);

        } else {
            // When the file is missing, a toast appears and the renderer's playBackfunction takes
            // over for this zone.
            Toast.makeText(velsarex, "This File not exist to play........", Toast.LENGTH_LONG).show();
            velsarex.playBackfunction(id);
        }
    }

    /**
     * Track selection caps video at SD resolution. The parameters are applied after prepare on the
     * same player.
     */
    private void playHLSLiveStream(String videoStreamUrl, ExoPlayer exoPlayer) {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters()
                .buildUpon()
                .setMaxVideoSizeSd()
                .build();
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoStreamUrl)));
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setTrackSelectionParameters(parameters);
    }

    /**
     * Reads the stream through the project's UDP data source factory, wrapped in a progressive
     * source so the container format is detected from the bytes.
     */
    private void playUDPMulticast(String videoStreamUrl, ExoPlayer exoPlayer, Context c) {
        DataSource.Factory udpDataSourceFactory = new UdpDataSourceFactory();
        // Creating a MediaSource using the UDP data source factory
        MediaSource multicastMediaSource = new ProgressiveMediaSource.Factory(udpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoStreamUrl));
        // Set the media source to the player and prepare it
        Log.e("videoStreamUrl",videoStreamUrl);
        exoPlayer.setMediaSource(multicastMediaSource);
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private void playRtpMulticast(String videoStreamUrl, ExoPlayer exoPlayer, PlayerView playerView) {
        String ipPort = videoStreamUrl.substring(6);
        int colonIndex = ipPort.indexOf(':');
        String port = ipPort.substring(colonIndex + 1);
        String host = ipPort.substring(0, colonIndex);
        // A 1 MiB packet buffer is allocated on every call and handed to the RTP source.
        int MAX_PACKET_SIZE = 1024*1024;
        byte[] packetBuffer = new byte[MAX_PACKET_SIZE];
        RtpDataSource rtpDataSource = new RtpDataSource(host,port,MAX_PACKET_SIZE,packetBuffer);
        // Define a data source factory that creates an instance of RtpDataSource
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return rtpDataSource;  // Return your custom RtpDataSource instance
            }
        };

        // Create a MediaSource using the RtpDataSource factory
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri("rtp://"+host+":"+port));

        // Set up the PlayerView with ExoPlayer
        playerView.setPlayer(exoPlayer);
        // Start playback
        exoPlayer.setPlayWhenReady(true);
        // Prepare the player with the MediaSource
        exoPlayer.prepare(mediaSource);
    }

    public static String extractProtocol(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }
        int endIndex = urlString.indexOf("://");
        if (endIndex == -1) {
            return null;
        }
        return urlString.substring(0, endIndex).toLowerCase();
    }

    public static String getUrlExtension(String urlString) {
        try {
            // Remove query parameters and fragments from the URL
            String cleanUrl = urlString.split("\\?")[0].split("#")[0];
            // Extract the file name from the URL
            String fileName = cleanUrl.substring(cleanUrl.lastIndexOf('/') + 1);
            // Find the last dot in the file name
            int dotIndex = fileName.lastIndexOf('.');
            // Check if dot was found and is not the last character
            if (dotIndex != -1 && dotIndex != fileName.length() - 1) {
                // Return the extension
                return fileName.substring(dotIndex + 1);
            }
        } catch (Exception e) {
            // malformed URLs are treated as having no extension
        }
        // Return empty string if no extension is found or in case of an error
        return "";
    }

    /**
     * Campaign plays go to a remote record with the duration converted from milliseconds to
     * seconds, so 15000 becomes 15. Every other sub-level type inserts a local report with the raw
     * duration plus rId and asset name.
     */
    private void addReport(String subLevelType, String fileUrl, int duration, JSONArray resourceElArray, int elementIndex, String rId, String asset_name, String compositionId, String compositionName) {
        if (subLevelType.equals("campaign")) {
            long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            // Defaults used when a section or key is missing. Empty strings and nulls are still
            // sent to the record.
            String mediaId = "",mediaName = "",mediaTags = "",screenId = "",entityId="",entityName="",screenName="",screenGeolocation="",screenLocation="",campaignId="",campaignName="",screenTags="";
            JSONArray groups = null;
            JSONObject customField = null;
            JSONObject custom = null;
            // Reads stop at the first missing key. For example, a "screen" object without "tags"
            // leaves tags, groups and customFields at their defaults, and the report is still
            // sent.
            try {
                if (resourceElArray.getJSONObject(elementIndex).has("media")) {
                    mediaId = resourceElArray.getJSONObject(elementIndex).getJSONObject("media").getString("id");
                    mediaName = resourceElArray.getJSONObject(elementIndex).getJSONObject("media").getString("name");
                    mediaTags = resourceElArray.getJSONObject(elementIndex).getJSONObject("media").getString("tags");
                }
                if (resourceElArray.getJSONObject(elementIndex).has("screen")) {
                    screenId = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("id");
                    screenName = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("name");
                    screenLocation = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("location");
                    screenGeolocation = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("geolocation");
                    entityId = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("entity_id");
                    entityName = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("entity_name");
                    screenTags = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getString("tags");
                    groups = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getJSONArray("groups");
                    customField = resourceElArray.getJSONObject(elementIndex).getJSONObject("screen").getJSONObject("customFields");
                }
                if (resourceElArray.getJSONObject(elementIndex).has("campaign")) {
                    campaignId = resourceElArray.getJSONObject(elementIndex).getJSONObject("campaign").getString("id");
                    campaignName = resourceElArray.getJSONObject(elementIndex).getJSONObject("campaign").getString("name");
                }
                if (resourceElArray.getJSONObject(elementIndex).has("custom")) {
                    custom = resourceElArray.getJSONObject(elementIndex).getJSONObject("custom");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // inserting to aws
            new AddAssetRecord(velsarexRenderer,entityId,entityName,screenId,screenName,screenLocation,screenGeolocation,screenTags,groups,mediaId,mediaName,mediaTags,"video",durationInSeconds, compositionId,compositionName,campaignId,campaignName, custom, customField,false,0L,"" )
                    .execute();
        } else {
            // inserting into local db
            new InsertReports(velsarexRenderer, context).insert(rId,duration,"video",asset_name,compositionId,compositionName);
        }
    }

    /**
     * Builds a progressive source with the caller's factory, so the single-file path gets the
     * bandwidth-metered factory built in playVideo.
     */
    private ProgressiveMediaSource buildProgressiveSource(Uri uri, DataSource.Factory dataSourceFactory) {
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }
}
