package velsarex.digital.signage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.NetworkInterface;
import java.net.SocketException;

/** Device values read for the device-info overlay. */
public class WebAppInterface {
    private static final String TAG = "velsarex";

    /** MAC address of the named interface ("wlan0", "eth0") as "AA:BB:..", "" when unknown. */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null || networkInterface.getHardwareAddress() == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : networkInterface.getHardwareAddress()) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format("%02X", b));
            }
            return mac.toString();
        } catch (SocketException e) {
            SentryLogcatAdapter.e(TAG, "Unable to read MAC address of " + interfaceName, e);
            return "";
        }
    }

    /** Full display size in pixels, e.g. "1920x1080". */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** Size of the internal (data) storage in bytes. */
    public static long getTotalInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /** Free bytes of the internal (data) storage available to the app. */
    public static long getAvailableStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
