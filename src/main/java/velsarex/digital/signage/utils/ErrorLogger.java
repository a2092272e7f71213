/*
 * Static logging helpers that write errors to logcat through the Sentry adapter and report
 * exceptions and messages to Sentry. setUser attaches a device id to later Sentry events, and
 * addBreadcrumb records INFO-level trail entries that go with later captured events.
 */
package velsarex.digital.signage.utils;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.protocol.User;

public class ErrorLogger {

    private static final boolean ENABLE_LOGCAT = true;

    public static String TAG = "lumora";

    public static void logException(Exception exception) {
        if (ENABLE_LOGCAT) {
            SentryLogcatAdapter.e(TAG, "Exception: ", exception);
        }

        // A failure while reporting to Sentry is logged locally and never passed back to the
        // caller.
        try {
            Sentry.captureException(exception);
        } catch (Exception e) {
            if (ENABLE_LOGCAT) {
                SentryLogcatAdapter.e(TAG, "Failed to send exception to Sentry", e);
            }
        }
    }

    public static void logMessage(String message, Exception exception) {
        if (ENABLE_LOGCAT) {
            SentryLogcatAdapter.e(TAG, message, exception);
        }

        try {
            // The message is sent at INFO level even though logcat records it as an error. The
            // exception, when present, becomes a second, separate Sentry event.
            Sentry.captureMessage(message, SentryLevel.INFO);
            if (exception != null) {
                Sentry.captureException(exception);
            }
        } catch (Exception e) {
            if (ENABLE_LOGCAT) {
                SentryLogcatAdapter.e(TAG, "Failed to send exception with message to Sentry", e);
            }
        }
    }

    public static void logMessageLocally(String message) {
        if (ENABLE_LOGCAT) {
            SentryLogcatAdapter.e(TAG, message);
        }
    }

    public static void setUser(String deviceId) {
        User user = new User();
        user.setId(deviceId);
        Sentry.setUser(user);
    }

    public static void addBreadcrumb(String message) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setMessage(message);
        breadcrumb.setLevel(SentryLevel.INFO);
        Sentry.addBreadcrumb(breadcrumb);
    }
}
