package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.ZoneKit.app;
import static velsarex.digital.signage.ZoneKit.await;
import static velsarex.digital.signage.ZoneKit.item;
import static velsarex.digital.signage.ZoneKit.playCount;
import static velsarex.digital.signage.ZoneKit.png;
import static velsarex.digital.signage.ZoneKit.slide;
import static velsarex.digital.signage.ZoneKit.start;
import static velsarex.digital.signage.ZoneKit.zone;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import velsarex.digital.signage.view_renderers.WebAppsView;

@RunWith(RobolectricTestRunner.class)
public class WebZoneTest {
    static final String PAGE = "https://signage.example/board";

    @Test
    public void urlAndHtmlItemsLoadIntoTheZoneWebView() throws Exception {
        Velsarex player = start(slide(zone(item("url", PAGE, "")), zone(item("html", "<p>menu</p>", ""))));
        WebView web = player.dynamicWeb.get(0);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(player.webstarted.get(0));
        await("the page's play counted", () -> playCount("board") == 1);
        ShadowWebView.LoadData html = shadowOf(player.dynamicWeb.get(1)).getLastLoadData();
        assertEquals("<p>menu</p>", html.data);
        assertEquals("text/html", html.mimeType);
    }

    @Test
    public void pagePlayRequestTakesOverItsZoneOnce() throws Exception {
        File b = png("b.png", 8, 8);
        Velsarex player = start(slide(zone(item("url", PAGE, ""))));
        WebAppsView.Interface android = page(player);
        String content = "{\"content\":[" + item("image", "http://cms/b.png", "") + "]}";

        android.appAndroid("PLAY", content);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray played = player.dynamicContent.get(0);
        assertEquals("image", played.getJSONObject(0).getString("type"));
        assertEquals(b.getPath(), player.fileNameIsPlaying.get(0));
        assertEquals(View.VISIBLE, player.dynamicImage.get(0).getVisibility());
        assertEquals(View.GONE, player.dynamicWeb.get(0).getVisibility());

        android.appAndroid("PLAY", content);
        android.appAndroid("PLAY", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("the same request again, or a broken one, changes nothing", played, player.dynamicContent.get(0));
    }

    @Test
    public void pageAsksForTheFilesPathTheProfileAndDownloads() throws Exception {
        app().getSharedPreferences("mysettings", 0).edit().putString("profileForBackend", "{\"floor\":2}").commit();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d.png", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            Velsarex player = start(slide(zone(item("url", PAGE, ""))));
            WebAppsView.Interface android = page(player);
            ShadowWebView web = shadowOf(player.dynamicWeb.get(0));

            android.appAndroid("localFileAccess", "");
            assertEquals("javascript: pathInfo(\"https://appassets.androidplatform.net/Velsarex/\")", web.getLastEvaluatedJavascript());
            android.appAndroid("profile", "");
            assertEquals("javascript: updateFromAndroid({\"floor\":2})", web.getLastEvaluatedJavascript());

            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/d.png";
            android.appAndroid("DOWNLOAD", "{\"content\":[" + item("image", url, "") + "]}");
            File file = new File(app().getFilesDir(), "Velsarex/d.png");
            await("the download in the media folder", () -> file.length() == 3);
        } finally {
            server.stop(0);
        }
    }

    private static WebAppsView.Interface page(Velsarex player) {
        return (WebAppsView.Interface) shadowOf(player.dynamicWeb.get(0)).getJavascriptInterface("Android");
    }
}
