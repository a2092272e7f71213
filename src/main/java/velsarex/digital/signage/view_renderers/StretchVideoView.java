/*
 * A VideoView whose measured size comes from a stored width and height rather than the video's own
 * proportions, so the video can be stretched to a zone. changeVideoSize, setWidth or setHeight
 * supply the size, and onMeasure applies it while isAspect is false. It also sets the volume of a
 * given MediaPlayer and, when enabling sound, the device's music stream volume.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {
    /**
     * Both sizes start at 0, so the view measures 0x0 until a size is set.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    Context context;
    /**
     * Starts false, which selects the stored-size measuring in onMeasure.
     */
    boolean isAspect=false;

    /**
     * The one- and two-argument constructors store context, which enableSound reads for the audio
     * service.
     */
    public StretchVideoView(Context context) {
        this(context, null);
        this.context=context;
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context=context;
    }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While isAspect is false, the parent's measure specs are ignored and the stored size is
        // used as is.
        if(isAspect == false){
            setMeasuredDimension(mVideoWidth, mVideoHeight);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * setFixedSize sets the surface buffer to the new size. forceLayout and invalidate make the
     * next layout pass remeasure and redraw.
     */
    public void changeVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        forceLayout();
        invalidate();
    }

    /**
     * Player volume is the percentage as a fraction, and the music stream is set to the same share
     * of its maximum. For example, 40% with a maximum of 15 gives 40*15/100 = 6 in integer math.
     * Looping is turned on as well.
     */
    public void enableSound(int volumeLevelPercentageValue,MediaPlayer mPlayer){
        float value = volumeLevelPercentageValue / 100f;
        mPlayer.setVolume(value, value);
        mPlayer.setLooping(true);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int musicMaxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int musicLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevelPercentageValue * musicMaxValue / 100, AudioManager.FLAG_PLAY_SOUND);

    }

    /**
     * Silences only this player and keeps it looping; the system music volume is left as it was.
     */
    public void muteSound(int volumeLevelPercentageValue,MediaPlayer mPlayer){
        mPlayer.setVolume(0,0);
        mPlayer.setLooping(true);
    }

    /**
     * Unlike changeVideoSize, this only stores the value; it takes effect at the next measure
     * pass.
     */
    public void setHeight(int height){
        mVideoHeight=height;
    }

    public void setWidth(int width){
        mVideoWidth=width;
    }
}
