/*
 * Renders a signage playlist on a secondary display as a set of positioned zones, each cycling
 * through its own list of image, video, PDF and web items. Content JSON enters through getSlides,
 * which hands one slide to stopAndPlay; that waits one second on a Handler, tears down the
 * previous zones with clearViews, and then playContent parses the zones so createZone can build
 * each zone's views. Per-zone state lives in parallel lists indexed by zone number, so every list
 * must grow and shrink together. play renders a zone's current item through the image, video and
 * web renderer helpers. playBackfunction then schedules a Timer task that advances the zone's
 * index modulo its item count and calls play again on the UI thread.
 */
package velsarex.digital.signage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.android.gms.vision.CameraSource;
import com.google.android.material.textfield.TextInputEditText;
import com.tonyodev.fetch2.Fetch;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.NativeLibraries.NativeRss;
import velsarex.digital.signage.camera.CameraSourcePreview;
import velsarex.digital.signage.kiosk_mode.KioskSetup;
import velsarex.digital.signage.view_renderers.ImageViewVice;
import velsarex.digital.signage.view_renderers.NativeRssView;
import velsarex.digital.signage.view_renderers.VideoViewVice;
import velsarex.digital.signage.view_renderers.WebAppsViewVice;
import velsarex.digital.signage.zidoo.ZidooHdmiDisPlayOld;

/**
 * The presentation to show on the secondary display.
 */

public class SecondScreenPresentation extends Presentation {
    static final int RC_HANDLE_CAMERA_PERM = 2;
    public static String TAG = "VICE";
    Context context;
    String playContent;
    public ZidooHdmiDisPlayOld mRealtekHdmi = null;
    ViewGroup hdmiGroup = null;
    /**
     * Reference size that zone percentages are scaled against. playContent replaces these defaults
     * with the layout's measured width and its height plus the status bar height.
     */
    public int g_width = 800;
    public int g_height = 1080;
    String folName = "Documents";
    String subFolName = "Velsarex";
    boolean connected = false;
    AlarmManager alarmManager;
    String globalContent = null;
    ImageViewVice imgRen;
    VideoViewVice vidRen;
    ImageView logoImageView;

    WebAppsViewVice appRen;
    NativeRssView rssRen;
    Bitmap baseBitmap;

    /**
     * This is the first of the per-zone parallel lists: entry i in each list belongs to the zone
     * created with index i. createZone appends exactly one entry to each list and clearViews
     * empties them all, so any new per-zone list must be handled in both places.
     */
    ArrayList<JSONArray> dynamicContent = new ArrayList<JSONArray>();
    ArrayList<ImageView> dynamicImage = new  ArrayList<ImageView>();
    ArrayList<ExoPlayer> dynamicVideoPlayer = new ArrayList<>();
    ArrayList<PlayerView> dynamicVideoView = new ArrayList<>();
    ArrayList<WebView> dynamicWeb = new ArrayList<>();
    ArrayList<NativeRss> dynamicText = new ArrayList<>();
    /**
     * These three lists hold null until the image renderer opens a PDF for the zone; play closes
     * whatever they hold before switching items.
     */
    ArrayList<PdfRenderer> pdfRenderers = new ArrayList<>();
    ArrayList<PdfRenderer.Page> currentPages = new ArrayList<>();
    ArrayList<ParcelFileDescriptor> parcelFileDescriptors = new ArrayList<>();
    /**
     * Each zone has one Timer that advances its playlist and a separate one passed to the image
     * renderer for PDF page timing. A cancelled Timer cannot schedule again, which is why
     * createZone makes fresh ones after clearViews.
     */
    ArrayList<Timer> dynamicTimer = new ArrayList<>();
    ArrayList<Timer> dynamicPdfTimer = new ArrayList<>();
    /**
     * Position of the item currently shown in each zone's content array.
     */
    ArrayList<Integer> dynamicIndex = new ArrayList<>();
    ArrayList<String> fileNameIsPlaying = new ArrayList<>();
    /**
     * These flags record which kind of view a zone is showing, so the next item knows what to hide
     * or release.
     */
    ArrayList<Boolean> playingimage = new ArrayList<>();
    ArrayList<Boolean> playingVideo = new ArrayList<>();
    ArrayList<Boolean> webstarted = new ArrayList<>();
    ArrayList<Integer> dynamicWidth = new ArrayList<>();
    ArrayList<Integer> dynamicHeight = new ArrayList<>();
    ArrayList<Boolean> noInternetPage = new ArrayList<>();

