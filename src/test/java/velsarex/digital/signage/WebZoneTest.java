/*
 * Robolectric tests for web zones. Each starts a player whose zone 0 is a WebView and drives it
 * through the Robolectric WebView shadow. One route is the zone's own turns: url and html items
 * load in order. The other route is the object the player registers as the page's "Android"
 * JavaScript interface, which the page calls with a command and a text argument: PLAY replaces the
 * zone's content with the items in its JSON, while localFileAccess and profile answer by
 * evaluating JavaScript in the page. The helpers at the end fake a WebResourceRequest and a failed
 * host lookup for the WebViewClient's error callback.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.playCount;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.wav;
import static velsarex.digital.signage.JobTestKit.zone;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import velsarex.digital.signage.view_renderers.WebAppsView;

@RunWith(RobolectricTestRunner.class)
public class WebZoneTest {
    /**
     * URL of the url items; pages below it, such as PAGE + "/next", may send PLAY, and a page on
     * another host may not.
     */
    static final String PAGE = "https://signage.example/board";

    @Test
    public void urlAndHtmlItemsLoadIntoTheZoneWebViewInTurn() throws Exception {
        Velsarex player = start(slide(zone(item("url", PAGE, ""), item("html", "<p>menu #1 at 50%</p>", ""))));
        WebView web = player.dynamicWeb.get(0);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(player.webstarted.get(0));
        // The play is counted under "board", the last segment of PAGE's path.
        await("the page's play counted", () -> playCount("board") == 1);

        // Moves zone 0 from the url item to the html item.
        player.playNext(0, false);
        // loaded as it is: loadData would take '#' and '%' as URL encoding
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("<p>menu #1 at 50%</p>", html.data);
        assertEquals("text/html", html.mimeType);
        // Clears the URL the shadow remembers, so the next check proves a new load of PAGE and not
        // the one left from the first turn.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        player.playNext(0, false);
        assertEquals("the page is loaded again after the html", PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pagePlayRequestTakesOverItsZoneOnce() throws Exception {
        File b = png("b.png", 8, 8);
        Velsarex player = start(slide(zone(item("url", PAGE, ""))));
        WebAppsView.Interface android = page(player);
        String content = "{\"content\":[" + item("image", "http://cms/b.png", "") + "]}";
        WebView web = player.dynamicWeb.get(0);
        // The page the client last saw start decides whether a PLAY request from it is accepted.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        android.appAndroid("PLAY", content);
        // Runs the work queued on the main looper, so the check sees the result of the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a page of another site plays nothing", "url", player.dynamicContent.get(0).getJSONObject(0).getString("type"));

        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE + "/next", null);
        android.appAndroid("PLAY", content);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray played = player.dynamicContent.get(0);
        assertEquals("image", played.getJSONObject(0).getString("type"));
        // The image item is played from its local file, and the web view is hidden for it.
        assertEquals(b.getPath(), player.fileNameIsPlaying.get(0));
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
        assertEquals(View.GONE, player.dynamicWeb.get(0).getVisibility());

        // The first request repeats the content already playing; the second is not JSON; neither
        // one replaces the array.
        android.appAndroid("PLAY", content);
        android.appAndroid("PLAY", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("the same request again, or a broken one, changes nothing", played, player.dynamicContent.get(0));
    }

    @Test
    public void pagePlayContentWrapsAfterItsLastVideoOrImageWithOrWithoutAnOttZone() throws Exception {
        png("b.png", 8, 8);
        wav("v.wav", 300);
        String image = item("image", "http://cms/b.png", "");
        Velsarex player = start(slide(zone(item("url", PAGE, "")), zone(image)));
        page(player).appAndroid("PLAY", "{\"content\":[" + image + "," + item("video", "http://cms/v.wav", "") + "]}");
        shadowOf(Looper.getMainLooper()).idle();
        // Moves to the page's video item; when the video ends, the zone wraps to index 0, the
        // page's image, instead of going back to the url item.
        player.playNext(0, false);
        assertTrue(player.playingVideo.get(0));
        await("the page's image again after its video ends", () -> player.dynamicIndex.get(0) == 0 && !player.playingVideo.get(0));
        assertEquals("image", player.dynamicContent.get(0).getJSONObject(0).getString("type"));

        // Second player, this time with an ott zone beside the page zone, to show the wrap is the
        // same there.
        Velsarex withOtt = start(slide(zone(item("url", PAGE, "")), zone(item("ott", "http://127.0.0.1:9/ott/movie.mpd", ",\"jwt\":\"j\",\"kid\":\"k\""))));
        page(withOtt).appAndroid("PLAY", "{\"content\":[" + image + "," + image + "]}");
        shadowOf(Looper.getMainLooper()).idle();
        withOtt.playNext(0, false);
        withOtt.playNext(0, false);
        // Two steps from index 0 over two items give 1, then 0 again.
        assertEquals(0, (int) withOtt.dynamicIndex.get(0));
        assertEquals("b.png", withOtt.dynamicContent.get(0).getJSONObject(0).getString("id"));
        assertEquals(2, withOtt.dynamicContent.get(0).length());
    }

    @Test
    public void pageAsksForTheFilesPathAndTheProfile() throws Exception {
        // Stored before start, so the player has the profile when the page asks for it.
        app().getSharedPreferences("mysettings", 0).edit().putString("profileForBackend", "{\"floor\":2}").commit();
        Velsarex player = start(slide(zone(item("url", PAGE, ""))));
        WebAppsView.Interface android = page(player);
        ShadowWebView web = shadowOf(player.dynamicWeb.get(0));

        android.appAndroid("localFileAccess", "");
        // localFileAccess is answered by calling the page's pathInfo with the asset URL under
        // which the player's files are served.
        assertEquals("javascript: pathInfo(\"https://appassets.androidplatform.net/Velsarex/\")", web.getLastEvaluatedJavascript());
        android.appAndroid("profile", "");
        // profile is answered with the stored JSON passed as it is to updateFromAndroid.
        assertEquals("javascript: updateFromAndroid({\"floor\":2})", web.getLastEvaluatedJavascript());
    }

    @Test
    public void aFailedPartOfThePageKeepsItAFailedPageShowsNoInternet() throws Exception {
        Velsarex player = start(slide(zone(item("url", PAGE, ",\"isCache\":false"))));
        WebView web = player.dynamicWeb.get(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a part of the page, here its logo, keeps the page running and shows no
        // image.
        client.onReceivedError(web, request(PAGE + "/logo.png", false), hostLookup());
        assertTrue(player.webstarted.get(0));
        assertEquals(View.GONE, player.dynamicImage.get(0).getVisibility());

        // The same error on the main frame brings up the image view and marks the zone as showing
        // the no-internet page.
        client.onReceivedError(web, request(PAGE, true), hostLookup());
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
        assertTrue(player.noInternetPage.get(0));
    }

    /**
     * Answers isForMainFrame with the flag and every other call with the URL as a Uri, which
     * covers getUrl.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /**
     * An error as WebViewClient reports a failed DNS lookup, with its code and Chromium-style
     * description.
     */
    static WebResourceError hostLookup() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    /**
     * The object the player registered under the name "Android" on zone 0's WebView, so tests can
     * call it as the page would.
     */
    private static WebAppsView.Interface page(Velsarex player) {
        return (WebAppsView.Interface) shadowOf(player.dynamicWeb.get(0)).getJavascriptInterface("Android");
    }
}
