/*
 * Shows a web item in one zone's WebView and files a play report for it; all zone state sits in
 * parallel lists indexed by the zone id. loadWeb either reports a URL that is already on screen
 * again or starts a new load, marking the zone as playing web with that URL. It also installs a
 * WebViewClient whose callbacks read and change those same lists. A main-frame error on a
 * non-cached item swaps the page for a no-internet image, and a page that later becomes visible
 * while the zone still plays web takes that image away.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

import velsarex.digital.signage.R;
import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.reports.InsertReports;

/** Second-screen form of WebAppsView: plays url, html and youtube items in a zone's WebView. */
public class WebAppsViewVice {
    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;

    public WebAppsViewVice(Velsarex velsarex, Context context) {
        this.velsarexRenderer = velsarex;
        this.context = context;
    }

    /**
     * Same arguments as WebAppsView.loadWeb up to its 21st. The presentation has already stopped the zone's
     * video. The last argument is null from the presentation, so reports go to the renderer given to the
     * constructor, as in ImageViewVice.
     */
    public void loadWeb(String url, boolean isWebData, PlayerView videoView, ExoPlayer player, ImageView imgView, WebView web, int id,
                        String assetId, int duration, ArrayList<JSONArray> contentLayoutArrayList,
                        ArrayList<Integer> contentCounterArrayList, ArrayList<String> urlString, ArrayList<Boolean> playingVideo,
                        ArrayList<Boolean> isPlayingWeb, ArrayList<Boolean> playingImage, ArrayList<Boolean> checkNoInternetActivity,
                        String contentType, String mediaId, String mediaName, boolean isHide, Velsarex unusedRenderer) {
        InsertReports reports = new InsertReports(velsarexRenderer, context);
        // A zone already playing web keeps the same URL without reloading. For example, zone 0
        // showing a.html and given a.html only reports; given b.html, it stops the a.html load and
        // goes on.
        if (isPlayingWeb.get(id)) {
            if (url.equals(urlString.get(id))) {
                // already showing: count the play again
                reports.insert(assetId, duration, "url", contentType, mediaId, mediaName);
                return;
            }
            web.stopLoading();
            isPlayingWeb.set(id, false);
        }
        // A hidden zone is not shown here, but onPageCommitVisible still makes the WebView visible
        // once the page is drawn.
        if (!isHide) {
            web.setVisibility(View.VISIBLE);
        }
        // isCache comes from the zone's current item, which is the entry of its layout array at
        // its counter. An absent key counts as true, which keeps the no-internet image from ever
        // replacing this page.
        final boolean isCache = contentLayoutArrayList.get(id).optJSONObject(contentCounterArrayList.get(id)).optBoolean("isCache", true);

        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                SentryLogcatAdapter.e(TAG, "Webview error code : " + error.getErrorCode() + " des : " + error.getDescription() + " for source " + request.getUrl());
                // -1: unknown error, -9: too many redirects; neither replaces the page, nor does a failed image, script or frame of it
                if (isPlayingWeb.get(id) && !isCache && error.getErrorCode() != -1 && error.getErrorCode() != -9 && request.isForMainFrame()) {
                    // Clearing isPlayingWeb as well means the next loadWeb with this URL loads it
                    // again instead of only reporting it, and any later callback of this page does
                    // nothing.
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setBackgroundColor(Color.parseColor("#000000"));
                    imgView.setImageResource(R.drawable.nointernet);
                    web.stopLoading();
                    web.loadUrl("about:blank");
                    playingImage.set(id, true);
                    checkNoInternetActivity.set(id, true);
                    isPlayingWeb.set(id, false);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String pageUrl) {
                // Acts only while the zone still plays web, so once the error path has cleared the
                // flag, a late commit leaves the no-internet image up.
                if (isPlayingWeb.get(id)) {
                    web.setVisibility(View.VISIBLE);
                    checkNoInternetActivity.set(id, false);
                    if (playingImage.get(id)) {
                        imgView.setVisibility(View.GONE);
                        imgView.setImageBitmap(null);
                        playingImage.set(id, false);
                    }
                }
            }
        });

        // Set before loading so that this load's callbacks see the zone as playing and a repeat
        // call with this URL is caught at the top.
        isPlayingWeb.set(id, true);
        urlString.set(id, url);
        // For web data, url holds the markup itself, which is rendered with no base URL rather
        // than fetched.
        if (isWebData) {
            web.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
            web.loadUrl(url);
        }
        reports.insert(assetId, duration, "url", contentType, mediaId, mediaName);
    }
}