    boolean load = true;
    CameraSource mCameraSource = null;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * The first zone to start a video gets sound and is remembered here; every other video zone is
     * muted. clearViews resets both fields for the next content.
     */
    boolean audioIsEnabled = false;
    int audioZoneId = -1;
    boolean playCalled = false;
    JSONObject headerObj;
    JSONArray assetArray = null;
    boolean closedVideoForPortrait = false;
    /**
     * Records whether the layout's own player view has already been given to a zone. The first
     * zone reuses it, and later zones get a newly created PlayerView.
     */
    boolean addedVideoForPortrait = false;
    boolean calledPlay = false;
    RelativeLayout rl;
    float width;
    float height;
    float left;
    float top;
    int rotation;
    CameraSourcePreview mPreview;
    Handler handler = null;
    JSONArray onGoingDowContent;
    JSONArray onGoingDowloadedContent;
    boolean isPaused = false;
    boolean startDow = false;
    public ImageView download;
    public ImageView socket;
    public ImageView health;
    ImageView nointernet;
    public ImageButton startSecond;
    PlayerView simpleExoPlayerView;
    String uri;
    String url;
    long videoPosition;

    int onTapCount = 1;
    boolean ignoreOnclick = false;
    KioskSetup kioskSetup;

    WebView jsSendMessage;

    View mDecorView;
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;
    TextInputEditText passCodeInput;
    LinearLayout passCodeView;
    String eId;
    String filePath;


    boolean is_portrait;

    // playback interval
    int slideIndex = 0;
    /**
     * Cancelled by getSlides before new content is loaded.
     */
    Timer slideTimer;
    JSONObject sliderContent;

    TextToSpeech speech;
    /**
     * Zone that most recently started a video, or -1 after getSlides resets it.
     */
    int vZone = -1;

    public boolean checkMemory = false;

    Velsarex velsarexRenderer;

    String reportUrl;
    int appContentIndex = 0;
    Fetch fetch;
    String comId;
    String comName;
    String dName;
    DataReceiver dataReceiver;

    /**
     * Only stores the inputs. Views exist only after onCreate, which is where playback starts.
     */
    public SecondScreenPresentation(Context context, Display display, String playContent,Velsarex velsarexRenderer,boolean is_portrait) {
        super(context, display);
        this.playContent = playContent;
        this.context =  context;
        this.velsarexRenderer = velsarexRenderer;
        this.is_portrait = is_portrait;
        SentryLogcatAdapter.e(TAG, playContent);

    }

