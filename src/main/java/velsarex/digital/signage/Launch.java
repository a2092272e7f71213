/*
 * Opens the Velsarex player activity, then finishes, so this launcher activity does not stay
 * behind it on the back stack.
 */
package velsarex.digital.signage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the player and finishes.
 */
public class Launch extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Velsarex.class));
        finish();
    }
}
