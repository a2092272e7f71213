/*
 * Tests the broadcast paths into the player. These are the daily alarm that reloads stored
 * content, Receiver turning its intent into a FINISH_ACTIVITY broadcast, a FINISH_ACTIVITY that
 * jumps one zone to a given item, and DataReceiver ending the process. Zones are built from 8×8
 * PNG items by images(), and player timers are driven by running the main looper.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.storeContent;
import static velsarex.digital.signage.JobTestKit.zone;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import velsarex.digital.signage.receivers.AlarmReceiver;
import velsarex.digital.signage.receivers.Receiver;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An image zone playing these files, each for the given time. */
    static String images(int millis, String... files) throws Exception {
        String[] items = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            png(files[i], 8, 8);
            // Relies on item() writing its duration as "60000", which is swapped for the wanted
            // time.
            items[i] = item("image", "http://cms/" + files[i], "").replace("60000", String.valueOf(millis));
        }
        return zone(items);
    }

    @Test
    public void dailyAlarmMakesThePlayerReloadItsContent() throws Exception {
        // These hours are stored before the player starts, which then schedules its daily alarm.
        app().getSharedPreferences("mysettings", 0).edit().putInt("firstHour", 3).putInt("secondHour", 30).commit();
        Velsarex player = start(slide(images(60000, "a.png")));
        assertEquals(1, player.dynamicContent.size());

        // New two-zone content is stored while the player still shows one zone; only the alarm
        // should pick it up.
        storeContent(slide(images(60000, "a.png"), images(60000, "b.png")));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        alarms.fireAlarm(daily);
        // Gives the reload 1100 ms of looper time before the zone count is checked again.
        idleFor(1100);
        assertEquals(2, player.dynamicContent.size());
    }

    @Test
    public void receiverPassesOnTheRequestCodeAndOnlyOtherCodesKeepIndexAndZone() {
        // A missing requestCode comes out as 40. Codes 40 and 41 drop index and zone to -1, while
        // another code such as 7 keeps index 3 and zone 1.
        int[][] sentAndExpected = {
                // requestCode sent (-1: none), index, zoneId -> requestCode, index, zoneId passed on
                {-1, 3, 1, 40, -1, -1},
                {41, 3, 1, 41, -1, -1},
                {7, 3, 1, 7, 3, 1}};
        for (int[] c : sentAndExpected) {
            Intent in = new Intent().putExtra("index", c[1]).putExtra("zoneId", c[2]);
            if (c[0] != -1) in.putExtra("requestCode", c[0]);
            new Receiver().onReceive(app(), in);
            List<Intent> sent = shadowOf(app()).getBroadcastIntents();
            // The last broadcast sent is the one this onReceive just produced.
            Intent out = sent.get(sent.size() - 1);
            assertEquals("android.intent.action.FINISH_ACTIVITY", out.getAction());
            assertEquals(c[3], out.getIntExtra("requestCode", 0));
            assertEquals(c[4], out.getIntExtra("index", 0));
            assertEquals(c[5], out.getIntExtra("zoneId", 0));
        }
    }

    @Test
    public void finishActivityWithZoneAndIndexPlaysThatItemInThatZoneForItsWholeTurn() throws Exception {
        // Zone 0 holds one image for 60 s; zone 1 cycles three images, 2 s each.
        Velsarex player = start(slide(images(60000, "a.png"), images(2000, "b.png", "c.png", "d.png")));
        // Real time passes so zone 1's current 2 s turn is about half over when the jump arrives.
        Thread.sleep(1000);
        long jump = System.currentTimeMillis();
        app().sendBroadcast(new Intent("android.intent.action.FINISH_ACTIVITY").putExtra("zoneId", 1).putExtra("index", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) player.dynamicIndex.get(1));
        assertEquals(new File(new File(app().getFilesDir(), "Velsarex"), "d.png").getPath(), player.fileNameIsPlaying.get(1));
        // The jump also restarts the player activity.
        assertEquals(Velsarex.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // the timer of the turn before the jump is gone: the zone moves on only when d.png has had its 2 s
        await("the zone's next turn", () -> player.dynamicIndex.get(1) != 2);
        // Had the pre-jump timer survived, it would fire about 1 s after the jump. Waiting at
        // least 1500 ms shows d.png got a fresh 2 s turn.
        assertTrue(System.currentTimeMillis() - jump >= 1500);
    }

    @Test
    public void dataReceiverExitsTheApp() {
        SecurityManager before = System.getSecurityManager();
        // Allows every permission but turns System.exit into an exception carrying the status, so
        // the test survives the exit and can read status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            new DataReceiver().onReceive(app(), new Intent());
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Puts the previous manager back whatever happened.
            System.setSecurityManager(before);
        }
    }
}
