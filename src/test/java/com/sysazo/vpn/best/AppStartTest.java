/*
 * Smoke test that the launcher entry resolves to SplashActivity and that every activity can be
 * created, started and resumed with its layout in place. Each activity is checked through one view
 * id from its layout; MActivity must finish at once, and AlertActivity must show a dialog for each
 * of its two actions.
 */
package com.sysazo.vpn.best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.close();
    }

    @Test
    public void launcherIsSplashAndEveryActivityOpensWithItsLayout() throws Exception {
        // The launch intent comes from the package manager, so the manifest's launcher entry is
        // covered too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sysazo.vpn.best");
        Activity splash = AppHost.open(launch);
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(splash.findViewById(R.id.app_logo));
        assertNotNull(AppHost.open(SignUpActivity.class).findViewById(R.id.emailInput));
        assertNotNull(AppHost.open(MainActivity.class).findViewById(R.id.fab));
        assertNotNull(AppHost.open(SelectServerActivity.class).findViewById(R.id.server_list));
        assertNotNull(AppHost.open(SettingActivity.class).findViewById(R.id.logout_card));
        assertNotNull(AppHost.open(PurchaseAcitivity.class).findViewById(R.id.subscribe_button));
        // MActivity must already be finishing right after setup.
        assertTrue(AppHost.open(MActivity.class).isFinishing());
        // TestActivity is only opened; the check is that setup does not throw.
        AppHost.open(TestActivity.class);
        for (String action : new String[]{AlertActivity.sessionExpiredAction, AlertActivity.accountExpiredAction}) {
            AppHost.open(new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class).setAction(action));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Exactly two dialogs in all: no other activity opened here may show one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
