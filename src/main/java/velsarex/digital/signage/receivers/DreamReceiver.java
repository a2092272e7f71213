/*
 * Screen saver service that relaunches the app as soon as dreaming starts. It uses the launch
 * intent of the velsarex.digital.signage package, tagged with the extra type=screenSaverContent.
 * The dream window shows a full-screen layout, and tapping its setclick view opens the Launch
 * activity directly.
 */
package velsarex.digital.signage.receivers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.service.dreams.DreamService;
import android.view.View;
import android.widget.Toast;

import velsarex.digital.signage.Launch;
import velsarex.digital.signage.R;

public class DreamReceiver extends DreamService implements View.OnClickListener{
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        setContentView(R.layout.dream_layout);
        findViewById(R.id.setclick).setOnClickListener(this);
    }



    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        callActivity();
    }
    /**
     * Looks up the launch intent by package name; a null intent means the package has no launcher
     * activity, so only a toast is shown. NEW_TASK is required because a service has no activity
     * task to join, and SINGLE_TOP with REORDER_TO_FRONT bring an existing instance forward
     * instead of stacking another one.
     */
    private void callActivity() {
            try {
                Intent i = getPackageManager()
                        .getLaunchIntentForPackage("velsarex.digital.signage");
                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("type", "screenSaverContent");
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                } else {
                    Toast.makeText(this, "No app found to open", Toast.LENGTH_SHORT).show();
                }

            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No app found to open excep", Toast.LENGTH_SHORT).show();
            }
    }
    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
    }

    @Override
    public void onClick(View v) {
        // NEW_TASK is needed here too, because the activity is started from a service context.
        Intent intent = new Intent(DreamReceiver.this, Launch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
