package velsarex.digital.signage.camera;

import android.hardware.Camera;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;

/**
 * Camera-related utility functions.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Sets the preview size to the last supported size, or to the preferred
     * preview size for video when the camera reports one.
     *
     * @param parameters
     */
    public static void choosePreviewSize(Camera.Parameters parameters) {
        // Null when the camera reports no separate preferred size for video.
        Camera.Size ppsfv =  parameters.getPreferredPreviewSizeForVideo();
        if (ppsfv != null) {
            Log.d(TAG, "Camera preferred preview size for video is " +
                    ppsfv.width + "x" + ppsfv.height);
        }

        // Uses the last entry of the supported list. Which size that is depends on the device's
        // ordering.
        int last_width = parameters.getSupportedPreviewSizes().get(parameters.getSupportedPreviewSizes().size()-1).width;
        int last_height = parameters.getSupportedPreviewSizes().get(parameters.getSupportedPreviewSizes().size()-1).height;

        SentryLogcatAdapter.w(TAG,"set preview size to " + last_width + "x" + last_height);
        // This size stays only when ppsfv is null; otherwise the lines below overwrite it.
        parameters.setPreviewSize(last_width, last_height);

        if (ppsfv != null) {
            parameters.setPreviewSize(ppsfv.width, ppsfv.height);
        }
    }

    /**
     * Attempts to find a fixed preview frame rate that matches the desired frame rate.
     *
     * @return The expected frame rate, in thousands of frames per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        List<int[]> supported = parameters.getSupportedPreviewFpsRange();

        for (int[] entry : supported) {
            // Only a fixed range matches. For 60000, {60000,60000} is chosen, but {30000,60000} is
            // not.
            if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps)) {
                parameters.setPreviewFpsRange(entry[0], entry[1]);
                return entry[0];
            }
        }

        // With no match the current range is left in place and only an estimate is returned. For
        // example, {15000,30000} gives 15000 and {30000,30000} gives 30000.
        int[] tmp = new int[2];
        parameters.getPreviewFpsRange(tmp);
        int guess;
        if (tmp[0] == tmp[1]) {
            guess = tmp[0];
        } else {
            guess = tmp[1] / 2;
        }

        Log.d(TAG, "Couldn't find match for " + desiredThousandFps + ", using " + guess);
        return guess;
    }

}
