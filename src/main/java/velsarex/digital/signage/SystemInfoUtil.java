/*
 * Static helpers that turn device values into display strings for the device-info overlay: the
 * local IPv4 address, human-readable byte counts, screen orientation and density, the WebView
 * package version and the current UTC time. The methods are independent and keep no state; the IP
 * and WebView lookups fall back to "NA".
 */
package velsarex.digital.signage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import androidx.webkit.WebViewCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** System values shown in the device-info overlay. */
public class SystemInfoUtil {
    private static final String TAG = "velsarex";

    /** First IPv4 address of the device that is not loopback, "NA" when there is none. */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, so with
            // several active interfaces the first match wins; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failed interface listing is logged and falls through to "NA".
            SentryLogcatAdapter.e(TAG, "Unable to read IP address", e);
        }
        return "NA";
    }

    /** 1536 -> "1.5 KB". */
    public static String formatBytes(long bytes) {
        // Values below 1024, zero and negatives included, stay in plain bytes; this keeps unit at
        // least 1 below, so charAt(unit - 1) stays in range.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // For 5,000,000 bytes, log ratio ≈ 2.22 gives unit 2, picking 'M', and 5000000 / 1048576 ≈
        // 4.77 prints "4.8 MB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static String getOrientation(Context context) {
        // Any orientation other than portrait, including undefined, is reported as "Landscape".
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "Portrait";
        }
        return "Landscape";
    }

    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** versionName of the installed WebView package (Chrome / Android System WebView). */
    public static String getChromeVersion(Context context) {
        PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
        return webViewPackage == null ? "NA" : webViewPackage.versionName;
    }

    /** Now in UTC ISO form, e.g. "2024-05-01T10:15:30.000Z". */
    public static String getCurrentDateTime() {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is a literal, so the zone must be UTC for that suffix to be true.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.format(new Date());
    }
}