    /**
     * Rebuilds the whole screen from a JSON object with a "zones" array. It reads the size of rl,
     * so it must run after the layout has been measured; stopAndPlay runs it one second after
     * being called.
     */
    public void playContent(String content){
        playCalled = true;
        // Zone percentages are scaled against these values. For example, a layout 1920 wide makes
        // a zone with x = 25 start at pixel 480.
        g_width = rl.getWidth();
        g_height = rl.getHeight() + getStatusBarHeight();
        JSONObject jsonInp = null;
        try {
            jsonInp = new JSONObject(content);

        } catch (JSONException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, e.toString());
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl.removeAllViews();      // Remove all views from the RelativeLayout
                rl.removeAllViewsInLayout();
                rl.addView(simpleExoPlayerView);

            }
        });

        try {
            // Zone i is created with index i. This matches its slot in the per-zone lists because
            // clearViews has just emptied them.
            for(int i = 0; i < jsonInp.getJSONArray("zones").length(); i++) {
                JSONObject zoneDetails = jsonInp.getJSONArray("zones").getJSONObject(i);
                zoneCheck(zoneDetails, i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every key read here is required: a missing or mistyped key throws, the error is logged, and
     * the zone is never created, so nothing is appended for it.
     */
    private void zoneCheck(JSONObject zoneDetails, int index) {
        try {
            createZone(zoneDetails.getDouble("x"),zoneDetails.getDouble("y"),zoneDetails.getDouble("width"),zoneDetails.getDouble("height"),zoneDetails.getJSONArray("content"),index,zoneDetails.getInt("z-index"),zoneDetails.getBoolean("animation"), zoneDetails.getBoolean("sync"), zoneDetails.getLong("duration"));

        } catch (JSONException e) {
            SentryLogcatAdapter.e("crteatezone", e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rl is the container that every zone view is added to and that turnlayout rotates.
        setContentView(R.layout.presentation_layout);
        rl = findViewById(R.id.content_layoutVice);
        SentryLogcatAdapter.e("velsarex###", " - " + is_portrait);
        if(is_portrait){
            // A portrait display rotates the container by 90 degrees and swaps its width and
            // height.
            turnlayout(90);
        }
        if (rl == null) {
            return;
        }
        // The three renderers share the activity so they can update the views that play passes to
        // them.
        imgRen=new ImageViewVice(velsarexRenderer,context);
        vidRen=new VideoViewVice(velsarexRenderer,context);
        appRen=new WebAppsViewVice(velsarexRenderer,context);

        simpleExoPlayerView = new PlayerView( context);
        // The layout's exo_p view is the player view that the first zone takes over in createZone.
        simpleExoPlayerView = findViewById(R.id.exo_p);
        // Starts playback of the content passed to the constructor.
        getSlides(playContent);

        // Registered here and unregistered in onStop, so onCreate and onStop must stay paired.
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter("com.example.senderapp.ACTION_SEND_DATA");
        getContext().registerReceiver(dataReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Timers are cancelled and players released before the receiver is removed, so no
        // scheduled play call runs after the presentation stops.
        clearViews();
        getContext().unregisterReceiver(dataReceiver);
        super.onStop();
    }


    /**
     * Appends one slot to every per-zone list, builds and positions the zone's video, web and
     * image views, and starts the zone's first item. Positions are percentages of the global size:
     * x = 10, width = 50 on a 1920 wide screen gives x1 = 192 and w = 960.
     */
    public void createZone(double x, double y, double width, double height, JSONArray content, int index, int zIndex, boolean animation, boolean sync, long duration){
        SentryLogcatAdapter.e(TAG, "triggered content");

        Timer mTimer = new Timer();
        dynamicTimer.add(mTimer);
        Timer pdfTimer = new Timer();
        dynamicPdfTimer.add(pdfTimer);
        pdfRenderers.add(null);
        currentPages.add(null);
        parcelFileDescriptors.add(null);
        dynamicContent.add(content);
        dynamicIndex.add(0);
        fileNameIsPlaying.add("");
        playingimage.add(false);
        playingVideo.add(false);
        webstarted.add(false);
        noInternetPage.add(false);
        SentryLogcatAdapter.e(TAG, "Global width " + g_width);
        SentryLogcatAdapter.e(TAG, "Global height " + g_height);
        // For example, y = 20 with g_height = 1080 gives y1 = 216, and height = 50 gives h = 540.
        double x1=(x/100.00)*g_width;
        double y1=(y/100.00)*g_height;
        double w=(width/100.00)*g_width;
        double h=(height/100.00)*g_height;
        long ww=Math.round(w);
        long hh=Math.round(h);
        // Math.round on a long widens it to float and returns an int, which is the type that the
        // Integer lists and layout params need.
        dynamicWidth.add(Math.round(ww));
        dynamicHeight.add(Math.round(hh));
        ImageView image;
        // With animation on, the zone's image view is a KenBurnsView from the library.
        if(!animation) {
            image = new ImageView(context);
        } else {
            image = new KenBurnsView(context);
        }
        // Every view of a zone starts hidden; the renderer for the current item shows the view it
        // uses.
        image.setVisibility(View.GONE);

        // Only the first zone takes the layout's existing player view. Each later zone adds its
        // own PlayerView to rl.
        if(addedVideoForPortrait) {
            SentryLogcatAdapter.e("velsarex###", "should be 2");
            simpleExoPlayerView = new PlayerView( context);
            rl.addView(simpleExoPlayerView);
        } else {
            SentryLogcatAdapter.e("velsarex###", "should be 1");
            addedVideoForPortrait = true;
        }

        simpleExoPlayerView.setBackgroundColor(Color.TRANSPARENT);
        simpleExoPlayerView.setVisibility(View.GONE);
        simpleExoPlayerView.setX(Math.round(x1));
        simpleExoPlayerView.setY(Math.round(y1));
        // Layout params exist here because the view is already attached to rl, either from the
        // layout or through the addView just above.
        simpleExoPlayerView.getLayoutParams().width = (Math.round(ww));
        simpleExoPlayerView.getLayoutParams().height = (Math.round(hh));
        simpleExoPlayerView.setMinimumWidth(Math.round(ww));
        // Each zone's layers are ordered as video at z-index*10, web at +1 and image at +2. With
        // z-index 2 the layers sit at 20, 21 and 22, so all layers of a higher zone stack above
        // every layer of a lower zone.
        simpleExoPlayerView.setZ(zIndex*10);
        simpleExoPlayerView.setUseController(false); // Hide the player controls
        simpleExoPlayerView.requestFocus();
        dynamicVideoView.add(simpleExoPlayerView);
        // Stays null until play builds an ExoPlayer for a video item in this zone.
        dynamicVideoPlayer.add(null);

        WebView webView = new WebView(context);
        webView.setVisibility(View.GONE);

        if(content.toString().contains("scroller")) {
            // Every zone gets a null scroller slot, so play's scroller check never finds anything
            // to pause.
            dynamicText.add(null);
        } else {
            dynamicText.add(null);
        }

        // The views are added before their layout params are set, because a view that has not been
        // added to a parent has no params yet and getLayoutParams would return null.
        rl.addView(image);
        rl.addView(webView);
        image.setX(Math.round(x1));
        image.setY(Math.round(y1));
        image.getLayoutParams().width = (Math.round(ww));
        image.getLayoutParams().height = (Math.round(hh));

        image.setMaxWidth(Math.round(ww));
        image.setMaxHeight(Math.round(hh));
        image.setMinimumHeight(Math.round(hh));
        image.setMinimumWidth(Math.round(ww));
        image.setClickable(true);
        image.setZ(zIndex*10+2);

        webView.setX(Math.round(x1));
        webView.setY(Math.round(y1));
        webView.getLayoutParams().width = (Math.round(ww));
        webView.getLayoutParams().height = Math.round(hh);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Lets pages start audio or video without a tap, which is needed because nothing on the
        // display is touched.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setZ(zIndex*10+1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultFontSize(11);

        dynamicImage.add(image);
        dynamicWeb.add(webView);

        SentryLogcatAdapter.e(TAG, "all views added");

        // Shows the zone's first item at once; dynamicIndex was just set to 0.
        play(index);

    }

    /**
     * Starts from the system status_bar_height dimension, and brands matched by name override it.
     * IKALL always gives 60; Amazon and VELSAREX give 0; Amlogic gives the system value plus 12
     * when a navigation bar is configured and 0 otherwise. Any other brand gets the system value
     * only when the navigation bar is configured.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        String brand = Build.BRAND;

        if(brand.equalsIgnoreCase("Amazon")) {
            return 0;
        } else if(brand.equalsIgnoreCase("IKALL")) {
            return 60;
        } else  if(brand.equalsIgnoreCase("VELSAREX")) {
            return 0;
        } else if(brand.equalsIgnoreCase("Amlogic")) {
            if(hasNavBar(getResources())) {
                result = result + 12;
                return result;
            } else {
                return 0;
            }
        }

        if(hasNavBar(getResources())) {
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Reads the framework's config_showNavigationBar flag. A missing resource has id 0, which
     * makes the result false.
     */
    public  boolean hasNavBar(Resources resources)
    {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Runs on the UI thread because it touches views. It releases the previous item's player and
     * PDF objects, builds the local file path of the current item, and dispatches on "type" to a
     * renderer.
     */
    private void play(final int id) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Ignores calls for zones that no longer exist. After clearViews the lists are
                // empty, so a stale call does nothing.
                if(dynamicWeb.size()>=(id+1)) {
                    try {
                        JSONArray content = dynamicContent.get(id);
                        int contentIndex = dynamicIndex.get(id);
                        WebView webPage = dynamicWeb.get(id);
                        ImageView image = dynamicImage.get(id);
                        NativeRss textScroller = dynamicText.get(id);

                        if(textScroller != null) {
                            textScroller.pauseScroll();
                            textScroller.setVisibility(View.GONE);
                        }
                        String type = content.getJSONObject(contentIndex).getString("type");
                        PlayerView videoPlayer = dynamicVideoView.get(id);
                        ExoPlayer mPlayer = dynamicVideoPlayer.get(id);
                        // The previous video's player is released only if it is still playing. Its
                        // view stays visible when the next item is also a video, so that view can
                        // be reused.
                        if((mPlayer != null && playingVideo.get(id))) {
                            mPlayer.stop();
                            mPlayer.release();
                            playingVideo.set(id, false);
                            PlayerView oneTimePlayer = dynamicVideoView.get(id);
                            if (!type.equals("video")){
                                oneTimePlayer.setVisibility(View.GONE);
                            }
                        }
                        // The order of closing is page, then renderer, then descriptor. If an
                        // entry still holds an object that was already closed, close throws
                        // IllegalStateException, which is ignored here.
                        try {
                            PdfRenderer.Page currentPage = currentPages.get(id);
                            if(currentPage != null) {
                                currentPage.close();
                            }
                        } catch (IllegalStateException e) {

                        }

                        try {
                            PdfRenderer pdfRenderer =  pdfRenderers.get(id);
                            if(pdfRenderer != null) {
                                pdfRenderer.close();
                            }
                        } catch (IllegalStateException e) {

                        }

                        try {
                            // ParcelFileDescriptor.close throws IOException, which the outer catch
                            // handles.
                            ParcelFileDescriptor cParcel = parcelFileDescriptors.get(id);
                            if(cParcel !=  null) {
                                cParcel.close();
                            }
                        } catch (IllegalStateException e) {

                        }


                        String location = content.getJSONObject(contentIndex).getString("url");
                        String mediaId = content.getJSONObject(contentIndex).getString("id");
                        int duration = content.getJSONObject(contentIndex).getInt("duration");
                        // Media is played from a local copy named after the last URL segment; for
                        // example "a/b/clip.mp4" gives "clip.mp4".
                        String fileName = location.substring(location.lastIndexOf("/") + 1);
                        String path;
                        // On API levels above Q the copy is read from the app's files directory.
                        // Older levels use Documents/subFolName on external storage.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
                            path = velsarexRenderer.getFilesDir() + File.separator + subFolName + File.separator + fileName;
                        } else {
                            path = Environment.getExternalStorageDirectory ().getPath () +  "/" + folName + "/" + subFolName + "/" + fileName;
                        }
                        String name = content.getJSONObject(contentIndex).getString("name");

                        if(type.equals("image")) {
                            if(dynamicImage != null && dynamicImage.size() < id) {
                                return;
                            }
                            imgRen.playImage(path, videoPlayer, mPlayer,image, webPage,id,mediaId, dynamicContent, dynamicIndex, fileNameIsPlaying,playingVideo,webstarted,playingimage, dynamicWidth, dynamicHeight, false, dynamicPdfTimer, pdfRenderers, currentPages, 0, parcelFileDescriptors,name,type, comId, comName);
                            playBackfunction(id);
                        } else if (type.equals("video")) {

                            if(dynamicVideoView != null && dynamicVideoView.size() < id) {
                                return;
                            }
                            vZone = id;
                            // Each video item gets a fresh ExoPlayer stored in the zone's slot.
                            // The next play call for this zone stops and releases it.
                            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(velsarexRenderer).build();
                            TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters.Builder(context).build();


                            ExoPlayer localPlayer =  new ExoPlayer.Builder(context).build();
                            localPlayer.setTrackSelectionParameters(trackSelectionParameters);
                            dynamicVideoPlayer.set(id, localPlayer);
                            // only the first video zone, or the zone that already owns the audio, plays with sound
                            boolean withAudio = false;
                            if(!audioIsEnabled) {
                                withAudio = true;
                            } else if(audioZoneId == id) {
                                withAudio = true;
                            }

                            // The renderer takes a muted flag, so the audio decision above is
                            // passed negated.
                            vidRen.playVideo(path, false, webPage, image, videoPlayer, id, mediaId, localPlayer, bandwidthMeter, velsarexRenderer,dynamicContent, dynamicIndex,fileNameIsPlaying,playingVideo,webstarted,playingimage,dynamicVideoView, dynamicVideoPlayer, !withAudio,name, comId, comName, location, fetch);

                            // The first zone to play a video claims the audio for all later items
                            // until clearViews resets it.
                            if(!audioIsEnabled) {
                                audioZoneId = id;
                                audioIsEnabled = true;
                            }
                            playBackfunction(id);
                        } else if (type.equals("pdf")) {
                            if(dynamicImage != null && dynamicImage.size() < id) {
                                return;
                            }
                            // The per-page duration is handed to the image renderer, which steps
                            // through the PDF pages with the zone's PDF timer.
                            int pdfDuration = 0;
                            try {
                                pdfDuration = content.getJSONObject(contentIndex).getInt("duration");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            imgRen.playImage(path, videoPlayer, mPlayer,image, webPage,id,mediaId, dynamicContent, dynamicIndex, fileNameIsPlaying,playingVideo,webstarted,playingimage, dynamicWidth, dynamicHeight, true, dynamicPdfTimer, pdfRenderers, currentPages, pdfDuration, parcelFileDescriptors,name,type, comId, comName);
                            playBackfunction(id);
                        } else if (type.equals("stream")) {
                        } else if (type.equals("url") || type.equals("html") || type.equals("youtube")) {
                            if(dynamicWeb != null && dynamicWeb.size() < id) {
                                return;
                            }
                            // The boolean argument is true only for html items; url and youtube
                            // items are loaded the same way with false.
                            if(type.equals("html")) {
                                appRen.loadWeb(location, true, videoPlayer,mPlayer,image,webPage,id,mediaId,duration, dynamicContent, dynamicIndex, fileNameIsPlaying,playingVideo,webstarted,playingimage, noInternetPage,name, comId, comName,true, null);
                            } else {
                                appRen.loadWeb(location, false, videoPlayer,mPlayer,image,webPage,id,mediaId,duration, dynamicContent, dynamicIndex, fileNameIsPlaying,playingVideo,webstarted,playingimage, noInternetPage,name, comId, comName,true, null);
                            }
                            playBackfunction(id);
                        } else if(type.equals("tv")) {
                        } else if(type.equals("scroller")) {
                            //clear all running views
                            if(playingimage.get(id)) {
                                // Hides the image and blanks it to white so that the next view
                                // does not show a stale frame.
                                image.setVisibility(View.GONE);
                                image.setImageBitmap(null);
                                image.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                playingimage.set(id, false);
                            }
                            if(playingVideo.get(id)) {
                                playingVideo.set(id, false);
                                videoPlayer.setVisibility(View.GONE);
                            }
                            if(webstarted.get(id)) {
                                webPage.setVisibility(View.GONE);
                                webPage.stopLoading();
                                webstarted.set(id, false);
                            }
                            content.getJSONObject(contentIndex).getDouble("x");
                            content.getJSONObject(contentIndex).getDouble("y");
                            content.getJSONObject(contentIndex).getInt("speed");
                            content.getJSONObject(contentIndex).getString("textColor");
                            content.getJSONObject(contentIndex).getString("backgroundColor");
                            content.getJSONObject(contentIndex).getInt("textSize");
                            content.getJSONObject(contentIndex).getDouble("startPosition");
                            content.getJSONObject(contentIndex).getString("text");
                            content.getJSONObject(contentIndex).getString("textStyle");
                            content.getJSONObject(contentIndex).getDouble("zoneHeight");
                            content.getJSONObject(contentIndex).getDouble("zoneWidth");

                            if(content.getJSONObject(contentIndex).has("leftToRight")) {
                                content.getJSONObject(contentIndex).getBoolean("leftToRight");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        SentryLogcatAdapter.e(TAG, " Ignore exception for now " + e.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Schedules one task that fires after the current item's duration, read as milliseconds by
     * Timer.schedule. If the duration is missing it stays 0, so the task runs at once. The content
     * array and counter are captured now, and the check inside the task compares against the
     * captured array.
     */
    public void playBackfunction(final int idx) {
        JSONArray contentToPlay = dynamicContent.get(idx);
        Timer mTimer = dynamicTimer.get(idx);
        int counter = dynamicIndex.get(idx);
        int duration = 0;
        try {
            duration = contentToPlay.getJSONObject(counter).getInt("duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(mTimer != null){
            int finalDuration = duration;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // the zone lists belong to the UI thread; a zone replaced since no longer plays on
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (dynamicContent.get(idx) == contentToPlay) {
                                    // The index wraps around: with 3 items and counter 2, the next
                                    // index is (2 + 1) % 3 = 0.
                                    dynamicIndex.set(idx,  ((counter+1) % (contentToPlay.length())));
                                    play(idx);
                                }
                            } catch (Exception e) {
                                SentryLogcatAdapter.e(TAG, "Exception " + e.toString());
                            }
                        }
                    });
                }
            }, finalDuration);
        }
    }

    /**
     * Parses the full payload and resets the slide state and the video zone. It then plays the
     * element at index 1 of playContent.slides, passing it on as a string to stopAndPlay.
     */
    public void getSlides(String data) {
        sliderContent = null;
        slideIndex = 0;
        vZone = -1;
        try {
            sliderContent = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, e.toString());
        }
        try {
            if(slideTimer != null) {
                slideTimer.cancel();
            }
            // A payload that is missing these keys or has fewer than two slides throws, and the
            // error is only logged, so the screen keeps its current content.
            stopAndPlay(sliderContent.getJSONObject("playContent").getJSONArray("slides").get(1).toString());

        } catch (JSONException e) {
            e.printStackTrace();

            SentryLogcatAdapter.e("ex01", e.toString());
        }
    }

    /**
     * Content without sync, or with sync false, is ignored when it equals the content already
     * playing; content with sync true always restarts. A missing or unreadable "sync" key is
     * swallowed, and the content then plays.
     */
    public  void stopAndPlay(final String content) {
        JSONObject jsonPlayContent = null;
        try {
            jsonPlayContent = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            if(!jsonPlayContent.getBoolean("sync")) {
                    if(globalContent != null && globalContent.equals(content)) {
                        return;
                    }
            }
        } catch (Exception  e) {

        }
        globalContent = content;
        SentryLogcatAdapter.e(TAG, content);
        playCalled = true;
        if(handler != null) {
            // Removing pending callbacks means that when calls arrive within one second of each
            // other, only the last one clears and rebuilds the screen.
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        int delay = 1000;
        handler.postDelayed(new Runnable(){
            public void run(){
                clearViews();
                SentryLogcatAdapter.e(TAG, "init content");
                playContent(content);
            }
        }, delay);
    }
    /**
     * Stops all timers, releases the players and destroys the web views, then empties every
     * per-zone list and resets the audio and portrait flags. The views stay in rl until
     * playContent removes them.
     */
    public void clearViews() {
        for (Timer timer : dynamicTimer) {
            timer.cancel();
        }
        for (Timer timer : dynamicPdfTimer) {
            timer.cancel();
        }
        for (ExoPlayer player : dynamicVideoPlayer) {
            // A slot is null for zones that have not played a video yet.
            if (player != null) {
                player.release();
            }
        }
        for (WebView webView : dynamicWeb) {
            webView.destroy();
        }
        dynamicImage.clear();
        dynamicVideoPlayer.clear();
        dynamicVideoView.clear();
        dynamicWeb.clear();
        dynamicText.clear();
        currentPages.clear();
        pdfRenderers.clear();
        parcelFileDescriptors.clear();
        dynamicContent.clear();
        dynamicTimer.clear();
        dynamicPdfTimer.clear();
        dynamicIndex.clear();
        fileNameIsPlaying.clear();
        playingimage.clear();
        playingVideo.clear();
        webstarted.clear();
        dynamicWidth.clear();
        dynamicHeight.clear();
        noInternetPage.clear();
        audioIsEnabled = false;
        audioZoneId = -1;
        closedVideoForPortrait = false;
        // Resetting this flag makes the next content's first zone reuse the layout's player view
        // again.
        addedVideoForPortrait = false;
    }

    /**
     * Sizes the container from the second display that DisplayManager reports, with the status bar
     * height added to the display height. Only 90, 180 and 270 set a rotation.
     */
    public void turnlayout(int view_degree){
        DisplayManager mDisplayManager;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();
        SentryLogcatAdapter.e(TAG, "display length : " + displays.length);
        int w = displays[1].getWidth();
        int h = displays[1].getHeight() + getStatusBarHeight();
        if(view_degree==90){
            rl.setRotation(90);
        }else if(view_degree==180){
            rl.setRotation(180);
        }else if(view_degree==270){
            rl.setRotation(270);
        }

        ViewGroup.LayoutParams rlLayoutParams = rl.getLayoutParams();


        if(view_degree==180){
            rlLayoutParams.height = h;
            rlLayoutParams.width = w;
            rl.setTranslationX(rl.getWidth() / 2.0F);
            rl.setTranslationY(rl.getHeight() / 2.0F);
        }else{
            // For 90 and 270 the width and height are swapped, and the translation recenters the
            // rotated box. With w = 1920 and h = 1080, the params become 1080 by 1920 and the
            // translation is (420, -420).
            rlLayoutParams.height = w;
            rlLayoutParams.width = h;
            rl.setTranslationX((w-h)/2);
            rl.setTranslationY((h-w)/2);

        }

        // Applies the changed layout params; the rotation and translation take effect without a
        // new layout pass.
        rl.requestLayout();
    }
}
