/*
 * Tests two full-screen entry points. DreamReceiver is a DreamService that opens Launch with type
 * "screenSaverContent", and a tap on its setclick view opens Launch again as a new task.
 * KioskWebView loads the given webUrl and finishes once duration ms pass with no user interaction.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import velsarex.digital.signage.kiosk_mode.KioskWebView;
import velsarex.digital.signage.receivers.DreamReceiver;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverKioskTest {

    @Test
    public void screensaverOpensTheLauncherAndATapOnItOpensThePlayer() throws Exception {
        DreamReceiver dream = Robolectric.setupService(DreamReceiver.class);
        // Robolectric has no dream manager: this one only keeps the DreamActivity intent the dream asks it to start
        Intent[] host = new Intent[1];
        // Replaces the service's private mDreamManager field with the proxy before the dream is
        // attached.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        host[0] = (Intent) args[0];
                    }
                    // Boolean calls answer false and all others null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Attaches through the binder interface; the dream then asks the manager to start its
        // DreamActivity. The looper is idled so that request is made, and building DreamActivity
        // with the kept intent gives the dream its window.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DreamActivity.class, host[0]).setup();

        Intent launcher = shadowOf(dream).getNextStartedActivity();
        assertEquals(Launch.class.getName(), launcher.getComponent().getClassName());
        assertEquals("screenSaverContent", launcher.getStringExtra("type"));
        dream.findViewById(R.id.setclick).performClick();
        Intent tapped = shadowOf(dream).getNextStartedActivity();
        assertEquals(Launch.class.getName(), tapped.getComponent().getClassName());
        // The dream is a service, not an activity, so the new activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void kioskPageLoadsAndClosesAfterTheIdleTimeSinceTheLastTouch() {
        // The page closes after 5000 ms without a touch.
        Intent intent = new Intent().putExtra("webUrl", "https://kiosk.example/form").putExtra("duration", 5000);
        KioskWebView kiosk = Robolectric.buildActivity(KioskWebView.class, intent).setup().get();
        assertEquals("https://kiosk.example/form", shadowOf((WebView) kiosk.findViewById(R.id.webView)).getLastLoadedUrl());

        // After 4000 ms, a touch, and another 4000 ms, only 4000 ms have passed since the touch,
        // so the page stays. One more 1100 ms brings that to 5100, past 5000, and it finishes.
        idle(4000);
        kiosk.onUserInteraction();
        idle(4000);
        assertFalse("a touch restarts the idle time", kiosk.isFinishing());
        idle(1100);
        assertTrue(kiosk.isFinishing());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
