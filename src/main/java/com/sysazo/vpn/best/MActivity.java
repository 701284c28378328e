package com.sysazo.vpn.best;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Closes at once without showing anything. The zero transition in onDestroy suppresses the exit
 * animation.
 */
public class MActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
    }
}
