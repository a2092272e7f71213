/*
 * Drives a whole run of the app under Robolectric while real time passes. It prepares sample
 * media, starts the CMS, token and AWS servers, opens Launch and then the Velsarex activity Launch
 * starts. It advances the main looper in 100 ms steps and completes DownloadManager requests by
 * hand. After 20 s and 125 s it prints each zone's state, saves a picture of the window, and
 * prints the kiosk settings and the device info overlay; at the end it prints what each server
 * received. The three static sets carry download and failure state across looper steps, so each
 * download and each host failure is handled once per JVM.
 */
package velsarex.digital.signage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDownloadManager;

import standins.AwsStandIn;
import standins.CmsStandIn;
import standins.SampleMedia;

/**
 * The start (README): runs the app under Robolectric against the stand-ins of stubs/ with the sample
 * content, as Android starts it (Launch opens Velsarex), and prints what each zone and stand-in shows.
 * Not part of the test command; the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartRun {
    /**
     * Download ids met in an earlier pass. An id is completed only on a pass after the one where
     * it was first added.
     */
    static final Set<Long> SEEN = new HashSet<>();
    /**
     * Ids already completed, so each completion broadcast is sent once.
     */
    static final Set<Long> DOWNLOADED = new HashSet<>();
    /**
     * Stack frames whose LinkageError has already been printed, so a failure that repeats on every
     * step prints once.
     */
    static final Set<String> HOST_FAILURES = new HashSet<>();

    @Test
    public void start() throws Exception {
        // All sample data for the run is prepared from stubs/sample into target/start-run.
        Path work = Paths.get("target", "start-run");
        SampleMedia.prepare(Paths.get("stubs", "sample"), work);
        CmsStandIn cms = new CmsStandIn(work, 0);
        // A second CmsStandIn on the same work directory; its requests are printed at the end as
        // the OTT token server's.
        CmsStandIn ottTokens = new CmsStandIn(work, 3000);
        AwsStandIn aws = new AwsStandIn(8443, Paths.get("target", "standin.jks"), "standin");
        // The three report tables exist before the app starts, so the item counts printed at the
        // end show what the app wrote.
        for (String table : new String[]{"media-reports-prod", "ott-reports-prod", "uptime-reports-prod"}) {
            aws.createTable(table);
        }
        // The finally block stops all three servers even when the run throws.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A fixed ANDROID_ID, stored in secure settings through the content resolver, gives
            // the screen the same value on every run.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "velsarex-demo-screen");
            // the API URL setting points at the CMS stand-in; a stale token makes the first asset call a 401
            app.getSharedPreferences("mysettings", 0).edit().putString("apiUrl", cms.baseUrl()).putString("apiToken", "stale").commit();
            // The external display is registered before any activity starts; the presentation is
            // printed only if the player opened one.
            ShadowDisplayManager.addDisplay("w480dp-h270dp", Display.TYPE_EXTERNAL);

            Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
            // Velsarex is built from the intent Launch started, so it receives what Launch passed
            // on.
            Velsarex player = Robolectric.buildActivity(Velsarex.class, shadowOf(launch).getNextStartedActivity()).setup().get();
            System.out.println("== Launch opened " + player.getClass().getName());
            runFor(20);
            System.out.println("== after 20 s");
            printZones("screen", player.dynamicContent, player.dynamicIndex, player.dynamicImage, player.dynamicVideoPlayer, player.dynamicWeb, player.dynamicText);
            if (player.presentation != null) {
                SecondScreenPresentation second = player.presentation;
                printZones("second display", second.dynamicContent, second.dynamicIndex, second.dynamicImage, second.dynamicVideoPlayer, second.dynamicWeb, second.dynamicText);
            }
            // The second saveScreen call at 125 s writes the same file, so target/screen.png ends
            // up showing the later state.
            saveScreen(player, "target/screen.png");
            runFor(105);
            System.out.println("== after 125 s (the kiosk timer, the first reports and the first session update passed)");
            saveScreen(player, "target/screen.png");
            printZones("screen", player.dynamicContent, player.dynamicIndex, player.dynamicImage, player.dynamicVideoPlayer, player.dynamicWeb, player.dynamicText);
            // -1 is printed for an hour that was never saved; the alarm count is whatever
            // AlarmManager holds at this point.
            System.out.println("kiosk: name=" + app.getSharedPreferences("mysettings", 0).getString("name", null)
                    + " passCode=" + app.getSharedPreferences("mysettings", 0).getString("passCode", null)
                    + " memoryCheck=" + player.checkMemory
                    + " dots=" + (player.socket.getVisibility() == View.VISIBLE)
                    + " logo=" + (player.rl.getChildCount() > 0 && player.rl.getChildAt(0).getVisibility() == View.VISIBLE)
                    + " restart=" + app.getSharedPreferences("mysettings", 0).getInt("firstHour", -1) + ":" + app.getSharedPreferences("mysettings", 0).getInt("secondHour", -1)
                    + " alarms (restart, brightness)=" + shadowOf(player.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
            // KEYCODE_INFO is sent as a key-down event straight to the activity, not through the
            // view tree, before the overlay's texts are read.
            player.onKeyDown(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
            System.out.println("device info overlay: screen=" + player.deviceInfoScreenName.getText() + " brand=" + player.deviceInfoBrand.getText()
                    + " resolution=" + player.deviceInfoResolution.getText() + " tags=" + player.deviceInfoTagsContainer.getChildCount());

            System.out.println("== CMS stand-in: requests (count x request)");
            printCounted(cms.requests());
            System.out.println("== CMS stand-in: POSTs (first and last of each path)");
            // TreeMap sorts the paths, so the output order is the same on every run. Each list
            // keeps posts in arrival order, so index 0 is the first post and the last index is the
            // latest.
            Map<String, List<CmsStandIn.Post>> posts = new TreeMap<>();
            for (CmsStandIn.Post post : cms.posts()) {
                posts.computeIfAbsent(post.path, k -> new ArrayList<>()).add(post);
            }
            for (List<CmsStandIn.Post> samePath : posts.values()) {
                System.out.println("  " + samePath.size() + " x " + samePath.get(0).path);
                System.out.println("    first: " + cut(samePath.get(0)));
                System.out.println("    last:  " + cut(samePath.get(samePath.size() - 1)));
            }
            System.out.println("== OTT token server: requests");
            printCounted(ottTokens.requests());
            System.out.println("== AWS stand-in: calls");
            printCounted(aws.calls());
            // Each table prints its item count and its first item, cut to 500 characters.
            for (String table : aws.tableNames()) {
                List<Map<String, String>> items = aws.items(table);
                System.out.println("  " + table + ": " + items.size() + " item(s)" + (items.isEmpty() ? "" : ", first " + cut(items.get(0))));
            }
        } finally {
            cms.stop();
            ottTokens.stop();
            aws.stop();
        }
    }

    /**
     * Runs the main looper alongside real time, so the looper's delays and the real-time timers both pass.
     * What the host can't do (Robolectric has no working PdfRenderer on SDK 35) is printed, and the run goes on.
     */
    static void runFor(int seconds) throws InterruptedException {
        // The loop takes seconds * 10 steps of 100 ms each; for example, 20 s gives 200 steps.
        for (int i = 0; i < seconds * 10; i++) {
            // The real sleep comes first, so real-time timers and network threads advance as far
            // as the looper does.
            Thread.sleep(100);
            try {
                // Downloads are completed before idling, so their broadcasts are handled in the
                // same step.
                completeDownloads();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (LinkageError e) {
                // The frame reported is the first one in the app's own package, or the top frame
                // when there is none.
                StackTraceElement appFrame = Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("velsarex")).findFirst().orElse(e.getStackTrace()[0]);
                // add returns false for a frame seen before, so each failing place is printed
                // once.
                if (HOST_FAILURES.add(appFrame.toString())) {
                    System.out.println("host can't run this: " + e + " (in " + appFrame + ")");
                }
            } catch (IOException e) {
                // A failed download is printed and the loop goes on. Its id is already in
                // DOWNLOADED, so it is not tried again.
                System.out.println("download failed: " + e);
            }
        }
    }

    /** Robolectric's DownloadManager only records requests: do the download and send ACTION_DOWNLOAD_COMPLETE, as Android would. */
    static void completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Ids are tried from 0 up to and including the request count. Ids with no request are
        // skipped by the null check below.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            // a request is completed one looper pass after it was seen, as a download takes a while
            if (request != null && !SEEN.add(id) && DOWNLOADED.add(id)) {
                // on a device the public directories lie under the external storage root; Robolectric keeps them apart
                Path publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath();
                // The destination is made relative to the parent of the public directories and
                // placed under the external storage directory. For example, a destination of
                // Documents/x.pdf lands in external storage's Documents/x.pdf.
                File target = new File(Environment.getExternalStorageDirectory(), publicRoot.relativize(Paths.get(shadowOf(request).getDestination().getPath())).toString());
                // Parent directories are created because Files.copy does not create them.
                target.getParentFile().mkdirs();
                // The file is fetched from the request's URI with a plain URL stream and
                // overwrites any earlier copy.
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("DownloadManager: " + shadowOf(request).getUri() + " -> " + target);
                // The broadcast carries the id, so the receiver can tell which download ended.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    /**
     * Every list is indexed by zone and read at each zone's position, except texts, which may be
     * shorter. index.get(i) is the item the zone is playing.
     */
    static void printZones(String screen, List<JSONArray> content, List<Integer> index, List<? extends android.widget.ImageView> images,
                           List<ExoPlayer> players, List<WebView> webs, List<? extends android.widget.TextView> texts) {
        System.out.println(screen + ": " + content.size() + " zones");
        for (int i = 0; i < content.size(); i++) {
            // Picks the zone's current item from its content array by its play index.
            JSONObject item = content.get(i).optJSONObject(index.get(i));
            List<String> state = new ArrayList<>();
            if (images.get(i).getVisibility() == View.VISIBLE) {
                state.add("image shown (" + (images.get(i).getDrawable() != null ? "drawn" : "no drawable") + ")");
            }
            ExoPlayer exo = players.get(i);
            // A player is reported only once it holds a media item; the error code name is added
            // when it has a player error.
            if (exo != null && exo.getCurrentMediaItem() != null) {
                state.add("player state " + exo.getPlaybackState() + " with " + exo.getMediaItemCount() + " item(s), " + exo.getCurrentMediaItem().localConfiguration.uri
                        + (exo.getPlayerError() != null ? " error " + exo.getPlayerError().getErrorCodeName() : ""));
            }
            String url = shadowOf(webs.get(i)).getLastLoadedUrl();
            // A web view is reported if it loaded either a URL or HTML data, and HTML data prints
            // as "html data".
            if (url != null || shadowOf(webs.get(i)).getLastLoadDataWithBaseURL() != null) {
                state.add("web " + (webs.get(i).getVisibility() == View.VISIBLE ? "shown" : "hidden") + " loaded " + (url != null ? url : "html data"));
            }
            // A zone beyond the end of texts counts as having no ticker.
            android.widget.TextView text = texts.size() > i ? texts.get(i) : null;
            if (text != null && text.getVisibility() == View.VISIBLE) {
                state.add("ticker \"" + text.getText().toString().trim() + "\" at scrollX " + text.getScrollX());
            }
            System.out.println("  zone " + i + " item " + index.get(i) + " " + item.optString("type") + " " + item.optString("name") + ": " + state);
        }
    }

    static void printCounted(List<String> lines) {
        // TreeMap groups equal lines and sorts them, so three identical requests print as one line
        // with "3 x" in front.
        Map<String, Integer> counts = new TreeMap<>();
        for (String line : lines) {
            counts.merge(line, 1, Integer::sum);
        }
        counts.forEach((line, count) -> System.out.println("  " + count + " x " + line));
    }

    static String cut(Object value) {
        String text = String.valueOf(value);
        // Text longer than 500 characters keeps its first 500 and gets " ..." added; for example,
        // 800 characters print as 500 plus the marker.
        return text.length() > 500 ? text.substring(0, 500) + " ..." : text;
    }

    static void saveScreen(Velsarex player, String file) throws Exception {
        // The decor view is drawn at its laid-out size into an ARGB bitmap. The class-level NATIVE
        // graphics mode makes this draw real pixels.
        View root = player.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
