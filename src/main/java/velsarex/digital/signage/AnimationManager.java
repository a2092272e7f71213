package velsarex.digital.signage;

import android.view.View;

import java.util.Locale;

/** Entry animations of the zone views (image, video). */
public class AnimationManager {
    private static final long DURATION = 1000;

    /**
     * Shows {@code view} with the named entry animation. {@code height}/{@code width} are the zone's size,
     * {@code x}/{@code y} the view's place in it; {@code showView} makes the view visible.
     * Styles (case, '-', '_' and spaces ignored): fade/fadeIn, slideLeft/slideInLeft (in from the left),
     * slideRight/slideInRight (in from the right), slideUp/slideInUp (in from below),
     * slideDown/slideInDown (in from above), zoom/zoomIn. Any other style just shows the view.
     */
    public static void applyAnimation(View view, String style, int height, int width, float x, float y, Runnable showView) {
        view.animate().cancel();
        view.setX(x);
        view.setY(y);
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);

        String name = style == null ? "" : style.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
        switch (name) {
            case "fade":
            case "fadein":
                view.setAlpha(0f);
                break;
            case "slideleft":
            case "slideinleft":
                view.setX(x - width);
                break;
            case "slideright":
            case "slideinright":
                view.setX(x + width);
                break;
            case "slideup":
            case "slideinup":
                view.setY(y + height);
                break;
            case "slidedown":
            case "slideindown":
                view.setY(y - height);
                break;
            case "zoom":
            case "zoomin":
                view.setScaleX(0f);
                view.setScaleY(0f);
                break;
            default:
                showView.run();
                return;
        }
        showView.run();
        view.animate().x(x).y(y).alpha(1f).scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }
}
