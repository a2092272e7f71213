/*
 * Plays a DRM-protected DASH stream into one zone's PlayerView. playOTTContent first fetches a
 * playback token over HTTP, and only its callback calls initializePlayer, which builds a Widevine
 * session provider whose key requests post that token and a key id as JSON to a license proxy. A
 * Player.Listener then drives the rest: on READY it hides the fallback image, starts a 20-second
 * loop that saves the position to shared preferences and, if an ad duration is set, arms an ad
 * break that releases the player and hands the zone to playAppContent; on ENDED it cancels both
 * timers and asks for the next item; on error it shows a no-internet image. The runnables read the
 * player, vid, zoneId and playingVideo fields, which initializePlayer sets, so it must run before
 * either timer fires.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.dash.DashChunkSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.tonyodev.fetch2.Fetch;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.GlobalVariables;
import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.R;
import velsarex.digital.signage.aws.AddAssetRecord;
import velsarex.digital.signage.utils.HttpGetRequest;

public class OttView extends GlobalVariables {

    /**
     * Period of positionSaver. Each tick rewrites the saved position, so at most about 20 seconds
     * of progress is lost when playback restarts.
     */
    private static final long SAVE_INTERVAL = 20 * 1000; // 20 seconds in milliseconds
    /**
     * Used for the "mysettings" preferences, for reset and playAppContent, and passed to every
     * AddAssetRecord.
     */
    Velsarex velsarexRenderer;
    Context context;
    /**
     * Set from the index argument, then overwritten in initializePlayer by the zone's
     * dynamicContentCount entry. saveLastPlayedPosition stores it under "contentId".
     */
    int contentIndex;
    /**
     * When false, initializePlayer may seek to the saved position; when true, playback starts from
     * the beginning.
     */
    boolean isNewContent = true;
    /**
     * Runs the positionSaver loop and the 15-second retry; both share this handler's queue.
     */
    public Handler handler;
    Calendar calendar;
    /**
     * Only ever carries adsStarter, so stopAdsTimer can cancel it without touching the position
     * loop.
     */
    public Handler adsHandler;
    /**
     * Set in initializePlayer to the zone's player or a newly built one; adsStarter stops and
     * releases whatever this refers to.
     */
    public ExoPlayer player;
    public PlayerView vid;
    /**
     * Per-zone playing flags indexed by zoneId; adsStarter clears this zone's entry.
     */
    ArrayList<Boolean> playingVideo;
    int zoneId;
    /**
     * Handed unchanged to playAppContent when the ad break fires.
     */
    public JSONObject adsObject = null;
    /**
     * adsInterval is the delay in milliseconds given to postDelayed; adsDuration is only tested
     * against zero to decide whether an ad break is armed.
     */
    int adsInterval = 0, adsDuration = 0;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this object
     * must be built on a thread that has one, such as the UI thread; every timer callback then
     * runs on that thread.
     */
    public OttView(Velsarex rendererInstance, Context contextInstance) {
        velsarexRenderer = rendererInstance;
        context = contextInstance;
        handler = new Handler();
        adsHandler = new Handler();
        calendar = Calendar.getInstance();
    }
    /**
     * Fixed endpoint for the byte-array executePost, which serves license key requests.
     */
    public static final String WIDEVINE_LICENSE_BASE_URI = "https://widevine-proxy.drm.technology/proxy";
    /**
     * Defaults to the Widevine scheme UUID string and goes into the "kid" field of each key
     * request. The KID parameter of playOTTContent shadows it only for the token URL.
     */
    public String KID = C.WIDEVINE_UUID.toString();
    /**
     * Passed to setMode with MODE_PLAYBACK; while it is null, no stored offline license is
     * applied.
     */
    byte[] offlineLicenseKeySetId = null;
    String TAG = "Velsarex";

    /**
     * Stores the index, flag and ad settings in fields first, then sends an asynchronous token
     * request with jwt and KID as query parameters. The player is set up only after the response
     * arrives.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void playOTTContent(String jwt, String KID, String VIDEO_URL, String _uri, boolean mutable, WebView myWebView, ImageView myImage, PlayerView myVideoView, int zoneId, String rId, ExoPlayer myPlayer, DefaultBandwidthMeter bandwidthMeter, Velsarex activity, ArrayList<JSONArray> dynamicCmsResponseArray, ArrayList<Integer> dynamicContentCount, ArrayList<String> playingUris, ArrayList<Boolean> playingVids, ArrayList<Boolean> webStarted, ArrayList<Boolean> playingImage, ArrayList<PlayerView> dynamicVideoView, ArrayList<ExoPlayer> dynamicVideoPlayer, boolean userMute, String pFileId, String compositionId, String compositionName, String pSublotId, Fetch fetch, String type, int index, boolean isNewContentFlag, ArrayList<Boolean> noInternetConnection, JSONObject adsObjectParam, int adsIntervalParam, int adsDurationParam) {
        contentIndex = index;
        isNewContent = isNewContentFlag;
        adsObject = adsObjectParam;
        adsInterval = adsIntervalParam;
        adsDuration = adsDurationParam;
        HttpGetRequest getRequest = new HttpGetRequest() {

            @OptIn(markerClass = UnstableApi.class)
            @Override
            public void onResponseReceived(Object response) {
                try {
                    // A body of 10 characters or fewer, including an empty one, is treated like a
                    // lost connection.
                    if (response != null && response.toString().length() > 10) {
                        // Logs the raw body with its length appended, through the Sentry logcat
                        // adapter.
                        SentryLogcatAdapter.e(TAG, response.toString() + response.toString().length());
                        JSONObject jsonObject = new JSONObject(response.toString());
                        // Expects {"responseData":{"token":...}}. A missing key throws and lands
                        // in the catch below; an empty token leaves the zone unchanged, with no
                        // fallback image.
                        JSONObject responseDataObject = jsonObject.getJSONObject("responseData");
                        String token = responseDataObject.getString("token");
                        if (token != null && !token.isEmpty()) {
                            initializePlayer(token, VIDEO_URL, _uri, false, myWebView, myImage, myVideoView, zoneId, rId, myPlayer, bandwidthMeter, activity, dynamicCmsResponseArray, dynamicContentCount, playingUris, playingVids, webStarted, playingImage, dynamicVideoView, dynamicVideoPlayer, userMute, pFileId, compositionId, compositionName, pSublotId, fetch, type, noInternetConnection);
                        }
                    } else {
                        // Fallback screen: black background, nointernet drawable, and the zone
                        // marked offline. noInternetConnection must already hold an entry at
                        // zoneId, or set throws.
                        myImage.setVisibility(View.VISIBLE);
                        myImage.setBackgroundColor(Color.parseColor("#000000"));
                        myImage.setImageResource(R.drawable.nointernet);
                        noInternetConnection.set(zoneId, true);
                    }
                } catch (JSONException e) {
                    // A body that is not the expected JSON gets the same offline treatment as no
                    // body at all.
                    myImage.setVisibility(View.VISIBLE);
                    myImage.setBackgroundColor(Color.parseColor("#000000"));
                    myImage.setImageResource(R.drawable.nointernet);
                    noInternetConnection.set(zoneId, true);
                }
            }

        };
        getRequest.execute("http://ott-token.example:3000?pid=" + jwt + "&uuid=" + KID);
    }

    /**
     * Reads the zone's current item, builds the DRM and DASH pipeline, updates the per-zone lists
     * and wires the listener. All work happens on the calling thread.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void initializePlayer(String token, String VIDEO_URL, String _uri, boolean mutable, WebView myWebView, ImageView myImage, PlayerView myVideoView, int zoneId, String rId, ExoPlayer myPlayer, DefaultBandwidthMeter bandwidthMeter, Velsarex activity, ArrayList<JSONArray> dynamicCmsResponseArray, ArrayList<Integer> dynamicContentCount, ArrayList<String> playingUris, ArrayList<Boolean> playingVids, ArrayList<Boolean> webStarted, ArrayList<Boolean> playingImage, ArrayList<PlayerView> dynamicVideoView, ArrayList<ExoPlayer> dynamicVideoPlayer, boolean userMute, String pFileId, String compositionId, String compositionName, String pSublotId, Fetch fetch, String type, ArrayList<Boolean> noInternetConnection) {
        player = myPlayer;
        vid = myVideoView;
        this.zoneId = zoneId;
        playingVideo = playingVids;
        // Both lists are indexed by zoneId, and the index of the item to play comes from
        // dynamicContentCount, not from the index argument.
        JSONArray jsonArray = dynamicCmsResponseArray.get(zoneId);
        contentIndex = dynamicContentCount.get(zoneId);
        String video_id = null;
        int item_duration = 0;
        // Keys are read in order, and the first missing one stops the rest. For example, a missing
        // "duration" leaves item_duration at 0 and skips the mute override.
        try {
            video_id = jsonArray.getJSONObject(contentIndex).getString("entity_id");
            item_duration = jsonArray.getJSONObject(contentIndex).getInt("duration");
            jsonArray.getJSONObject(contentIndex).getBoolean("maintain_aspect_ratio");
            if (jsonArray.getJSONObject(contentIndex).has("mute")) {
                // A per-item "mute" value overrides the userMute argument and decides the volume
                // set below.
                userMute = jsonArray.getJSONObject(contentIndex).getBoolean("mute");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Provisioning appends the request data as a signedRequest query parameter to the device's
        // default URL and posts with no body. Key requests send kid and token through the JSON
        // executePost. IOExceptions are wrapped so the DRM session reports them as errors.
        MediaDrmCallback mediaDrmCallback = new MediaDrmCallback() {
            @Override
            public Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
                String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
                try {
                    return executePost(url, null, null);
                } catch (IOException e) {
                    throw new MediaDrmCallbackException(null, null, null, 0, e);
                }
            }

            @Override
            public Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
                Map<String, String> tempHeaders = new HashMap<String, String>();
                tempHeaders.put("kid", KID);
                tempHeaders.put("token", token);
                try {
                    return executePost(request.getData(), tempHeaders);
                } catch (IOException e) {
                    throw new MediaDrmCallbackException(null, null, null, 0, e);
                }
            }
        };

        // Builds a new multi-session Widevine manager on the framework MediaDrm for each media
        // item. This provider is the one attached to the DASH source.
        DrmSessionManagerProvider drmSessionManagerProvider =
                mediaItem -> new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setMultiSession(true)
                        .build(mediaDrmCallback);
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        DefaultDrmSessionManager dataDrmSessionManager = builder.build(new MediaDrmCallback() {
            @Override
            public Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
                try {
                    String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
                    return executePost(url, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
                Map<String, String> tempHeaders = new HashMap<String, String>();
                tempHeaders.put("kid", KID);
                tempHeaders.put("token", token);
                try {
                    return executePost(request.getData(), tempHeaders);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        dataDrmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineLicenseKeySetId);
        // Reuses the player passed in for the zone and builds one only when none exists.
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            player = new SimpleExoPlayer.Builder(context, renderersFactory).build();
        }

        // Marks this zone as playing video from _uri with web content stopped. Every list must
        // already have an entry at zoneId.
        playingUris.set(zoneId, _uri);
        playingVids.set(zoneId, true);
        webStarted.set(zoneId, false);
        myWebView.setVisibility(View.GONE);
        // Only "normal" zones unload the page; for other types the web view is only hidden and
        // keeps its page.
        if (type.equals("normal")) {
            myWebView.stopLoading();
            myWebView.loadUrl("about:blank");
        }

        // The controller and subtitle button appear only when the activity allows user control.
        if (activity.isUserControllEnable) {
            myVideoView.setUseController(true);
            myVideoView.showController();
            myVideoView.setShowSubtitleButton(true);
        }
        // FIT scales the whole frame inside the view, letterboxing it when the aspect ratios
        // differ.
        myVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        myVideoView.setPlayer(player);
        myVideoView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

        Uri progUri = Uri.parse(_uri);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, Util.getUserAgent(context, "exoplayer2example"), bandwidthMeter);
        ProgressiveMediaSource mediaSource = this.buildProgressiveSource(progUri, dataSourceFactory);
        // Muted means volume 0, otherwise full volume 1.
        player.setVolume(userMute ? 0f : 1f);
        player.prepare(mediaSource);
        // The DASH stream at VIDEO_URL is played with DRM from the provider above.
        player.setMediaSource(buildDashMediaSource(drmSessionManagerProvider, VIDEO_URL));
        SharedPreferences sharedPreferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // "date" holds Calendar.DAY_OF_WEEK (1 to 7) as written by saveLastPlayedPosition, and -1
        // if nothing was ever saved. Only the weekday is compared, so a position saved on a Monday
        // also matches on any later Monday.
        int pDayOfWeek = sharedPreferences.getInt("date", -1);
        long lastPlayedPosition = sharedPreferences.getLong("last_played_position", 0);
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Resume from the saved position only for the same content on the same day
        if (!isNewContent && dayOfWeek == pDayOfWeek) {
            player.seekTo(lastPlayedPosition);
        }
        // Effectively final copies so the anonymous listener can capture them.
        int finalItem_duration = item_duration;
        JSONArray finalJsonArray = jsonArray;
        String finalVideo_id = video_id;
        ExoPlayer finalPlayer = player;
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Both timers are cancelled before playNext, so no save or ad break fires for the
                // finished item.
                if (playbackState == Player.STATE_ENDED) {
                    stopSavingPosition();
                    stopAdsTimer();
                    activity.playNext(zoneId, true);
                }
                if (playbackState == Player.STATE_READY) {
                    // Player is ready
                    startSavingPosition();
                    myImage.setVisibility(View.GONE);
                    myImage.setImageBitmap(null);
                    // Restores the white background that the fallback path set to black.
                    myImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    myImage.clearAnimation();
                    playingImage.set(zoneId, false);
                    myVideoView.setVisibility(View.VISIBLE);
                    // schedule the ad break after the configured interval
                    if (adsDuration != 0) {
                        startAdsTimer(adsInterval);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Shows the offline image. Connection failures, and any error while the activity's
                // error tag is already set, only mark the zone offline; other errors schedule a
                // single retry and set the tag so later errors do not add more retries.
                Player.Listener.super.onPlayerError(error);
                stopSavingPosition();
                SentryLogcatAdapter.e(TAG, "Listener-onPlayerError...");
                myImage.setVisibility(View.VISIBLE);
                myImage.setBackgroundColor(Color.parseColor("#000000"));
                myImage.setImageResource(R.drawable.nointernet);
                if (error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED && error.getErrorCodeName() != "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" && !activity.isErrorTagEnable) {
                    onDelay();
                    activity.setErrorTag(true);
                } else {
                    noInternetConnection.set(zoneId, true);
                }
            }

            // After 15000 ms, replays the zone through activity.play, then clears every pending
            // callback on handler, positionSaver included.
            public void onDelay() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.play(zoneId);
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 15000);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                // An automatic move to the next playlist item files a report with the same
                // captured item data; seeks and other discontinuities are ignored.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    addReport(type, _uri, finalItem_duration, finalJsonArray, contentIndex, rId, pFileId, compositionId, compositionName, finalPlayer, finalVideo_id);
                }
            }
        };
        // The player is published into the zone lists, and a report is filed at once. Its position
        // is whatever the player reports now, which is the seek target when resuming.
        player.addListener(listener);
        player.setPlayWhenReady(true);
        dynamicVideoView.set(zoneId, myVideoView);
        dynamicVideoPlayer.set(zoneId, player);
        addReport(type, _uri, item_duration, jsonArray, contentIndex, rId, pFileId, compositionId, compositionName, player, video_id);
    }


    /**
     * The user agent comes from the application info name. Chunks load through an HTTP data source
     * and the manifest through a DefaultDataSourceFactory.
     */
    @OptIn(markerClass = UnstableApi.class)
    private DashMediaSource buildDashMediaSource(DrmSessionManagerProvider provider, String VIDEO_URL) {
        String userAgent = Util.getUserAgent(context, context.getApplicationInfo().name);
        DashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
        DataSource.Factory factory = new DefaultDataSourceFactory(context, userAgent);
        return new DashMediaSource.Factory(dashChunkSourceFactory, factory)
                .setDrmSessionManagerProvider(provider)
                .createMediaSource(MediaItem.fromUri(Uri.parse(VIDEO_URL)));
    }

    /**
     * Posts the JSON body {"token","drm_info","kid"} to the license endpoint. drm_info lists each
     * request byte as an unsigned number, so bytes 0x08 and 0xFF become [8, 255]. Both data and
     * headers must be non-null, and the response is returned raw.
     */
    private MediaDrmCallback.Response executePost(byte[] data, Map<String, String> headers) throws IOException {
        Log.v("RNdrm executePost", "called");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(WIDEVINE_LICENSE_BASE_URI);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(data != null);
            connection.setDoInput(true);

            connection.setRequestProperty("Content-Type", "application/json");
            // A stalled license server fails after 30 seconds for connecting and 30 more for
            // reading, instead of blocking the DRM thread indefinitely.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray drmInfoArray = new JSONArray();
                for (byte b : data) {
                    int unsignedByte = b & 0xFF; // Convert byte to an unsigned integer
                    drmInfoArray.put(unsignedByte);
                }

                jsonObject.put("token", headers.get("token"));
                jsonObject.put("drm_info", drmInfoArray);
                jsonObject.put("kid", headers.get("kid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            byte[] jsonData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);


            if (jsonData != null) {
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(jsonData);
                } finally {
                    out.close();
                }
            }
            // Any status of 400 or more becomes an IOException, which the DRM callback wraps and
            // reports.
            if (connection.getResponseCode() >= 400) {
                throw new IOException();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] dataBuffer = new byte[1024];
                // Reads the body in 1 KB chunks until end of stream into one byte array.
                while ((nRead = in.read(dataBuffer)) != -1) {
                    buffer.write(dataBuffer, 0, nRead);
                }
                byte[] response = buffer.toByteArray();
                return new MediaDrmCallback.Response(response);
            } finally {
                in.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts data as-is, with no body when data is null, as in provisioning. It checks no status
     * itself; HttpURLConnection.getInputStream throws an IOException for error responses.
     */
    @OptIn(markerClass = UnstableApi.class)
    protected MediaDrmCallback.Response executePost(
            String url, byte[] data, Map<String, String> requestProperties) throws IOException {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);

            // Request headers are copied only when given; provisioning passes null.
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }

            // Write the request body, if there is one.
            if (data != null) {
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            // Util.toByteArray reads the full response, and closeQuietly closes the stream without
            // letting a close failure replace the result.
            InputStream in = urlConnection.getInputStream();
            try {
                return new MediaDrmCallback.Response(Util.toByteArray(in));
            } finally {
                Util.closeQuietly(in);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Collects media, screen, campaign and custom metadata from the item at index and files one
     * AddAssetRecord with the player's current position.
     */
    private void addReport(String type, String metaUrl, int duration, JSONArray jsonArray, int index, String rId, String pFileId, String compositionId, String compositionName, ExoPlayer player, String video_id) {

        // toSeconds truncates, so 15999 becomes 15.
        long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration); // Assuming duration is in milliseconds
        JSONObject adjustCustom = null, custom = null;
        JSONArray group = null;
        String campaignId = "", campaignName = "";
        String adjustMediaTag = "";
        String adjustMediaName = "";
        String adjustMediaId = "";
        String adjustScreenTag = "";
        String adjustScreenGeo = "";
        String adjustScreenLocation = "";

        String adjustScreenName = "";
        String adjustScreenId = "";

        String mediaType = "video";
        String screencustomName = "";

        String localScreenid = "";
        // Initialize variables based on available data
        try {
            if (jsonArray.getJSONObject(index).has("media")) {
                adjustMediaId = jsonArray.getJSONObject(index).getJSONObject("media").getString("id");
                adjustMediaName = jsonArray.getJSONObject(index).getJSONObject("media").getString("name");
                adjustMediaTag = jsonArray.getJSONObject(index).getJSONObject("media").getString("tags");

            }
            if (jsonArray.getJSONObject(index).has("screen")) {
                localScreenid = jsonArray.getJSONObject(index).getJSONObject("screen").getString("id");
                screencustomName = jsonArray.getJSONObject(index).getJSONObject("screen").getString("name");
                adjustScreenLocation = jsonArray.getJSONObject(index).getJSONObject("screen").getString("location");
                adjustScreenGeo = jsonArray.getJSONObject(index).getJSONObject("screen").getString("geolocation");
                adjustScreenId = jsonArray.getJSONObject(index).getJSONObject("screen").getString("entity_id");
                adjustScreenName = jsonArray.getJSONObject(index).getJSONObject("screen").getString("entity_name");
                adjustScreenTag = jsonArray.getJSONObject(index).getJSONObject("screen").getString("tags");
                group = jsonArray.getJSONObject(index).getJSONObject("screen").getJSONArray("groups");
                adjustCustom = jsonArray.getJSONObject(index).getJSONObject("screen").getJSONObject("customFields");
            }
            if (jsonArray.getJSONObject(index).has("campaign")) {
                campaignId = jsonArray.getJSONObject(index).getJSONObject("campaign").getString("id");
                campaignName = jsonArray.getJSONObject(index).getJSONObject("campaign").getString("name");
            }
            if (jsonArray.getJSONObject(index).has("custom")) {
                custom = jsonArray.getJSONObject(index).getJSONObject("custom");
            }
        } catch (JSONException e) {
            // Handle JSON parsing exceptions
            e.printStackTrace();
        }

        // mediaType is always "video" here, and the position is read from the player at the moment
        // of the call.
        AddAssetRecord addAssetRecord = new AddAssetRecord(velsarexRenderer, adjustScreenId, adjustScreenName, localScreenid, screencustomName, adjustScreenLocation, adjustScreenGeo, adjustScreenTag, group, adjustMediaId, adjustMediaName, adjustMediaTag, mediaType, durationInSeconds, compositionId, compositionName, campaignId, campaignName, custom, adjustCustom, true, player.getCurrentPosition(), video_id);
        addAssetRecord.execute();


    }

    /**
     * Wraps uri in a single-item progressive source over the given data source factory.
     */
    private ProgressiveMediaSource buildProgressiveSource(Uri uri, DataSource.Factory dataSourceFactory) {
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
    }

    private void startSavingPosition() {
        // Removes any pending tick first, so repeated READY events never stack parallel save
        // loops.
        handler.removeCallbacks(positionSaver);
        handler.postDelayed(positionSaver, SAVE_INTERVAL);
    }

    /**
     * Public so callers can stop the save loop; the null check keeps it harmless if handler is
     * unset.
     */
    public void stopSavingPosition() {
        if (handler != null) {
            handler.removeCallbacks(positionSaver);
        }
    }

    /**
     * Saves and reschedules itself every SAVE_INTERVAL until removeCallbacks stops it.
     */
    private Runnable positionSaver = new Runnable() {
        @Override
        public void run() {
            saveLastPlayedPosition();
            handler.postDelayed(this, SAVE_INTERVAL);
        }
    };

    private Runnable adsStarter = new Runnable() {
        @Override
        public void run() {
            // Stops the save loop before release, so no tick reads the released player. Then it
            // clears the zone's playing flag, hides the controls and view, and passes the zone
            // with adsObject to playAppContent.
            stopSavingPosition();
            player.stop();
            player.release();
            playingVideo.set(zoneId, false);
            vid.setUseController(false);
            vid.hideController();
            vid.setShowSubtitleButton(false);
            vid.setVisibility(View.GONE);
            velsarexRenderer.playAppContent(adsObject, zoneId, -1, true);
        }
    };

    /**
     * Cancels any pending break first, so only the latest READY decides when the break fires.
     */
    private void startAdsTimer(int adsInterval) {
        adsHandler.removeCallbacks(adsStarter);
        adsHandler.postDelayed(adsStarter, adsInterval);
    }

    public void stopAdsTimer() {
        if (adsHandler != null) {
            adsHandler.removeCallbacks(adsStarter);
        }

    }

    /**
     * Writes the position, the content index and the weekday in one synchronous commit, then
     * checks the reload window. Because it runs every 20 seconds, about three ticks land in a
     * matching minute, and each calls reset.
     */
    private void saveLastPlayedPosition() {
        if (player != null) {
            long currentPosition = player.getCurrentPosition();
            SharedPreferences sharedPreferences = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("last_played_position", currentPosition);
            editor.putLong("contentId", contentIndex);
            editor.putInt("date", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            editor.commit();
            if (isSpecificTime()) {
                velsarexRenderer.reset("reload");
            }
        }
    }

    /**
     * Calendar.HOUR runs 0 to 11, so AM_PM separates 12:10 AM (hour 0, AM) from 12:10 PM (hour 0,
     * PM). The whole minute matches, from hh:10:00 to hh:10:59.
     */
    public boolean isSpecificTime() {
        Calendar calendar = Calendar.getInstance();
        // Get the current hour and minute
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int amPm = calendar.get(Calendar.AM_PM); // 0 for AM, 1 for PM
        // Check if the current time is 12:10 AM or 6:10 AM (Calendar.HOUR reports 12 as 0)
        return (hour == 0 && minute == 10 && amPm == Calendar.AM) || (hour == 6 && minute == 10 && amPm == Calendar.AM);
    }

}
