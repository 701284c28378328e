package com.sysazo.vpn.best;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.b;

/**
 * Only calls b.a with callbacks that do nothing. No layout is set.
 */
public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        b.a(getApplicationContext(), new de.blinkt.openvpn.a.b() {
            @Override
            public void a(String s) {

            }

            @Override
            public void a() {

            }
        });

    }
}
