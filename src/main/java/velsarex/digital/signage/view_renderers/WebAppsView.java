/*
 * Shows web content in one zone of a layout, either as inline HTML or as a URL loaded into the
 * zone's WebView, and keeps the per-zone state lists shared with the video and image paths in
 * step. When the zone already shows the same URL, loadWeb only records a report. Otherwise it
 * tears down a YouTube page or a playing video, applies zoom settings from the current item, loads
 * the content and installs a WebViewClient. That client serves /Velsarex/ asset paths from
 * internal storage, shows a no-internet image on main-frame errors and hides the image once the
 * page becomes visible. For URL loads that are not internal campaign apps, page script gets an
 * "Android" bridge for downloads, in-zone campaign playback, the local asset path and the stored
 * profile. The field lastPlayedCampaign is shared between loadWeb and that bridge.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.webkit.WebViewAssetLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.R;
import velsarex.digital.signage.aws.AddAssetRecord;
import velsarex.digital.signage.reports.InsertReports;
import velsarex.digital.signage.utils.ErrorLogger;

public class WebAppsView {
    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;
    /**
     * Holds the content string of the last PLAY request the bridge carried out, so an identical
     * repeat is ignored. Each campaign-type loadWeb clears it, which lets the same content play
     * again.
     */
    String lastPlayedCampaign="";
    boolean isCampaignInternalApp=false;
    /**
     * Rebuilt on every URL load and read by the current WebViewClient.
     */
    WebViewAssetLoader assetLoader=null;
    public WebAppsView(Velsarex velsarex, Context context) {
        this.velsarexRenderer = velsarex;
        this.context = context;
    }

    /**
     * Requires id to index every list and the zone's counter to index its item array. duration is
     * in milliseconds for campaign reports (addReport converts it) and is passed unchanged to
     * InsertReports. For inline HTML (isWebData), url holds the markup itself.
     */
    public void loadWeb(String url, boolean isWebData, PlayerView videoView, ExoPlayer player, ImageView imgView, WebView web, int id,
                        String assetId, int duration, ArrayList<JSONArray> contentLayoutArrayList,
                        ArrayList<Integer> contentCounterArrayList, ArrayList<String> urlString, ArrayList<Boolean> playingVideo,
                        ArrayList<Boolean> isPlayingWeb,ArrayList<Boolean> playingImage, ArrayList<Boolean> checkNoInternetActivity,
                        String contentType,String mediaId, String mediaName,boolean isHide, Velsarex velsarexRenderer,
                        String type,boolean isCampaignInternalApp, String url1, boolean playVideo, int pageHeight, int pageWidth) {

        ErrorLogger.logMessageLocally("Play web called for id " + id);
        this.isCampaignInternalApp=isCampaignInternalApp;
        if (type.equals("campaign")) {
            lastPlayedCampaign="";
        }

        JSONArray zoneItems = contentLayoutArrayList.get(id);
        int contentCounter = contentCounterArrayList.get(id);

        // If the zone already shows this exact URL, the page is not reloaded, so its running state
        // is kept. Only another play is recorded.
        if (isPlayingWeb.get(id)) {
            if (url.equals(urlString.get(id))){
                if (type.equals("campaign"))
                    addReport(type, duration, zoneItems, contentCounter,contentType,mediaId,mediaName);
                else {
                    InsertReports reports = new InsertReports(velsarexRenderer, context);
                    reports.insert(assetId, duration, "url",contentType,mediaId,mediaName);
                }
                return;
            }
            // Before switching away from a YouTube page, its iframe is blanked and removed so the
            // embedded player stops. Script failures are ignored.
            String currentUrl = web.getUrl();
            if (currentUrl != null&& currentUrl.contains("youtube")) {
                web.stopLoading();
                try {
                    web.evaluateJavascript("var iframe = document.querySelector('iframe');" +
                            "if (iframe) { iframe.src = ''; iframe.remove(); }", null);
                }catch (Exception e){}
                web.clearCache(true);
                web.clearHistory();
                web.removeAllViews();
            }
            isPlayingWeb.set(id,false);
        }
        // If the zone's previous entry was an .mp4 and a video is still marked playing, the player
        // is stopped and released and the video view hidden.
        if (urlString.get(id) != null && urlString.get(id).contains(".mp4")) {
            if (playingVideo.get(id)) {
                player.stop();
                player.release();
                playingVideo.set(id, false);
                videoView.setVisibility(View.GONE);
            }
        }
        // With isHide, the view keeps its current visibility here, but onPageCommitVisible still
        // shows it once the page renders while the zone is marked web.
        if (!isHide)
            web.setVisibility(View.VISIBLE);
        // Defaults to true when the key is missing, and a true value suppresses the no-internet
        // image in onReceivedError.
        boolean isCache = true;
        try {
            isCache = zoneItems.getJSONObject(contentCounter).getBoolean("isCache");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both zoom values are applied only when the item has "advancedOptions" and
        // "isAdvancedOptionsEnabled" is true. Otherwise an initial scale of 0 selects the WebView
        // default and a text zoom of 100 means normal size. For example, websiteZoom 150 and
        // textZoom 120 give a 150% initial page scale with text at 120%.
        try {
            if (zoneItems.getJSONObject(contentCounter).has("isAdvancedOptionsEnabled") && zoneItems.getJSONObject(contentCounter).getBoolean("isAdvancedOptionsEnabled")
                    && zoneItems.getJSONObject(contentCounter).has("advancedOptions")) {
                int zoomLevel = zoneItems.getJSONObject(contentCounter).getJSONObject("advancedOptions").getInt("websiteZoom");
                int textZoom = zoneItems.getJSONObject(contentCounter).getJSONObject("advancedOptions").getInt("textZoom");
                web.setInitialScale(zoomLevel);
                web.getSettings().setTextZoom(textZoom);
            } else {
                web.setInitialScale(0);
                web.getSettings().setTextZoom(100);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The web flag is set before loading so the client callbacks below see the zone as web.
        isPlayingWeb.set(id, true);
        if (isWebData) {
            // Inline HTML gets no base URL. This branch records no report and installs no new
            // client or bridge.
            web.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
            urlString.set(id, url);
        } else {
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            web.getSettings().setAllowFileAccess(true);
            // The bridge keeps the URL it was created for. Its calls are honoured only while the
            // shown page is on the same authority.
            final WebAppsView.Interface bridge = new WebAppsView.Interface(context,web,id,url);
            if(!isCampaignInternalApp)
                web.addJavascriptInterface(bridge, "Android");

            web.loadUrl(url);
            urlString.set(id, url);
            if (type.equals("campaign"))
                addReport(type, duration, zoneItems, contentCounter,contentType,mediaId,mediaName);
            else {
                InsertReports reports = new InsertReports(velsarexRenderer, context);
                reports.insert(assetId, duration, "url",contentType,mediaId,mediaName);
            }
                    assetLoader = new WebViewAssetLoader.Builder()
                            .addPathHandler("/Velsarex/",new WebViewAssetLoader.InternalStoragePathHandler(velsarexRenderer, new File(velsarexRenderer.getFilesDir(), "Velsarex")))
                            .build();

            final boolean finalIsCache = isCache;
            web.setWebViewClient(new WebViewClient() {

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Returns null for any URL outside the handled path, so the WebView fetches it
                    // normally.
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                }

                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    // Runs on every navigation, so the bridge's origin check follows the page
                    // actually shown.
                    bridge.pageUrl = pageUrl;
                }

                @Override
                public void onPageFinished(WebView view, String url1) {
                    if (url.contains("youtube")){
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Every error is logged, including failures of subresources, before the checks
                    // below decide whether to react.
                    ErrorLogger.logMessage("Webview error code : " + error.getErrorCode()+" des : "+error.getDescription()+" for source "+request.getUrl(),null);
                    if (isPlayingWeb.size() < id) {
                        return;
                    }
                    try {
                        if (isPlayingWeb != null) {
                            // The zone reacts only while it is still marked web, the item is not
                            // cached and the error is in the main frame. Codes -1
                            // (WebViewClient.ERROR_UNKNOWN) and -9 (ERROR_REDIRECT_LOOP) are
                            // ignored.
                            if (isPlayingWeb.get(id) && !finalIsCache && error.getErrorCode() != -1 && request.isForMainFrame()) {
                                SentryLogcatAdapter.e(TAG, " des : " + error.getDescription().toString());

                                // error case handling
                                if (error.getErrorCode() == -9)
                                    return;
                                // The zone shows a no-internet image on black and the page is
                                // blanked.
                                imgView.setVisibility(View.VISIBLE);
                                imgView.setBackgroundColor(Color.parseColor("#000000"));
                                imgView.setImageResource(R.drawable.nointernet);
                                web.stopLoading();
                                web.loadUrl("about:blank");


                                // Clearing the web flag means the next loadWeb for this zone
                                // reloads even the same URL instead of taking the report-only
                                // shortcut.
                                playingImage.set(id, true);
                                checkNoInternetActivity.set(id, true);
                                isPlayingWeb.set(id, false);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    try {
                        // Acts only if the zone is still web, because a video or error path may
                        // have switched it meanwhile. It shows and focuses the page, clears the
                        // no-internet flag and removes any image still covering the zone.
                        if (isPlayingWeb.get(id)) {
                            web.setVisibility(View.VISIBLE);
                            web.setFocusable(true);
                            web.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
                            checkNoInternetActivity.set(id, false);
                            if(playingImage.get(id)) {
                                imgView.setVisibility(View.GONE);
                                imgView.setImageBitmap(null);
                                imgView.clearAnimation();
                                playingImage.set(id, false);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        }
    }
    /**
     * Builds a synthetic tap at the view's centre, for example x = 0 + 1920/2 = 960 for a
     * 1920-wide view at left 0. The up event lands 10 px right and down of the down event, with
     * the same timestamps. Both are posted to the view's queue so they are dispatched on the UI
     * thread.
     */
    private void emulateClick(WebView webview) {

        long downTime = SystemClock.uptimeMillis();
        int xCord=webview.getLeft()+webview.getWidth()/2;
        int yCord=webview.getTop()+webview.getHeight()/2;

        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_DOWN, xCord,yCord, 0);
        final MotionEvent upEvent = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, xCord + 10, yCord + 10, 0);
        webview.post(new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    webview.dispatchTouchEvent(downEvent);
                    webview.dispatchTouchEvent(upEvent);
                }
            }
        });
    }
    /**
     * Calls the page's pathInfo function with the asset-loader base URL. It runs on the UI thread
     * because bridge methods are invoked on a WebView background thread, and WebView methods must
     * be called from the UI thread.
     */
    private void giveLocalPath(final WebView web) {
        velsarexRenderer.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                web.evaluateJavascript("javascript: pathInfo(\"" + "https://appassets.androidplatform.net/Velsarex/" + "\")", null);
            }
        });
    }
    /**
     * Returns null when no profile has been stored. The result is placed unquoted into the script
     * at the last bridge branch, so it is evaluated as a script expression, and null yields
     * updateFromAndroid(null).
     */
    public String getProfile(){
        SharedPreferences sharedPreferences=velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        return sharedPreferences.getString ("profileForBackend", null);
    }
    /**
     * The object exposed to page script as "Android". It is bound to one zone and the URL that
     * zone loaded.
     */
    public class Interface{
        Context mContext;
        WebView web;
        int zoneId;
        String url;
        // the page now in the view (its client sets it): the bridge acts only for pages of the zone's own url
        volatile String pageUrl;

        Interface(Context c, final WebView web,int id,String url) {
            mContext = c;
            this.web=web;
            this.zoneId=id;
            this.url=url;
            this.pageUrl=url;
        }
        @JavascriptInterface
        public void appAndroid(String action, String content){
            if (!Objects.equals(Uri.parse(pageUrl).getAuthority(), Uri.parse(url).getAuthority()))
                return;
            String deviceId = Settings.Secure.getString(velsarexRenderer.getContentResolver(), Settings.Secure.ANDROID_ID);
            final String profileData=getProfile();
            // Actions are matched ignoring case. Any unrecognised action falls through to sending
            // the profile to the page.
            if (action.equalsIgnoreCase("DOWNLOAD")){
                velsarexRenderer.download(content,web);
            }else if(action.equalsIgnoreCase("PLAY")){
                // An identical content string to the last one played is ignored, until a
                // campaign-type loadWeb clears it.
                if(content.equals(lastPlayedCampaign)) return;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    velsarexRenderer.playAppContent(jsonObject,zoneId,-1,true);
                    // Recorded only after the content parses as JSON and the play call returns, so
                    // a failed request can be retried with the same string.
                    lastPlayedCampaign=content;
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLogger.logException(e);
                }
            }else if(action.equalsIgnoreCase("localFileAccess")){
                giveLocalPath(web);
            }else {

                velsarexRenderer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.evaluateJavascript("javascript: updateFromAndroid(" + profileData + ")",null);
                    }
                });

            }
        }
    }
    /**
     * Acts only for the "campaign" type. The duration is truncated to whole seconds, for example
     * 15999 ms gives 15 s. Fields that are absent or unread stay empty strings, or null for the
     * group and custom-field objects.
     */
    private void addReport(String type,int durationMillis,JSONArray zoneItems,int contentCounter,String contentType,String itemId,String itemName){
        if(type.equals("campaign")){
            long durationSeconds= TimeUnit.MILLISECONDS.toSeconds(durationMillis);
            String mediaId="",mediaName="",campaignId="",campaignName="",mediaTag="",screenId="",screenName="",screenLocation="",screenGeolocation="",screenTags="",entityId="",entityName="";
            JSONArray screenGroup=null;
            JSONObject filledCustomFields=null;
            JSONObject inputCustomFields=null;

            // the first missing field stops reading; everything read so far is kept
            try {
                if(zoneItems.getJSONObject(contentCounter).has("media")){
                    mediaId=zoneItems.getJSONObject(contentCounter).getJSONObject("media").getString("id");
                    mediaName=zoneItems.getJSONObject(contentCounter).getJSONObject("media").getString("name");
                    mediaTag=zoneItems.getJSONObject(contentCounter).getJSONObject("media").getString("tags");
                }

                if(zoneItems.getJSONObject(contentCounter).has("screen")){
                    screenId=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("id");
                    screenName=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("name");
                    screenLocation=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("location");
                    screenGeolocation=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("geolocation");
                    entityId=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("entity_id");
                    entityName=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("entity_name");
                    screenTags=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getString("tags");
                    screenGroup=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getJSONArray("groups");
                    filledCustomFields=zoneItems.getJSONObject(contentCounter).getJSONObject("screen").getJSONObject("customFields");
                }
                if(zoneItems.getJSONObject(contentCounter).has("campaign")){
                    campaignId=zoneItems.getJSONObject(contentCounter).getJSONObject("campaign").getString("id");
                    campaignName=zoneItems.getJSONObject(contentCounter).getJSONObject("campaign").getString("name");
                }
                if(zoneItems.getJSONObject(contentCounter).has("custom")){
                    inputCustomFields=zoneItems.getJSONObject(contentCounter).getJSONObject("custom");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.logException(e);
            }

            // Sends the record with media type "url" and the item id and name passed in from the
            // caller.
            new AddAssetRecord(velsarexRenderer,entityId,entityName,screenId,screenName,screenLocation,screenGeolocation,screenTags,screenGroup,mediaId,mediaName,mediaTag,"url",durationSeconds,itemId,itemName,campaignId,campaignName,inputCustomFields,filledCustomFields,false,0,"").execute();
        }
    }

}
