package com.sysazo.vpn.best;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Closes at once without showing anything. The zero transition right after finish() suppresses
 * the exit animation.
 */
public class MActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        finish();
        overridePendingTransition(0, 0);
    }
}
