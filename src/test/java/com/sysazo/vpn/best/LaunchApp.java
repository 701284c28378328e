/*
 * Keeps the app running on its own: each intent the last activity started is opened in turn, so
 * the app walks through its own screens until the time is up.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manifest's launcher activity against the running backend (api.base) and hosts the
 * activities it opens for launch.seconds. Not part of the test run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost.host();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // launch.seconds defaults to 30, giving 30000 ms; a system property of that name overrides
        // it.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 30);
        while (System.currentTimeMillis() < end) {
            // next is null when the package has no launcher intent or nothing new was started, and
            // then the loop only waits.
            if (next != null) {
                Activity activity = AppHost.open(next);
                System.out.println("Opened " + activity.getClass().getSimpleName() + " " + next.getAction());
            }
            // The real sleep gives background work time in real time, and the idle lets the main
            // looper deliver what it posted.
            Thread.sleep(100);
            AppHost.idleFor(100);
            next = AppHost.nextStarted();
        }
    }
}
