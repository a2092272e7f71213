package velsarex.digital.signage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standins.AwsStandIn;
import standins.CmsStandIn;

/** What the job tests share: content and media, starting the player, waiting on its background work. */
public final class JobTestKit {
    /** The device's ANDROID_ID, which Robolectric leaves unset and a device always has. */
    public static final String DEVICE_ID = "5e1f00d0c0ffee01";

    /** An API URL nothing answers on (connections are refused at once). */
    public static final String NO_SERVER = "http://127.0.0.1:9";

    private JobTestKit() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (its clock kept with real time) while threads and timers work, until the condition holds; fails after 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in real time, because the looper's clock only moves when idled.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The condition is checked before the deadline, so a condition that already holds
            // passes even after a slow call.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeps in real time and then advances the looper by the same 20 ms, so posted timers
            // fall due as background threads make progress.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Starts the player (onCreate and on) with its API URL and the device id set. */
    public static Velsarex startPlayer(String apiUrl) {
        setDeviceId();
        // Written with commit so the value is on disk before the activity's onCreate reads it.
        app().getSharedPreferences("mysettings", 0).edit().putString("apiUrl", apiUrl).commit();
        return Robolectric.buildActivity(Velsarex.class).setup().get();
    }

    /** Starts the player on the CMS stand-in with the token it takes, so the start's asset request is answered. */
    public static Velsarex startPlayer(CmsStandIn cms) {
        // The player needs a token for its start request, and an empty token gets "token-1".
        if (cms.token().isEmpty()) {
            cms.setToken("token-1");
        }
        app().getSharedPreferences("mysettings", 0).edit().putString("apiToken", cms.token()).commit();
        return startPlayer(cms.baseUrl());
    }

    /** Stores the slides as the player's content, starts it with no server and runs its 1 s start delay. */
    static Velsarex start(String... slides) {
        storeContent(slides);
        Velsarex player = startPlayer(NO_SERVER);
        // 1100 ms passes the player's 1 s start delay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return player;
    }

    /** The AWS stand-in on the port stubs/regions.xml names. */
    public static AwsStandIn startAws() throws Exception {
        return new AwsStandIn(8443, Paths.get("target/standin.jks"), "standin");
    }

    /** Stores the slides as the content the player plays at its start. */
    static void storeContent(String... slides) {
        // The stored shape is {"playContent":{"slides":[...]}}, and no slides gives an empty
        // array.
        app().getSharedPreferences("Velsarex", 0).edit().putString("content", "{\"playContent\":{\"slides\":[" + String.join(",", slides) + "]}}").commit();
    }

    /** An item; its id and name are the url's last segment, it plays 60 s unless extra says otherwise. */
    static String item(String type, String url, String extra) {
        String id = url.substring(url.lastIndexOf('/') + 1);
        return "{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"id\":\"" + id + "\",\"name\":\"" + id
                + "\",\"duration\":60000,\"maintain_aspect_ratio\":false" + extra + "}";
    }

    static String zone(String... items) {
        return "{\"x\":0,\"y\":0,\"width\":50,\"height\":100,\"z-index\":1,\"animation\":false,\"sync\":false,\"duration\":0,\"content\":["
                + String.join(",", items) + "]}";
    }

    static String slide(String... zones) {
        return "{\"sync\":false,\"zones\":[" + String.join(",", zones) + "]}";
    }

    static File media(String name, byte[] data) throws Exception {
        // The player looks for media under filesDir/Velsarex by file name; ImageZoneTest compares
        // its playing path to this one.
        File file = new File(app().getFilesDir(), "Velsarex/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File png(String name, int width, int height) throws Exception {
        // Goes through media() so the folder is created, then the empty file is overwritten with
        // the PNG.
        File file = media(name, new byte[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A silent PCM WAV of the given length: media the player can play to its end under Robolectric. */
    static File wav(String name, int millis) throws Exception {
        // 8000 Hz mono 16-bit is 16000 bytes a second, or 16 bytes a ms: 300 ms gives 4800 data
        // bytes.
        int bytes = 16 * millis;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: the RIFF size is 36 plus the data, then PCM format 1, 1 channel, 8000
        // Hz, 16000 bytes/s, 2-byte blocks and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        return media(name, wav.array());
    }

    /** The play count InsertReports keeps for an asset id ("Velsarex" prefs, contentArray), 0 when none. */
    static int playCount(String assetId) throws Exception {
        // With no counts stored, "[]" makes every asset read as 0.
        String counts = app().getSharedPreferences("Velsarex", 0).getString("contentArray", "[]");
        JSONArray array = new JSONArray(counts);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("asset_id").equals(assetId)) {
                return array.getJSONObject(i).getInt("count");
            }
        }
        return 0;
    }
}
