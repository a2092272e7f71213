package velsarex.digital.signage.NativeLibraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/** A TextView whose text runs across it from right to left, pass after pass. */
public class NativeRss extends TextView {
    private Scroller scroller;
    private int passDuration = 10000;
    private int startX = 0;
    private boolean paused = true;

    public NativeRss(Context context) {
        super(context);
    }

    public NativeRss(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Time in ms of one pass, from the start position until the end of the text has left the view. */
    public void setSpeed(int duration) {
        passDuration = duration;
    }

    /** Scroll x a pass starts at; -width starts the text at the right edge of a view that wide. */
    public void setStartPosition(int x) {
        startX = x;
    }

    /** Starts a pass from the start position; passes then repeat until pauseScroll(). */
    public void startScroll() {
        setHorizontallyScrolling(true);
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        int textWidth = (int) getPaint().measureText(getText().toString());
        scroller.startScroll(startX, 0, textWidth - startX, 0, passDuration);
        paused = false;
        invalidate();
    }

    /** Stops the text where it is. */
    public void pauseScroll() {
        if (scroller == null || paused) {
            return;
        }
        paused = true;
        scroller.forceFinished(true);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && scroller.isFinished() && !paused) {
            startScroll();
        }
    }
}
