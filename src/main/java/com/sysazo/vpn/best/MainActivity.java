/*
 * Drives the main VPN screen: the selected server, the start button, the current IP and traffic
 * speeds, all backed by a VpnManager. onCreate calls initViews, which creates vpnManager and
 * starts the billing connection. It then fills in the server info or opens server selection,
 * registers the state, traffic and result listeners, and finally refreshes the IP and server state
 * and checks for auto-connect. connect() sets CONNECTING and starts the primary ripple.
 * onStateChanged later sets the final button state and refreshes the IP 500 ms after each change.
 * The static realIp caches the disconnected IP across instances.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sysazo.vpn.best.rating.RatingHelper;
import com.sysazo.vpn.best.view.GradientRippleBackground;
import com.sysazo.vpn.best.view.StartButton;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.f;
import de.blinkt.openvpn.i;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;
import de.blinkt.openvpn.p;
import de.blinkt.openvpn.VpnLocation;
import de.blinkt.openvpn.VpnManager;
import de.blinkt.openvpn.VpnStateListener;
import de.alrolin.best.AnalyticsLogger;
import de.alrolin.best.TrialHelper;

import java.util.List;

public class MainActivity extends Activity {

    /**
     * Created in initViews. Every lifecycle method and listener uses it, so initViews must run
     * before them, which onCreate ensures.
     */
    private VpnManager vpnManager;

    /**
     * Intent action compared in checkAutoConnect; the static block assigns it after passing the
     * same literal to p.f.
     */
    public static final String autoConnectAction;

    static {
        p.f("dG37ZGnczeAqIGSMeMzAaRLsLoqrWywL4rUPDwiDNHRr3YJ0DL");
        autoConnectAction = "dG37ZGnczeAqIGSMeMzAaRLsLoqrWywL4rUPDwiDNHRr3YJ0DL";
    }

    /**
     * Static, so it survives new instances. It holds the last IP seen while
     * vpnManager.isConnected() was false, and updateIpInfo reuses it instead of doing a new lookup.
     */
    static String realIp;
    StartButton startButton;
    TextView disconnectedHint;
    TextView serverNameText;
    TextView serverCountText;
    TextView realIpText;
    TextView ipLabelText;
    TextView downloadText;
    TextView uploadText;
    ImageView flagImage;
    ImageView settingsButton;
    TextView serverIpText;
    GradientRippleBackground primaryRipple;
    GradientRippleBackground secondaryRipple;
    ConstraintLayout serverSelector;
    /**
     * Made visible by updateServerState when no n.v value is stored, and hidden otherwise.
     */
    LinearLayout noServerLayout;

    RelativeLayout premiumLayout;

    /**
     * Built in initViews. The traffic listener checks it for null and falls back to stopping
     * immediately.
     */
    private BillingClient billingClient;

    /**
     * Hidden in onStart once l.a reports n.F set; onBillingSetupFinished writes that value from
     * p.a(billingClient).
     */
    LinearLayout adLayout;


    /**
     * Channels exist only from API 26, so older versions skip this. The id "myChannelID" must
     * match the one given to NotificationCompat.Builder in showNotification. showNotification
     * calls this on every traffic update, and creating an existing channel again is allowed.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("myChannelID", "My Background Service", NotificationManager.IMPORTANCE_HIGH);
            nc.setLightColor(Color.BLUE);
            nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(nc);
        }

    }

    /**
     * Uses findViewById, so it must run after setContentView, as onCreate does.
     */
    private void initViews() {
        startButton = findViewById(R.id.fab);
        disconnectedHint = findViewById(R.id.disconnectedHint);
        serverNameText = findViewById(R.id.serverNameText);
        serverCountText = findViewById(R.id.totalServerText);
        flagImage = findViewById(R.id.selectedFlagImage);
        realIpText = findViewById(R.id.realIpText);
        ipLabelText = findViewById(R.id.ipLabelText);
        downloadText = findViewById(R.id.downloadText);
        uploadText = findViewById(R.id.uploadText);
        serverIpText = findViewById(R.id.serverIpText);
        primaryRipple = findViewById(R.id.primary_gradient_ripple);
        secondaryRipple = findViewById(R.id.secondary_gradient_ripple);
        serverSelector = findViewById(R.id.server_layout);
        noServerLayout = findViewById(R.id.noServerLayout);
        settingsButton = findViewById(R.id.settingsButton);
        premiumLayout = findViewById(R.id.premiumLayout);
        adLayout = findViewById(R.id.adLayout);

        vpnManager = new VpnManager(this,getApplicationContext());

        // The Billing library requires enablePendingPurchases() before build().
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                // Every purchase update is handed to p.a as is; nothing else here reacts to it.
                p.a(billingResult, list);
            }
        });

        billingClient = builder.build();

        // startConnection answers asynchronously. When setup finishes, p.b reports back through f:
        // a() refreshes the server state. a(String) with n.o clears the n.v value and then
        // refreshes, so noServerLayout becomes visible. The result of p.a(billingClient) is then
        // stored under n.F for onStart to read.
        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                p.b(getApplicationContext(), billingClient, new f() {
                                    @Override
                                    public void a() {
                                        updateServerState();
                                    }

                                    @Override
                                    public void a(String purchaseTime) {
                                        if (purchaseTime.equals(n.o)) {
                                            l.a(getApplicationContext(), n.v, (String) null);
                                            updateServerState();
                                        }
                                    }
                                });
                                l.a(getApplicationContext(), n.F, p.a(billingClient));
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                            }
                        }
        );

        premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_PREMIUM_MAIN);

                TrialHelper.openPremium(MainActivity.this);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }
        });

        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        // premiumLayout is hidden only when p.f is true and the n.z flag is false; otherwise it
        // keeps the visibility the layout gives it.
        if (p.f(getApplicationContext()) && !l.a(getApplicationContext(), n.z)) {
            premiumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts its work with runOnUiThread, so callers such as the billing callbacks can call it from
     * any thread. A null n.v value shows noServerLayout, and p.d receives the value, null
     * included.
     */
    public void updateServerState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String accountTime = l.d(getApplicationContext(), n.v);

                if (accountTime != null) {
                    noServerLayout.setVisibility(View.GONE);
                } else {
                    noServerLayout.setVisibility(View.VISIBLE);
                }
                serverIpText.setText(p.d(accountTime));
            }
        });

    }

    /**
     * Dereferences VpnLocation.getSelected(...) four times, so callers must make sure a server is
     * stored.
     */
    public void updateServerInfo() {
        // Switches the server name, count and flag to visible and hides disconnectedHint before
        // filling them in.
        setConnectedViews(true);
        serverNameText.setText(VpnLocation.getSelected(getApplicationContext()).name);
        serverCountText.setText("Servers: " + VpnLocation.getSelected(getApplicationContext()).serverCount);
        p.loadImage(VpnLocation.getSelected(getApplicationContext()).getFlagUrl(), flagImage);
        startButton.setImage(VpnLocation.getSelected(getApplicationContext()).getFlagUrl());
    }

    /**
     * Connects only for autoConnectAction, only when isRunning() or isConnected() is false, and
     * only when a server is stored.
     */
    public void checkAutoConnect() {
        // getIntent() is the launching intent; a null action, as from a plain start, skips
        // auto-connect.
        String action = getIntent().getAction();
        if (action != null && action.equals(autoConnectAction)) {
            if (!vpnManager.isRunning() || !vpnManager.isConnected()) {
                if (VpnLocation.getSelected(getApplicationContext()) != null)
                    connect();
            }
        }
    }

    public void openServerSelection() {


        AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_LOCATION);
        Intent intent = new Intent(getApplicationContext(), SelectServerActivity.class);
        // Request code 9999 routes the result to the first branch of onActivityResult, where
        // resultCode 11 means a new server was chosen.
        startActivityForResult(intent, 9999);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs the same vpnManager.cancelAttempt() that connect issues before every new attempt.
        vpnManager.cancelAttempt();
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9999) {
            // New server chosen: reset vpnManager, refresh the labels, call disconnect() if
            // isConnected() is true, then reconnect.
            if (resultCode == 11) {
                vpnManager.cancelAttempt();

                updateServerInfo();
                if (vpnManager.isConnected())
                    vpnManager.disconnect();

                // connect() runs on the UI thread 200 ms after disconnect() has been issued. An
                // interrupt only cuts the wait short, and connect still runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        });

                    }
                }).start();

            }
        } else if (requestCode == 8888) {
            // For request 8888, result 11 refreshes the server state and connects if a server is
            // stored, using the same test as checkAutoConnect; result 22 hands the data to
            // TrialHelper.handleResult.
            if (resultCode == 11) {
                updateServerState();
                if (!vpnManager.isRunning() || !vpnManager.isConnected()) {
                    if (VpnLocation.getSelected(getApplicationContext()) != null)
                        connect();
                }

            } else if (resultCode == 22) {

                TrialHelper.handleResult(this, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Points OpenVPNService's notification at this activity; the traffic listener repeats this
        // on every update.
        OpenVPNService.setNotificationActivityClass(MainActivity.class);
        initViews();

        VpnLocation server = VpnLocation.getSelected(getApplicationContext());
        // With no stored server the server views are hidden and selection opens at once; a result
        // of 11 from there fills them through updateServerInfo.
        if (server == null) {
            setConnectedViews(false);
            openServerSelection();
        } else {
            updateServerInfo();
        }


        vpnManager.setStateListener(new VpnStateListener() {
            @Override
            public void onAttemptFailed(boolean running) {
                // A failed attempt that leaves the service running is followed by disconnect(); a
                // failed attempt that is not running needs nothing.
                if (running) {
                    vpnManager.disconnect();
                }
            }

            @Override
            public void onStateChanged(boolean isConnected) {

                if (isConnected) {
                    // CONNECTED swaps the ripples: the secondary one starts and the primary one,
                    // started by connect(), stops.
                    startButton.setRealVpnState(StartButton.VpnState.CONNECTED);
                    secondaryRipple.startRippleAnimation();
                    primaryRipple.stopRippleAnimation();

                    // Refresh the IP shortly after the state change
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After the 500 ms wait, updateIpInfo runs on the UI thread. With
                            // isConnected() true it always does a fresh lookup and labels the
                            // result "VPN IP:".
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateIpInfo();
                                }
                            });
                        }
                    }).start();


                } else {

                    // While isConnecting() is true, a false state leaves the button and ripples as
                    // they are.
                    if (!vpnManager.isConnecting()) {


                        if (primaryRipple.isRippleAnimationRunning()) {
                            primaryRipple.stopRippleAnimation();
                        }

                        if (secondaryRipple.isRippleAnimationRunning()) {
                            secondaryRipple.stopRippleAnimation();
                        }
                        startButton.setRealVpnState(StartButton.VpnState.DISCONNECTED);

                        // The disconnected balloon appears only on this branch, not while a
                        // connection is still being set up.
                        TrialHelper.showBalloon(getApplicationContext(), n.DISCONNECTED_TEXT, startButton);

                        // Refresh the IP shortly after the state change
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateIpInfo();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });


        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while CONNECTING. Logs n.EVENT_CONNECT_FREE when no n.v value is
                // stored, otherwise n.EVENT_CONNECT_PREMIUM.
                if (startButton.getCurrentState() != StartButton.VpnState.CONNECTING) {
                    String accountTime = l.d(getApplicationContext(), n.v);
                    if (accountTime == null)
                        AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_CONNECT_FREE);
                    else
                        AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_CONNECT_PREMIUM);

                    if (!vpnManager.isConnected()) {
                        connect();
                    } else {
                        // DISCONNECTING is shown as soon as disconnect() is requested. DISCONNECTED
                        // comes later from listener onStateChanged(false).
                        startButton.setRealVpnState(StartButton.VpnState.DISCONNECTING);
                        vpnManager.disconnect();
                    }
                }
            }
        });

        serverSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServerSelection();
            }
        });


        // First IP refresh, before the traffic and result listeners exist. With realIp already
        // cached and no connection, no lookup is made.
        updateIpInfo();

        vpnManager.setTrafficListener(new VpnManager.TrafficListener() {
            @Override
            public void onTraffic(long inApp, long outApp, final long downloadSpeed, final long uploadSpeed) {
                if (vpnManager.isConnected() && vpnManager.isRunning()) {
                    // When p.h is false and p.g is true, the connection is ended and the
                    // account-expired alert is shown instead of updating the notification. Either
                    // way this is checked only while both isConnected() and isRunning() are true.
                    if (!p.h(getApplicationContext()) && p.g(getApplicationContext())) {

                        if (billingClient != null) {

                            // With a billing client the stop waits for p.b: only a(String) stops
                            // the connection, and a() does nothing, so the connection stays up on
                            // that path.
                            p.b(getApplicationContext(), billingClient, new f() {
                                @Override
                                public void a() {

                                }

                                @Override
                                public void a(String purchaseTime) {
                                    // stop() then cancelAttempt(); the n.o branch in connect calls
                                    // them the other way round.
                                    vpnManager.stop();
                                    vpnManager.cancelAttempt();

                                    TrialHelper.showAlert(getApplicationContext(), AlertActivity.accountExpiredAction);

                                }
                            });


                        } else {

                            vpnManager.stop();

                            vpnManager.cancelAttempt();

                            TrialHelper.showAlert(getApplicationContext(), AlertActivity.accountExpiredAction);
                        }
                    } else {
                        // status_notification is filled in this order: inbound total, halved
                        // download speed, outbound total, halved upload speed. The totals use
                        // si=false and the speeds si=true.
                        String message = String.format(getString(R.string.status_notification), OpenVPNService.humanReadableByteCount(inApp, false, getResources()),
                                OpenVPNService.humanReadableByteCount(downloadSpeed / 2, true, getResources()), OpenVPNService.humanReadableByteCount(outApp, false, getResources()),
                                OpenVPNService.humanReadableByteCount(uploadSpeed / 2, true, getResources()));

                        showNotification(message);
                    }
                }

                OpenVPNService.setNotificationActivityClass(MainActivity.class);


                // The speed labels update on every tick, connected or not, through runOnUiThread,
                // so it does not matter which thread delivers onTraffic.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadText.setText(OpenVPNService.humanReadableByteCount(downloadSpeed / 2, true, getApplicationContext().getResources()));
                        uploadText.setText(OpenVPNService.humanReadableByteCount(uploadSpeed / 2, true, getApplicationContext().getResources()));
                    }
                });

            }
        });


        vpnManager.setResultListener(new VpnManager.ResultListener() {
            @Override
            public void onConnected(String message) {

                // With no stored server, a successful connect shows no balloon and never reaches
                // the rating logic.
                VpnLocation server = VpnLocation.getSelected(getApplicationContext());
                if (server != null) {
                    server.getAddress();

                    TrialHelper.showBalloon(getApplicationContext(), n.CONNECTED_TO_TEXT + server.name + " !!!", startButton, new com.skydoves.balloon.OnBalloonDismissListener() {
                        @Override
                        public void onBalloonDismiss() {
                            // The first completed balloon only sets n.RATING_ASKED_KEY. Every
                            // later one opens the rating dialog.
                            if (l.a(getApplicationContext(), n.RATING_ASKED_KEY)) {
                                RatingHelper.showRatingDialog(getApplicationContext());
                            } else {
                                l.a(getApplicationContext(), n.RATING_ASKED_KEY, true);
                            }

                        }
                    });
                }
            }

            @Override
            public void onFailed(String message) {

                // Only a balloon is shown on failure. The button and ripples are reset through
                // onStateChanged or onAttemptFailed, not here.
                TrialHelper.showBalloon(getApplicationContext(), n.CONNECTION_FAILED_TEXT, startButton);
            }
        });

        // Runs last, after all listeners are registered, so the state changes of an auto-connect
        // started by checkAutoConnect reach them.
        updateServerState();
        checkAutoConnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause() and resume() are paired with pause and resume.
        vpnManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vpnManager.resume();
        // p.b receives billingClient on every resume, after vpnManager.resume().
        p.b(billingClient);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The account is checked on every start, before the ad flag is read.
        TrialHelper.checkAccount(this);

        // n.F is written only when billing setup finishes, which is asynchronous, so a value set
        // after this runs takes effect on the next onStart.
        if (l.a(getApplicationContext(), n.F)) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no stored server this opens selection instead. Otherwise it calls cancelAttempt(), starts
     * the ripple, sets CONNECTING, then starts and handles the result.
     */
    public void connect() {

        if (VpnLocation.getSelected(getApplicationContext()) != null) {

            // The connecting balloon is shown before the server check passes into cancelAttempt
            // and the state change.
            TrialHelper.showBalloon(getApplicationContext(), n.CONNECTING_TEXT, startButton);


            vpnManager.cancelAttempt();

            primaryRipple.startRippleAnimation();
            startButton.setRealVpnState(StartButton.VpnState.CONNECTING);

            // The i callback receives a single string that is compared with equals against n.o,
            // n.TOO_MANY_CONNECTIONS and n.INVALID_ACCOUNT.
            vpnManager.connect(new i() {
                @Override
                public void a(String purchaseTime) {
                    // premiumLayout is made visible for every result. Values other than n.o,
                    // n.TOO_MANY_CONNECTIONS and n.INVALID_ACCOUNT do nothing else.
                    premiumLayout.setVisibility(View.VISIBLE);

                    // n.o clears the stored value through p.a(..., null), stops the connection and
                    // opens premium. n.TOO_MANY_CONNECTIONS calls p.endSession. n.INVALID_ACCOUNT
                    // re-checks the account.
                    if (purchaseTime.equals(n.o)) {
                        AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_CONNECT_NO_TIME);
                        p.a(getApplicationContext(), (String) null);
                        updateServerState();

                        vpnManager.cancelAttempt();
                        vpnManager.stop();
                        TrialHelper.openPremium(MainActivity.this);
                    } else if (purchaseTime.equals(n.TOO_MANY_CONNECTIONS)) {

                        Toast.makeText(getApplicationContext(), "Too many connection !", Toast.LENGTH_LONG).show();
                        p.endSession(getApplicationContext());
                    } else if (purchaseTime.equals(n.INVALID_ACCOUNT)) {

                        Toast.makeText(getApplicationContext(), "Invalid Account !", Toast.LENGTH_LONG).show();
                        TrialHelper.checkAccount(MainActivity.this);
                    }
                }
            });
        } else {
            openServerSelection();
        }
    }


    /**
     * Always called on the UI thread here: from onCreate directly, or through runOnUiThread after
     * the 500 ms delays.
     */
    public void updateIpInfo() {


        // The cache is used only when isConnected() is false. A lookup stores its result in realIp
        // only if isConnected() is still false when it answers. So the first disconnected lookup
        // fills the cache, and later ones reuse it.
        if (!vpnManager.isConnected() && realIp != null) {
            ipLabelText.setText("Real IP:");
            realIpText.setText(realIp);
        } else {
            p.fetchIp(getApplicationContext(), new p.IpCallback() {
                @Override
                public void onResult(String ip) {

                    if (vpnManager.isConnected()) {
                        ipLabelText.setText("VPN IP:");
                    } else {
                        ipLabelText.setText("Real IP:");
                        realIp = ip;
                    }

                    realIpText.setText(ip);
                }

                @Override
                public void onError(String error) {
                    // On error only a long toast appears; the label and IP text keep their
                    // previous values and realIp is unchanged.
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * true shows the server name, count and flag and hides the hint; false does the reverse.
     * INVISIBLE keeps each view's space, so the layout does not shift between the two states.
     */
    public void setConnectedViews(boolean serverShown) {
        if (!serverShown) {
            disconnectedHint.setVisibility(View.VISIBLE);
            serverNameText.setVisibility(View.INVISIBLE);
            serverCountText.setVisibility(View.INVISIBLE);
            flagImage.setVisibility(View.INVISIBLE);
        } else {
            disconnectedHint.setVisibility(View.INVISIBLE);
            serverNameText.setVisibility(View.VISIBLE);
            serverCountText.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.VISIBLE);
        }
    }

    private void showNotification(String outString) {
        // No notification is posted without a stored server. Otherwise the channel, RemoteViews
        // and builder are rebuilt on each traffic update.
        VpnLocation server = VpnLocation.getSelected(getApplicationContext());
        if (server != null) {

            createNotificationChannel();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.extended_notification);

            expandedView.setTextViewText(R.id.serverText, server.name);
            expandedView.setTextViewText(R.id.connectionInfo, outString);

            // Tapping the notification opens MainActivity with the extra PAGE="graph".
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            Intent intent = new Intent(this.getBaseContext(), MainActivity.class);
            intent.putExtra("PAGE", "graph");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "myChannelID")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContent(expandedView)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            Notification notification = builder.build();
            // The fixed id 2 makes each traffic update replace one notification instead of adding
            // another. p.loadImage below is passed the same id.
            notificationManager.notify(2, builder.build());

            p.loadImage(server.getFlagUrl(), expandedView, R.id.flag, 2, notification);
        }

    }
}
