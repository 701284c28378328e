/*
 * Harness shared by the Robolectric tests. It starts one BackendServer per JVM and points api.base
 * at it, creates the Picasso provider, opens activities through ActivityControllers it records,
 * and moves the paused main looper either by fake time (idleFor) or while real background threads
 * work (waitUntil). close must run after every test: it first waits for the app's threads, then
 * destroys every recorded activity. post talks to the backend directly to set up or verify state.
 */
package com.sysazo.vpn.best;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/**
 * The host part that a device gives the app and Robolectric does not: the declared provider, the
 * activities that the app starts, and time. The tests' own backend is started on free ports.
 */
public final class AppHost {
    /**
     * One backend per JVM, kept across tests; offline can replace it on the same port.
     */
    private static BackendServer server;
    /**
     * Controllers opened since the last close, all destroyed by close.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** The tests' backend; api.base points at it before the app reads it. */
    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = new BackendServer(0, 0).start();
            // Must happen before n is first loaded, because n.a reads api.base only once during
            // class initialisation.
            System.setProperty("api.base", server.baseUrl());
        }
        return server;
    }

    /** Takes the backend off the network, as a lost connection does, or brings a new one up on its port. */
    public static synchronized void offline(boolean off) throws Exception {
        // Going offline stops the server but keeps the field, so server() keeps returning the
        // stopped one; coming back reuses the port from api.base, so n.a, already fixed, stays
        // valid.
        if (off) server().stop();
        else server = new BackendServer(new URL(System.getProperty("api.base")).getPort(), 0).start();
    }

    /** Creates the provider that the manifest declares, as a device does; returns the application. */
    public static Context host() {
        // The authority string has to be the one declared for the provider, or Picasso.get finds
        // no context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.sysazo.vpn.best.com.squareup.picasso");
        return RuntimeEnvironment.getApplication();
    }

    /** The host, with the tests' own backend. */
    public static Context boot() throws Exception {
        server();
        return host();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class is resolved by name from the intent's component, so the intent must be
        // explicit; a launcher intent from the package manager qualifies, while an implicit one
        // throws.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in that order.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Ends a test: the app's background calls have answered, then the opened activities are
     * destroyed, so that no late event of this test runs while Robolectric sets up the next.
     */
    public static void close() throws InterruptedException {
        // Runs the looper while waiting, up to waitUntil's 10 s limit, so finished threads can
        // have their posted callbacks delivered.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(AppHost::runsAppWork));
        // Activities are destroyed only after the wait, so late callbacks still find live views.
        for (ActivityController<?> controller : opened) controller.close();
        opened.clear();
    }

    /** A thread of the app's own, other than the test's and the engine's long-lived tunnel. */
    private static boolean runsAppWork(Thread thread) {
        // The calling test thread is excluded, since it is the one running this check.
        if (thread == Thread.currentThread()) return false;
        for (StackTraceElement frame : thread.getStackTrace()) {
            String name = frame.getClassName();
            // Frames are read from the top down and the first match decides: p's HTTP thread shows
            // java.net frames, then de.blinkt.openvpn.p$1.run, so it counts as app work, while a
            // thread whose first match is in the VPN core is ignored even with app code below it.
            if (name.startsWith("de.blinkt.openvpn.core.")) return false;
            if (name.startsWith("com.sysazo.") || name.startsWith("de.blinkt.") || name.startsWith("de.alrolin.")) return true;
        }
        // Threads with only JDK or library frames, such as idle pool threads, are not waited for.
        return false;
    }

    public static <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
        return open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next activity that the app asked to start, or null. */
    public static Intent nextStarted() {
        // Each call consumes one entry of Robolectric's started-activity queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper, with the clock moved on by the given time. */
    public static void idleFor(long millis) {
        // Moves the fake clock and runs every task due within the interval, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background work takes real time. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10 s real-time limit; each round sleeps 20 ms of real time for background threads,
        // then advances looper time by 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The failing assertion ends the test with "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleFor(10);
        }
    }

    /** Waits until the app has asked to start an activity of the given type; returns its intent. */
    public static Intent waitForStart(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Drains the queue until a match; intents for other activities are discarded, so a
            // later waitForStart cannot see them.
            for (Intent next; found[0] == null && (next = nextStarted()) != null; ) {
                // Intents without a component, such as implicit ones, never match.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A backend call made the way the app makes it: a form-encoded POST of key, value pairs. */
    public static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys go as they are and values URL-encoded: ("a", "x@y") gives a=x%40y; pairs must
            // have even length or the loop runs past the array.
            form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // Calling server() starts the backend if no test has yet.
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above makes getInputStream throw IOException instead of returning a
        // JSON error.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    public static String newEmail() {
        // Eight hex digits from a random UUID keep e-mails distinct across tests that share one
        // backend.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** Signs up a new account with password "password1" and returns its session token. */
    public static String newAccount(String email) throws Exception {
        // The token is read from the reply's object b, field a.
        return post("api/signup", "a", email, "b", "password1").getJSONObject("b").getString("a");
    }

    /** True when a window (a balloon, a dialog) shows the text. */
    public static boolean shows(String text) {
        // Scans every window root, so dialogs and balloons are found as well as activity windows.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (contains(root, text)) return true;
        }
        return false;
    }

    private static boolean contains(View view, String text) {
        // Matches the whole text only: "Connected to X" is not found by "Connected to ".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // the id is absent.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
