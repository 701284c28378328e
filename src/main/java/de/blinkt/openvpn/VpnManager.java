/*
 * Each connect gets a new attempt number; backend answers, engine events and the timeout all check
 * it or the current engine before acting, so a replaced or cancelled attempt cannot change state.
 * The connecting, connected and paused flags decide which listener hears what: pause silences
 * every listener without stopping the work, and resume re-sends the current connected state. Once
 * the tunnel is up, a repeating runnable samples byte counts every two seconds until it goes down.
 */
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
public class VpnManager {
    public interface ResultListener {
        void onConnected(String message);

        void onFailed(String error);
    }

    public interface TrafficListener {
        /**
         * in and out are engine totals; the diffs are the change since the previous sample, e.g.
         * totals of 5000 then 8000 give an inDiff of 5000, then 3000.
         */
        void onTraffic(long in, long out, long inDiff, long outDiff);
    }

    /**
     * Milliseconds an attempt may stay connecting before it fails.
     */
    private static final long CONNECT_TIMEOUT = 30000;
    private static final long TRAFFIC_INTERVAL = 2000;

    private final Context ctx;
    /**
     * Engine events and every timer run through this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnStateListener stateListener;
    private ResultListener resultListener;
    private TrafficListener trafficListener;
    private OpenVPNService engine;
    /**
     * Raised by each connect and by cancelAttempt; an answer or timer whose id no longer matches
     * is ignored.
     */
    private int attempt;
    private boolean connecting;
    private boolean connected;
    private boolean paused;
    /**
     * Totals at the previous sample; reset to 0 on each up event, so the first diff equals the
     * first total.
     */
    private long lastIn;
    private long lastOut;

    public VpnManager(Activity activity, Context ctx) {
        // Only the context is kept.
        this.ctx = ctx;
    }

    public void setStateListener(VpnStateListener listener) {
        stateListener = listener;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setTrafficListener(TrafficListener listener) {
        trafficListener = listener;
    }

    /** Asks the backend to connect the stored location; cb gets the status of every answer. */
    public void connect(final i cb) {
        // Raised before the request, so an older attempt still in flight loses its match.
        final int id = ++attempt;
        connecting = true;
        Map<String, String> params = new HashMap<>();
        params.put("a", l.d(ctx, n.t));
        // A chosen location must be stored first: getSelected returns null otherwise and reading
        // name throws NullPointerException.
        params.put("b", VpnLocation.getSelected(ctx).name);
        p.a(ctx, n.a + "api/connect", params, new o() {
            @Override
            public void a(String body) {
                if (id != attempt) return;
                try {
                    JSONObject reply = new JSONObject(body);
                    String status = reply.getString("a");
                    if (status.equals("OK")) {
                        // The engine starts before cb hears OK, and connecting stays true until
                        // the engine reports up or the attempt fails.
                        startEngine(id, reply.getString("b"));
                    } else {
                        connecting = false;
                    }
                    cb.a(status);
                    // A refused attempt is over: the state goes back to disconnected.
                    if (!status.equals("OK")) deliverState();
                } catch (JSONException e) {
                    // A body that is not JSON or lacks field a or b ends the attempt through fail.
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
        // Only one engine runs: the previous one is stopped before being replaced.
        if (engine != null) engine.stop();
        // A one-slot array lets the listener refer to its own engine, which is only assigned after
        // the listener is built.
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
        // After 30 s the attempt fails unless an up event, a failure or a newer attempt has
        // cleared it first.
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
            // An up event ends the attempt and restarts the traffic numbering from zero.
            connecting = false;
            connected = true;
            lastIn = 0;
            lastOut = 0;
            deliverState();
            if (resultListener != null && !paused) resultListener.onConnected(message);
            // Sampling begins one interval after the tunnel comes up.
            handler.postDelayed(traffic, TRAFFIC_INTERVAL);
        } else {
            connected = false;
            // Sampling stops with the tunnel; a down event during an attempt counts as its
            // failure, and any other down is a normal disconnect.
            handler.removeCallbacks(traffic);
            if (connecting) fail(message);
            else deliverState();
        }
    }

    /** The attempt failed: listeners hear of it, and a running engine is reported for stopping. */
    private void fail(String error) {
        connecting = false;
        // connecting is cleared even while paused, and the failure itself is not replayed on
        // resume.
        if (paused) return;
        if (resultListener != null) resultListener.onFailed(error);
        if (stateListener == null) return;
        if (isRunning()) stateListener.onAttemptFailed(true);
        else stateListener.onStateChanged(false);
    }

    private void deliverState() {
        // Sends only the connected flag, so a refused attempt and a disconnect look the same to
        // this listener.
        if (stateListener != null && !paused) stateListener.onStateChanged(connected);
    }

    private final Runnable traffic = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the tunnel is down or no engine is left; the next up event starts
            // it again.
            if (!connected || engine == null) return;
            long in = engine.getBytesIn();
            long out = engine.getBytesOut();
            if (trafficListener != null && !paused) trafficListener.onTraffic(in, out, in - lastIn, out - lastOut);
            lastIn = in;
            lastOut = out;
            // Reschedules itself, so one sample follows another every two seconds.
            handler.postDelayed(this, TRAFFIC_INTERVAL);
        }
    };

    /** True while an attempt runs. */
    public boolean isConnecting() {
        return connecting;
    }

    /** True while the engine runs. */
    public boolean isRunning() {
        return engine != null && engine.isRunning();
    }

    /** True while the tunnel is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Disconnects the tunnel; DISCONNECTED follows through onStateChanged(false). */
    public void disconnect() {
        if (engine != null) engine.stop();
    }

    /** Stops the engine. */
    public void stop() {
        disconnect();
    }

    /** Drops the attempt in progress: its answer is ignored. */
    public void cancelAttempt() {
        // Also disarms the timeout, whose id check now fails; an engine already started keeps
        // running until disconnect.
        attempt++;
        connecting = false;
    }

    public void pause() {
        // Work goes on while paused; only the listener calls are held back.
        paused = true;
    }

    public void resume() {
        paused = false;
        // Re-sends the current connected state so a returning screen catches up; results and
        // traffic from the pause are not replayed.
        deliverState();
    }
}
