/*
 * Holds a process-wide static flag for whether kiosk lock mode is on, read and written through
 * static accessors.
 */
package velsarex.digital.signage.kiosk_mode;

import android.app.Application;

public class KioskLockMode extends Application {
    public static boolean isInLockMode; // Store current lock state

    public static boolean isInLockMode() {
        return isInLockMode;
    }

    public static void setIsInLockMode(boolean isInLockMode) {
        KioskLockMode.isInLockMode = isInLockMode;
    }
}
