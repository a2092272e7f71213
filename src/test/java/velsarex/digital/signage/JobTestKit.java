package velsarex.digital.signage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standins.AwsStandIn;
import standins.CmsStandIn;

/** What the job tests share: waiting on the app's background work, starting the player, its content. */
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

    /** Runs the main looper while background threads work, until the condition holds; fails after 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Starts the player (onCreate and on) with its API URL and the device id set. */
    public static Velsarex startPlayer(String apiUrl) {
        setDeviceId();
        app().getSharedPreferences("mysettings", 0).edit().putString("apiUrl", apiUrl).commit();
        return Robolectric.buildActivity(Velsarex.class).setup().get();
    }

    /** Starts the player on the CMS stand-in with the token it takes, so the start's asset request is answered. */
    public static Velsarex startPlayer(CmsStandIn cms) {
        if (cms.token().isEmpty()) {
            cms.setToken("token-1");
        }
        app().getSharedPreferences("mysettings", 0).edit().putString("apiToken", cms.token()).commit();
        return startPlayer(cms.baseUrl());
    }

    /** The AWS stand-in on the port stubs/regions.xml names. */
    public static AwsStandIn startAws() throws Exception {
        return new AwsStandIn(8443, Paths.get("target/standin.jks"), "standin");
    }

    /** Stored content of one slide whose zones play these image files, written to the player's media folder. */
    public static String imageContent(String[]... zones) throws IOException {
        File dir = new File(app().getFilesDir(), "Velsarex");
        dir.mkdirs();
        StringBuilder zoneList = new StringBuilder();
        for (int z = 0; z < zones.length; z++) {
            StringBuilder items = new StringBuilder();
            for (String file : zones[z]) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                items.append(items.length() == 0 ? "" : ",").append(String.format("{\"type\":\"image\",\"url\":\"http://cms/%s\",\"id\":\"%1$s\","
                        + "\"name\":\"%1$s\",\"duration\":60000,\"maintain_aspect_ratio\":false}", file));
            }
            zoneList.append(z == 0 ? "" : ",").append(String.format("{\"x\":%d,\"y\":0,\"width\":%d,\"height\":100,\"z-index\":1,\"animation\":false,"
                    + "\"sync\":false,\"duration\":0,\"content\":[%s]}", z * 100 / zones.length, 100 / zones.length, items));
        }
        return "{\"playContent\":{\"slides\":[{\"sync\":false,\"zones\":[" + zoneList + "]}]}}";
    }

    /** Stores the content the player plays at its start. */
    public static void storeContent(String content) {
        app().getSharedPreferences("Velsarex", 0).edit().putString("content", content).commit();
    }
}
