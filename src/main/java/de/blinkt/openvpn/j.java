package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN manager: asks the backend to connect the stored location, runs the engine with the
 * returned config and reports state, results and traffic to its listeners on the main thread.
 */
public class j {
    public interface g {
        void a(String message);

        void b(String error);
    }

    public interface h {
        void a(long in, long out, long inDiff, long outDiff);
    }

    private static final long CONNECT_TIMEOUT = 30000;
    private static final long TRAFFIC_INTERVAL = 2000;

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private k stateListener;
    private g resultListener;
    private h trafficListener;
    private OpenVPNService engine;
    private int attempt;
    private boolean connecting;
    private boolean connected;
    private boolean paused;
    private long lastIn;
    private long lastOut;

    public j(Activity activity, Context ctx) {
        this.ctx = ctx;
    }

    public void a(k listener) {
        stateListener = listener;
    }

    public void a(g listener) {
        resultListener = listener;
    }

    public void a(h listener) {
        trafficListener = listener;
    }

    /** Asks the backend to connect the stored location; cb gets the status of every answer. */
    public void a(final i cb) {
        final int id = ++attempt;
        connecting = true;
        Map<String, String> params = new HashMap<>();
        params.put("a", l.d(ctx, n.t));
        params.put("b", b.c(ctx).a);
        p.a(ctx, n.a + "api/connect", params, new o() {
            @Override
            public void a(String body) {
                if (id != attempt) return;
                try {
                    JSONObject reply = new JSONObject(body);
                    String status = reply.getString("a");
                    if (status.equals("OK")) {
                        startEngine(id, reply.getString("b"));
                    } else {
                        connecting = false;
                    }
                    cb.a(status);
                    // A refused attempt is over: the state goes back to disconnected.
                    if (!status.equals("OK")) deliverState();
                } catch (JSONException e) {
                    fail(e.getMessage());
                }
            }

            @Override
            public void b(String error) {
                if (id == attempt) fail(error);
            }
        });
    }

    private void startEngine(final int id, String config) {
        if (engine != null) engine.stop();
        final OpenVPNService[] started = new OpenVPNService[1];
        started[0] = new OpenVPNService(config, new OpenVPNService.StateListener() {
            @Override
            public void stateChanged(final boolean up, final String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Events of an engine that was replaced are dropped.
                        if (started[0] == engine) onEngineState(up, message);
                    }
                });
            }
        });
        engine = started[0];
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (id == attempt && connecting) fail("Connection timed out");
            }
        }, CONNECT_TIMEOUT);
        engine.start();
    }

    private void onEngineState(boolean up, String message) {
        if (up) {
            connecting = false;
            connected = true;
            lastIn = 0;
            lastOut = 0;
            deliverState();
            if (resultListener != null && !paused) resultListener.a(message);
            handler.postDelayed(traffic, TRAFFIC_INTERVAL);
        } else {
            connected = false;
            handler.removeCallbacks(traffic);
            if (connecting) fail(message);
            else deliverState();
        }
    }

    /** The attempt failed: listeners hear of it, and a running engine is reported for stopping. */
    private void fail(String error) {
        connecting = false;
        if (paused) return;
        if (resultListener != null) resultListener.b(error);
        if (stateListener == null) return;
        if (b()) stateListener.a(true);
        else stateListener.b(false);
    }

    private void deliverState() {
        if (stateListener != null && !paused) stateListener.b(connected);
    }

    private final Runnable traffic = new Runnable() {
        @Override
        public void run() {
            if (!connected || engine == null) return;
            long in = engine.getBytesIn();
            long out = engine.getBytesOut();
            if (trafficListener != null && !paused) trafficListener.a(in, out, in - lastIn, out - lastOut);
            lastIn = in;
            lastOut = out;
            handler.postDelayed(this, TRAFFIC_INTERVAL);
        }
    };

    /** True while an attempt runs. */
    public boolean e() {
        return connecting;
    }

    /** True while the engine runs. */
    public boolean b() {
        return engine != null && engine.isRunning();
    }

    /** True while the tunnel is connected. */
    public boolean c() {
        return connected;
    }

    /** Disconnects the tunnel; DISCONNECTED follows through k.b(false). */
    public void d() {
        if (engine != null) engine.stop();
    }

    /** Stops the engine. */
    public void i() {
        d();
    }

    /** Drops the attempt in progress: its answer is ignored. */
    public void a() {
        attempt++;
        connecting = false;
    }

    public void f() {
        paused = true;
    }

    public void g() {
        paused = false;
        deliverState();
    }
}
