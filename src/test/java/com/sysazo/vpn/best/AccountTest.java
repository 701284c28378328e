/*
 * Robolectric tests of the sign-up, login and account flows against the test backend that AppHost
 * starts. Each test boots the host, drives real activities through clicks and typed text, and
 * waits on the main looper while the app's background HTTP calls complete. Results are checked in
 * preferences under the n keys, in started intents, toasts and logs, and by calling the backend
 * directly through AppHost.post. tearDown waits for app threads and destroys the opened activities
 * before the next test.
 */
package com.sysazo.vpn.best;

import static com.sysazo.vpn.best.AppHost.open;
import static com.sysazo.vpn.best.AppHost.text;
import static com.sysazo.vpn.best.AppHost.waitForStart;
import static com.sysazo.vpn.best.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // boot starts the backend before anything reads n.a, then returns the application context
        // whose preferences the app uses.
        ctx = AppHost.boot();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Runs even when a test fails, so a failed test cannot leave app threads running into the
        // next one.
        AppHost.close();
    }

    /**
     * Opens SignUpActivity with both fields already typed; nothing is sent until a button is
     * clicked.
     */
    private SignUpActivity fill(String email, String password) throws Exception {
        SignUpActivity activity = open(SignUpActivity.class);
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        return activity;
    }

    @Test
    public void firstLaunchPlaysTheIntroOnceThenLaunchesRouteOnTheToken() throws Exception {
        Activity splash = open(SplashActivity.class);
        View button = splash.findViewById(R.id.getStartedButton);
        // The intro reveals the button over looper time; up to 80 steps of 100 ms, 8 s in all, are
        // allowed before the checks.
        for (int i = 0; i < 80 && button.getVisibility() != View.VISIBLE; i++) AppHost.idleFor(100);
        // By the time the button shows, the last bullet must be visible too.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bulletThree).getVisibility());
        button.performClick();
        waitForStart(SignUpActivity.class);

        // A second launch without a token must skip the intro and route to sign-up within about
        // 1.1 s of looper time.
        open(SplashActivity.class);
        AppHost.idleFor(1100);
        waitForStart(SignUpActivity.class);
        // With any non-null token stored under n.t the splash routes to MainActivity instead; the
        // token is not checked with the backend on this route.
        l.a(ctx, n.t, "some token");
        open(SplashActivity.class);
        AppHost.idleFor(1100);
        waitForStart(MainActivity.class);
    }

    @Test
    public void signUpCreatesTheAccountAndOpensMain() throws Exception {
        String email = AppHost.newEmail();
        SignUpActivity activity = fill(email, "password1");
        activity.findViewById(R.id.signUpButton).performClick();
        waitForStart(MainActivity.class);
        // Sign-up must finish itself once it has started MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(email, l.d(ctx, n.EMAIL_KEY));
        // Direct backend calls confirm the account exists: a wrong password gets ERROR, and the
        // stored token is accepted by api/account.
        assertEquals("ERROR", AppHost.post("api/login", "a", email, "b", "wrong").getString("a"));
        assertEquals("OK", AppHost.post("api/account", "a", l.d(ctx, n.t)).getString("a"));
    }

    @Test
    public void invalidFieldsShowErrorsAndSendNothing() throws Exception {
        // Both values are expected to fail validation; the password has seven characters.
        SignUpActivity activity = fill("not an e-mail", "1234567");
        activity.findViewById(R.id.signUpButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emailError).getVisibility());
        assertEquals(activity.getString(R.string.passwordError), text(activity, R.id.passwordError));
        // Hidden progress bars show that neither button started a backend call.
        assertEquals(View.GONE, activity.findViewById(R.id.signUpProgress).getVisibility());
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgress).getVisibility());
    }

    @Test
    public void backendRefusalsShowTheirText() throws Exception {
        String email = AppHost.newEmail();
        // The account already exists, so sign-up must fail with the already-registered text.
        AppHost.newAccount(email);
        SignUpActivity activity = fill(email, "password1");
        activity.findViewById(R.id.signUpButton).performClick();
        waitUntil(() -> text(activity, R.id.errorText).equals("This e-mail is already registered"));
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("password2");
        // A wrong password makes login fail with the wrong-credentials text, and the activity must
        // stay open.
        activity.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> text(activity, R.id.errorText).equals("Wrong e-mail or password"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginStoresTokenAndAccountTime() throws Exception {
        String email = AppHost.newEmail();
        // api/reward grants time to the new account and answers with the expiry in b; login must
        // copy that same value into n.v.
        String expiry = AppHost.post("api/reward", "a", AppHost.newAccount(email)).getString("b");
        SignUpActivity activity = fill(email, "password1");
        activity.findViewById(R.id.loginButton).performClick();
        waitForStart(MainActivity.class);
        assertEquals(expiry, l.d(ctx, n.v));
        assertEquals(expiry, AppHost.post("api/account", "a", l.d(ctx, n.t)).getString("b"));
    }

    @Test
    public void emailPrefillPickerEyeAndForgotPassword() throws Exception {
        SignUpActivity picker = open(SignUpActivity.class);
        // With no stored or device e-mail, sign-up starts the account picker for a result; its
        // authAccount extra fills the e-mail field.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("authAccount", "pick@mail.example"));
        assertEquals("pick@mail.example", text(picker, R.id.emailInput));
        // A cancelled pick shows a toast instead.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("No account found !", ShadowToast.getTextOfLatestToast());

        // A device account fills the field when no e-mail is stored; once n.EMAIL_KEY is set, the
        // stored address wins over the device account.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("device@mail.example", "com.google"));
        assertEquals("device@mail.example", text(open(SignUpActivity.class), R.id.emailInput));
        l.a(ctx, n.EMAIL_KEY, "stored@mail.example");
        SignUpActivity activity = open(SignUpActivity.class);
        assertEquals("stored@mail.example", text(activity, R.id.emailInput));

        EditText password = activity.findViewById(R.id.passwordInput);
        // Each click on the eye toggles the password between shown and hidden text.
        activity.findViewById(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.forgotPasswordText).performClick();
        // The forgot-password tap is checked only through the AnalyticsLogger log tag.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsLogger").stream().anyMatch(log -> log.msg.equals("forgot_password")));
    }

    @Test
    public void accountCheckStoresTimeOrEndsAnUnknownSession() throws Exception {
        // The rewarded token has time left, so opening MainActivity runs the account check, which
        // stores the expiry under n.v.
        String token = AppHost.newAccount(AppHost.newEmail());
        String expiry = AppHost.post("api/reward", "a", token).getString("b");
        l.a(ctx, n.t, token);
        open(MainActivity.class);
        waitUntil(() -> expiry.equals(l.d(ctx, n.v)));

        // An unknown token is refused, and the app must end the session with the session-expired
        // alert.
        l.a(ctx, n.t, "unknown");
        open(MainActivity.class);
        Intent alert = waitForStart(AlertActivity.class);
        assertEquals(AlertActivity.sessionExpiredAction, alert.getAction());
        open(alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent signUp = waitForStart(SignUpActivity.class);
        // The positive button must open sign-up in a new, cleared task, so no earlier screen
        // remains beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signUp.getFlags());
    }
}
