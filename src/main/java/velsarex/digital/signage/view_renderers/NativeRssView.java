/*
 * Lays out and starts an RSS ticker in a NativeRss view on the UI thread. The ticker is paused and
 * hidden first. The zone's percentage position and size are converted to pixels of the landscape
 * screen, then colors, a height-based text size, speed, typeface and text are applied. The ticker
 * is then shown either as NativeRss's own scroll for multi-line text or as a single-line marquee.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import velsarex.digital.signage.NativeLibraries.NativeRss;
import velsarex.digital.signage.Velsarex;

public class NativeRssView {
    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;

    public NativeRssView(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }

    /**
     * x, y, width and height are percentages of screenWidthLandscape and screenHeightLandscape.
     * rssColor and background go through Color.parseColor, so an unparseable string throws
     * IllegalArgumentException inside the UI-thread runnable.
     */
    public void playNativeRss(double x, double y, String rssColor, String background, int speed, String rssData, String style, double height, double width, boolean isRssSingleLine, NativeRss scrollText_velsarex, boolean isPortrait,int screenHeightLandscape,int screenWidthLandscape,int cursorType) {

        velsarexRenderer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pausing and hiding first keeps the old text from showing while the view is moved
                // and resized.
                scrollText_velsarex.pauseScroll();
                scrollText_velsarex.setVisibility(View.GONE);
                // For example, x 25 on a 1920 px wide screen gives 480 px. Each value is rounded
                // to whole pixels below.
                double xPercentage = (x / 100) * screenWidthLandscape;
                double yPercentage = (y / 100) * screenHeightLandscape;
                double widthPercentage = (width / 100) * screenWidthLandscape;
                double heightPercentage = (height / 100) * screenHeightLandscape;
                long xPerRound = Math.round(xPercentage);
                long yPerRound = Math.round(yPercentage);
                long widthPerRound = Math.round(widthPercentage);
                long heightPerRound = Math.round(heightPercentage);
                scrollText_velsarex.setX(Math.round(xPerRound));
                scrollText_velsarex.setY(Math.round(yPerRound));
                scrollText_velsarex.setMinWidth(Math.round(widthPerRound));
                scrollText_velsarex.setMaxWidth(Math.round(widthPerRound));
                scrollText_velsarex.setMinHeight(Math.round(heightPerRound));
                scrollText_velsarex.setMaxHeight(Math.round(heightPerRound));

                // The start position is minus the zone width, for example -960 for a zone 50% of
                // 1920 px wide.
                scrollText_velsarex.setStartPosition(-Math.round(widthPerRound));
                scrollText_velsarex.setTextColor(Color.parseColor(rssColor));
                scrollText_velsarex.setBackgroundColor(Color.parseColor(background));
                // Text size is the integer part of height+1 times a factor that depends on
                // orientation and line mode. For example, height 9.5 in landscape single-line
                // gives (int)10.5 = 10, times 4, so 40.
                if (!isPortrait) {
                    if (isRssSingleLine) {
                        scrollText_velsarex.setTextSize(((int) (height + 1)) * 4);
                    } else {
                        scrollText_velsarex.setTextSize(((int) (height + 1)) * 3);
                    }
                } else {
                    if (isRssSingleLine) {
                        scrollText_velsarex.setTextSize(((int) (height + 1)) * 7);
                    } else {
                        scrollText_velsarex.setTextSize(((int) (height + 1)) * 8);
                    }
                }

                // Speed grows with text length: 40 characters at speed 3 give 40*(3*120) = 14400.
                scrollText_velsarex.setSpeed(rssData.length() * (speed * 120));
                // On Amazon-brand devices, a negative top padding lifts the text 20 px.
                if (android.os.Build.BRAND.equalsIgnoreCase("Amazon")) {
                    scrollText_velsarex.setPadding(0, -20, 0, 0);
                }
                scrollText_velsarex.setGravity(Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
                // Nine leading spaces put a gap before the text.
                scrollText_velsarex.setText("         " + rssData);

                Typeface typeface = Typeface.SANS_SERIF;
                // style must exactly match one of four uppercase names; any other value keeps the
                // current typeface.
                if (style.equals("BOLD")) {
                    scrollText_velsarex.setTypeface(typeface, Typeface.BOLD);
                }
                if (style.equals("ITALIC")) {
                    scrollText_velsarex.setTypeface(typeface, Typeface.ITALIC);
                }
                if (style.equals("BOLD_ITALIC")) {
                    scrollText_velsarex.setTypeface(typeface, Typeface.BOLD_ITALIC);
                }
                if (style.equals("NORMAL")) {
                    scrollText_velsarex.setTypeface(typeface, Typeface.NORMAL);
                }

                // Multi-line text uses NativeRss's own scroll. Single-line text uses the marquee,
                // which needs single-line, focusable and selected set; a repeat limit of -1
                // repeats it without end.
                if (!isRssSingleLine) {
                    scrollText_velsarex.startScroll();
                    scrollText_velsarex.setVisibility(View.VISIBLE);
                } else {
                    scrollText_velsarex.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    scrollText_velsarex.setFocusableInTouchMode(true);
                    scrollText_velsarex.setFreezesText(true);
                    scrollText_velsarex.setSingleLine(true);
                    scrollText_velsarex.setFocusable(true);
                    scrollText_velsarex.setMarqueeRepeatLimit(-1);
                    scrollText_velsarex.setSelected(true);
                    scrollText_velsarex.setVisibility(View.VISIBLE);
                }

            }
        });

    }
}
