/*
 * Drives MainActivity's start button through whole VPN sessions against the backend, checking
 * states, screen texts, the notification, rejected and failed attempts, reconnects and running out
 * of time. setUp gets a fresh context and backend handle from AppHost, opens TestActivity until
 * the server list is cached and selects its first location, so every connect goes there unless a
 * test picks another. The helpers build on one another: account prepares an account and its token,
 * and connected opens MainActivity, clicks and waits for CONNECTED. Tests that change the
 * BackendServer fields put the old values back in finally blocks.
 */
package com.sysazo.vpn.best;

import static com.sysazo.vpn.best.AppHost.open;
import static com.sysazo.vpn.best.AppHost.post;
import static com.sysazo.vpn.best.AppHost.shows;
import static com.sysazo.vpn.best.AppHost.text;
import static com.sysazo.vpn.best.AppHost.waitForStart;
import static com.sysazo.vpn.best.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.sysazo.vpn.best.view.StartButton;

import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.VpnLocation;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Context ctx;
    /**
     * Backend handle whose tunnelRemote and rewardMillis fields some tests change for one attempt
     * and then restore.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ctx = AppHost.boot();
        server = AppHost.server();
        open(TestActivity.class);
        // The selection below calls get(0), which needs a non-empty list, so setup first waits
        // until the cache exists.
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        VpnLocation.setSelected(ctx, ServerRepository.getServers(ctx).get(0).location);
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.close();
    }

    /** Signs up an account, gives it a rewarded ad's time when asked, and keeps its session. */
    private String account(boolean withTime) throws Exception {
        String token = AppHost.newAccount(AppHost.newEmail());
        // Without the reward the account has no time; the noTimeLeft test relies on this.
        if (withTime) post("api/reward", "a", token);
        // Tests later check the value l.d gives back under n.t, and a null there is how they see
        // the session dropped.
        l.a(ctx, n.t, token);
        return token;
    }

    private static StartButton button(MainActivity main) {
        return main.findViewById(R.id.fab);
    }

    private static void waitFor(MainActivity main, StartButton.VpnState state) throws InterruptedException {
        waitUntil(() -> button(main).getCurrentState() == state);
    }

    private MainActivity connected() throws Exception {
        MainActivity main = open(MainActivity.class);
        button(main).performClick();
        // CONNECTING is checked straight after the click with no waiting, so the button must
        // switch state inside performClick itself.
        assertEquals(StartButton.VpnState.CONNECTING, button(main).getCurrentState());
        waitFor(main, StartButton.VpnState.CONNECTED);
        return main;
    }

    @Test
    public void connectShowsStateIpTrafficAndNotification() throws Exception {
        account(true);
        MainActivity main = open(MainActivity.class);
        button(main).performClick();
        // Only a brief idle runs before the check, so the connecting text is seen while the
        // attempt is still under way.
        AppHost.idleFor(10);
        assertTrue(shows(n.CONNECTING_TEXT));
        waitFor(main, StartButton.VpnState.CONNECTED);
        // The first cached location is expected to be United States, as the first row in
        // LocationsTest also shows.
        waitUntil(() -> shows("Connected to United States !!!"));
        waitUntil(() -> text(main, R.id.ipLabelText).equals("VPN IP:"));
        // The rate must end in /s and must not start with 0 and a space, so the wait goes on while
        // the shown rate is still zero and ends only once traffic has flowed.
        waitUntil(() -> text(main, R.id.downloadText).endsWith("/s") && !text(main, R.id.downloadText).startsWith("0 "));
        // The session notification is looked up under id 2; applying its RemoteViews into a
        // FrameLayout inflates real views, so their texts can be read like any other view's.
        Notification notification = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        View content = notification.contentView.apply(ctx, new FrameLayout(ctx));
        assertEquals("United States", text(content, R.id.serverText));
        // Only the presence of a B in the connection info is checked, not any figure.
        assertTrue(text(content, R.id.connectionInfo).contains("B"));
    }

    @Test
    public void disconnectShowsDisconnectedAndRealIp() throws Exception {
        account(true);
        MainActivity main = connected();
        button(main).performClick();
        // DISCONNECTING is seen right after the click; the wait then covers the teardown until
        // DISCONNECTED.
        assertEquals(StartButton.VpnState.DISCONNECTING, button(main).getCurrentState());
        waitFor(main, StartButton.VpnState.DISCONNECTED);
        assertTrue(shows(n.DISCONNECTED_TEXT));
        waitUntil(() -> text(main, R.id.ipLabelText).equals("Real IP:"));
    }

    @Test
    public void noTimeLeftClearsTheTimeAndOpensPremium() throws Exception {
        account(false);
        // No reward is given, yet a value 60000 ms (one minute) ahead is written under n.v; the
        // click must still open the purchase screen and clear that value, so the local value alone
        // does not let the app connect.
        l.a(ctx, n.v, Long.toString(System.currentTimeMillis() + 60000));
        MainActivity main = open(MainActivity.class);
        button(main).performClick();
        waitForStart(PurchaseAcitivity.class);
        assertNull(l.d(ctx, n.v));
        // The no-server layout is shown while the purchase screen is opened.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noServerLayout).getVisibility());
        waitFor(main, StartButton.VpnState.DISCONNECTED);
    }

    @Test
    public void anotherOpenTunnelEndsThisSessionAndUnknownTokenChecksTheAccount() throws Exception {
        String email = AppHost.newEmail();
        AppHost.newAccount(email);
        // Logging in twice with one email gives two tokens for the same account; only mine
        // receives reward time.
        String mine = post("api/login", "a", email, "b", "password1").getJSONObject("b").getString("a");
        post("api/reward", "a", mine);
        String other = post("api/login", "a", email, "b", "password1").getJSONObject("b").getString("a");
        // The connect reply's b string is split on whitespace: fields 1 and 2 are the host and
        // port handed to Socket, and field 4 is sent as one line to open the tunnel.
        String[] config = post("api/connect", "a", other).getString("b").split("\\s+");
        // The try block keeps the other session's tunnel open for the app's whole attempt and
        // closes it before the unknown-token part.
        try (Socket tunnel = new Socket(config[1], Integer.parseInt(config[2]))) {
            OutputStream out = tunnel.getOutputStream();
            out.write((config[4] + "\n").getBytes());
            // An O as the first reply byte shows the other tunnel is really open before the app
            // tries.
            assertEquals('O', tunnel.getInputStream().read());
            l.a(ctx, n.t, mine);
            MainActivity main = open(MainActivity.class);
            button(main).performClick();
            waitUntil(() -> "Too many connection !".equals(ShadowToast.getTextOfLatestToast()));
            // After the rejection the value under n.t is null, and AlertActivity opens with the
            // session-expired action.
            assertNull(l.d(ctx, n.t));
            assertEquals(AlertActivity.sessionExpiredAction, waitForStart(AlertActivity.class).getAction());
        }

        // A token the backend never issued gives a different toast but the same session-expired
        // alert.
        l.a(ctx, n.t, "unknown");
        MainActivity main = open(MainActivity.class);
        button(main).performClick();
        waitUntil(() -> "Invalid Account !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AlertActivity.sessionExpiredAction, waitForStart(AlertActivity.class).getAction());
    }

    @Test
    public void silentTunnelEndpointFailsTheAttempt() throws Exception {
        account(true);
        String remote = server.tunnelRemote;
        // Port 0 lets the system pick any free port; this socket accepts connections but never
        // writes, so the app's handshake gets no answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            // tunnelRemote takes host and port separated by a space, the same layout the connect
            // config in the previous test is split by.
            server.tunnelRemote = "localhost " + silent.getLocalPort();
            MainActivity main = open(MainActivity.class);
            button(main).performClick();
            waitUntil(() -> {
                try {
                    // Each poll waits at most 1 ms in accept and treats the timeout as not yet;
                    // true means the app has connected to the silent port.
                    silent.setSoTimeout(1);
                    silent.accept();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // 30000 ms of idle time lets the app's wait for an answer run out, so the attempt ends
            // in DISCONNECTED with the failed text.
            AppHost.idleFor(30000);
            waitFor(main, StartButton.VpnState.DISCONNECTED);
            assertTrue(shows(n.CONNECTION_FAILED_TEXT));
        } finally {
            // Restored even when an assertion throws, so the backend field never keeps the silent
            // port.
            server.tunnelRemote = remote;
        }
    }

    @Test
    public void newLocationReconnectsAutoConnectAndRatingAfterSecondConnection() throws Exception {
        account(true);
        MainActivity main = connected();
        // 3100 ms of idle time lets the rating check run after the first connection: it must
        // record RATING_ASKED_KEY but show no dialog yet.
        AppHost.idleFor(3100);
        assertTrue(l.a(ctx, n.RATING_ASKED_KEY));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The location is set directly, then the result request from openServerSelection is
        // answered with code 11 as if a row were chosen, which makes the connected app reconnect
        // to Japan, the third location.
        VpnLocation.setSelected(ctx, ServerRepository.getServers(ctx).get(2).location);
        main.openServerSelection();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 11, null);
        waitUntil(() -> shows("Connected to Japan !!!"));
        assertEquals(StartButton.VpnState.CONNECTED, button(main).getCurrentState());
        AppHost.idleFor(3100);
        // After the second connection the same idle time must bring up the rating dialog with a
        // Rate button.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertEquals("Rate", rating.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        button(main).performClick();
        waitFor(main, StartButton.VpnState.DISCONNECTED);
        // After a manual disconnect, opening MainActivity with autoConnectAction must connect with
        // no click.
        MainActivity auto = open(new Intent(ctx, MainActivity.class).setAction(MainActivity.autoConnectAction));
        waitFor(auto, StartButton.VpnState.CONNECTED);
    }

    @Test
    public void timeRunningOutEndsTheTunnelWithTheExpiredAlert() throws Exception {
        long reward = server.rewardMillis;
        // The reward shrinks to 3000 ms so the time runs out within the test; the old value is
        // kept for the finally block.
        server.rewardMillis = 3000;
        try {
            account(true);
            MainActivity main = connected();
            // Sleeping lets the 3000 ms pass in real time; the following 2000 ms idle gives the
            // app the time to act on it.
            Thread.sleep(3000);
            AppHost.idleFor(2000);
            assertEquals(AlertActivity.accountExpiredAction, waitForStart(AlertActivity.class).getAction());
            waitFor(main, StartButton.VpnState.DISCONNECTED);
        } finally {
            server.rewardMillis = reward;
        }
    }
}
