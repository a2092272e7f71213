/*
 * Switches a PlayerView between fitting the video inside its bounds with its aspect kept (true)
 * and filling the bounds regardless of aspect (false).
 */
package velsarex.digital.signage.view_renderers;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public final class PlayerViewUtil {
    private PlayerViewUtil() {
    }

    public static void setResizeMode(PlayerView playerView, boolean fitVideoSize) {
        playerView.setResizeMode(fitVideoSize ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);
    }
}
