/*
 * Lists the device's TV inputs and switches to one by starting a view intent on that input's
 * passthrough channel URI. It records in the inherited playingHDMI flag that a passthrough input
 * is now playing. When the TV input service is unavailable, both methods do nothing beyond
 * returning an empty list.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import velsarex.digital.signage.GlobalVariables;

public class TvInputSwitcher extends GlobalVariables {
    private static final String TAG = "Velsarex";

    private Context mContext;
    private TvInputManager mTvInputManager;

    public  TvInputSwitcher(Context context) {
        mContext = context;
        mTvInputManager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
    }

    
    /**
     * Only an id found in the current input list is switched to; an unknown id changes nothing,
     * including the flag. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
     * activity.
     */
    public void switchToInput(String inputId) {
        if (mTvInputManager != null) {
            for (TvInputInfo info : mTvInputManager.getTvInputList()) {
                if (info.getId().equals(inputId)) {
                    // Known input: switch to its passthrough channel
                    Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    mContext.startActivity(intent);
                    playingHDMI=true;
                    break;
                }
            }
        }
    }

    /**
     * Returns an empty list rather than null when the TV input service is absent.
     */
    public List<TvInputInfo> getTvInputList() {
        if (mTvInputManager != null) {
            return mTvInputManager.getTvInputList();
        }
        return new ArrayList<>();
    }
}
