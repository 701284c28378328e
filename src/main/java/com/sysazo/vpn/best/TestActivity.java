package com.sysazo.vpn.best;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.callback.ConfigCallback;

/**
 * Only fetches the location list, with callbacks that do nothing. No layout is set.
 */
public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ServerRepository.fetchServers(getApplicationContext(), new ConfigCallback() {
            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onSuccess() {

            }
        });

    }
}
