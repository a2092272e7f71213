/*
 * Checks brightness scheduling under Robolectric. It covers one alarm per period set at the
 * period's next start, a fired alarm that sets the brightness and leads to the alarms being set
 * again, and the current period's brightness, including a period across midnight. The clock can't
 * be moved, so each test sets the local time through the default time zone, which restoreZone puts
 * back afterwards.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.NO_SERVER;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.startPlayer;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import velsarex.digital.signage.kiosk_mode.BrightnessScheduler;
import velsarex.digital.signage.receivers.BrightnessAlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class BrightnessScheduleTest {
    /**
     * Two periods: day, 08:00 to 20:00 at 200, and night, 22:00 to 06:00 at 30, which crosses
     * midnight. The span from 20:00 to 22:00 lies in neither.
     */
    static final String SCHEDULE = "[{\"name\":\"day\",\"start_time\":\"08:00\",\"end_time\":\"20:00\",\"brightness\":200},"
            + "{\"name\":\"night\",\"start_time\":\"22:00\",\"end_time\":\"06:00\",\"brightness\":30}]";
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The clock can't be set, so the time zone is: it makes the local time now about hour:minute. */
    static void localTime(int hour, int minute) {
        // Minutes past UTC midnight, from 0 to 1439. Shifting the wanted-minus-current difference
        // by 720 before floorMod and back after gives an offset from -720 to 719 minutes. For
        // example, at 23:30 UTC (1410) with 12:00 wanted (720), the offset is floorMod(30, 1440) -
        // 720 = -690, which is GMT-11:30.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        long offset = Math.floorMod(hour * 60 + minute - utcMinute + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmSetsThePeriodsBrightnessAndThePlayerSetsTheAlarmsAgain() throws Exception {
        localTime(12, 0);
        app().getSharedPreferences("mysettings", 0).edit().putString("brightness_schedule", SCHEDULE).commit();
        Velsarex player = startPlayer(NO_SERVER);
        player.scheduleBrightnessAlarms(new JSONArray(SCHEDULE));
        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(2, set.size());
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(set.get(1).operation);

        // With the second alarm cancelled, at most one of the first pair is left, so finding two
        // after the firing shows they were set again. Idling the main looper runs the work the
        // broadcast queued there before anything is checked.
        alarms().fireAlarm(set.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // 200 is the day period's value, and local 12:00 lies in the day period.
        assertEquals(200, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        List<ScheduledAlarm> again = alarms().getScheduledAlarms();
        assertEquals(2, again.size());
        for (ScheduledAlarm alarm : again) {
            assertEquals(BrightnessAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void eachPeriodsAlarmIsAtItsNextStart() throws Exception {
        localTime(12, 0);
        Velsarex player = startPlayer(NO_SERVER);
        player.scheduleBrightnessAlarms(new JSONArray(SCHEDULE));
        long dayStart = 0, nightStart = 0;
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Triggers are read in the zone that localTime set, so a period start of 08:00 shows
            // as hour 8, minute 0.
            assertEquals(0, at.get(Calendar.MINUTE));
            if (at.get(Calendar.HOUR_OF_DAY) == 8) dayStart = alarm.getTriggerAtMs();
            if (at.get(Calendar.HOUR_OF_DAY) == 22) nightStart = alarm.getTriggerAtMs();
        }
        long now = System.currentTimeMillis();
        // 08:00 has passed today, so tomorrow's; 22:00 is still to come today
        assertTrue(dayStart - now > 19 * 3600_000L && dayStart - now < 21 * 3600_000L);
        assertTrue(nightStart - now > 9 * 3600_000L && nightStart - now < 11 * 3600_000L);
    }

    @Test
    public void brightnessIsThatOfThePeriodNowIncludingOneAcrossMidnight() throws Exception {
        JSONArray schedule = new JSONArray(SCHEDULE);
        // Each row holds hour, minute and expected brightness. 12:00 in the day period gives 200,
        // 03:00 in the night period past midnight gives 30, and 21:00 in the gap gives -1.
        int[][] timeAndBrightness = {{12, 0, 200}, {3, 0, 30}, {21, 0, -1}};
        for (int[] expected : timeAndBrightness) {
            localTime(expected[0], expected[1]);
            assertEquals(expected[0] + ":" + expected[1], expected[2], BrightnessScheduler.getBrightnessForCurrentTime(schedule));
        }
        // An empty schedule also gives -1.
        assertEquals(-1, BrightnessScheduler.getBrightnessForCurrentTime(new JSONArray()));
    }
}
