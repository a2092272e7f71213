/*
 * Checks the player's device-information overlay. Each test commits a name and a screenInfo JSON
 * to the "mysettings" preferences and builds the activity through its full start. It then presses
 * the INFO key to toggle the overlay and reads the text views the overlay filled. The first test
 * covers the filled fields and how tags and custom fields are laid out; the second feeds several
 * creation_date forms and reads the registration line.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static velsarex.digital.signage.JobTestKit.app;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoOverlayTest {

    static Velsarex player(String name, String screenInfo) {
        // The settings are committed before the activity is built because the overlay reads them
        // from preferences. The API URL is port 9 on the local host, so the start's network calls
        // find no server.
        app().getSharedPreferences("mysettings", 0).edit().putString("apiUrl", "http://127.0.0.1:9")
                .putString("name", name).putString("screenInfo", screenInfo).commit();
        return Robolectric.buildActivity(Velsarex.class).setup().get();
    }

    static void infoKey(Velsarex player) {
        // Calls onKeyDown directly with an INFO key-down event; each call flips the overlay, so a
        // second call hides it again.
        player.onKeyDown(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
    }

    @Test
    public void infoKeyShowsTheFilledOverlayAndHidesIt() {
        // The tags hold one blank entry, and custom_fields has three keys, which the assertions
        // below expect split as two in the left column and one in the right.
        Velsarex player = player("Lobby screen", "{\"entity_name\":\"Acme\",\"advanced_tags\":[\"lobby\",\" \",\"4k\"],"
                + "\"custom_fields\":{\"screen_size\":\"55\",\"floorLevel\":\"2\",\"zone\":\"north\"}}");
        infoKey(player);
        assertEquals(View.VISIBLE, player.deviceInfoOverlay.getVisibility());
        assertEquals("Lobby screen", player.deviceInfoScreenName.getText().toString());
        assertEquals("Acme", player.deviceInfoEntityName.getText().toString());
        // screenInfo carries no email, so the field shows the placeholder NA.
        assertEquals("NA", player.deviceInfoEntityEmail.getText().toString());
        assertEquals(Build.BRAND, player.deviceInfoBrand.getText().toString());
        assertEquals("the blank tag is left out", 2, player.deviceInfoTagsContainer.getChildCount());
        assertEquals("4k", ((Chip) player.deviceInfoTagsContainer.getChildAt(1)).getText().toString());
        assertEquals(2, player.leftColumn.getChildCount());
        assertEquals(1, player.rightColumn.getChildCount());
        // The camel-case key floorLevel is shown as the label Floor Level, and zone, the third
        // field, lands first in the right column.
        assertEquals("Floor Level", label(player.leftColumn.getChildAt(1), R.id.tvLabel));
        assertEquals("north", label(player.rightColumn.getChildAt(0), R.id.tvValue));

        infoKey(player);
        assertEquals(View.GONE, player.deviceInfoOverlay.getVisibility());
    }

    @Test
    public void registrationDateIsShownInLocalFormWhateverFormItCameIn() {
        TimeZone zone = TimeZone.getDefault();
        // The expected texts are UTC times, so the default zone is forced to UTC and restored in
        // finally to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Velsarex player = player("s", "{}");
            // An ISO instant and a GMT date string for the same moment both format as day, short
            // month, year and a 12-hour time.
            assertEquals("05 Mar 2024, 02:30 PM", registration(player, "2024-03-05T14:30:00.000Z"));
            assertEquals("05 Mar 2024, 02:30 PM", registration(player, "2024-03-05 14:30:00 GMT"));
            // Text that is not a date, or one with month 13, is shown unchanged, and an empty
            // value shows NA.
            assertEquals("last spring", registration(player, "last spring"));
            assertEquals("a date that does not parse is shown as sent", "2024-13-05 GMT", registration(player, "2024-13-05 GMT"));
            assertEquals("NA", registration(player, ""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static String registration(Velsarex player, String date) {
        // Only screenInfo is replaced, and the overlay reads it when opened. So a visible overlay
        // is closed first and then reopened to pick up the new date.
        app().getSharedPreferences("mysettings", 0).edit().putString("screenInfo", "{\"creation_date\":\"" + date + "\"}").commit();
        if (player.deviceInfoOverlay.getVisibility() == View.VISIBLE) {
            infoKey(player);
        }
        infoKey(player);
        return player.deviceInfoRegistration.getText().toString();
    }

    static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
