/*
 * Collects an e-mail and password and sends them with p.a either to the sign-up path or to the
 * login path, both joined to n.a, with the email under key "a" and the password under "b". Each
 * button first runs validateInputs, then swaps its label for a spinner, and restores the label in
 * both the reply and error callbacks of its o instance. An "OK" status in a reply leads to
 * completeSignIn, which passes the token to p.b and opens MainActivity; any other status puts the
 * server's text in errorText. onCreate also prefills the email field, and onActivityResult
 * receives the account picker's answer.
 */
package com.sysazo.vpn.best;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;
import de.blinkt.openvpn.o;
import de.blinkt.openvpn.p;
import de.alrolin.best.AnalyticsLogger;
import de.alrolin.best.LoadingDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {

    TextView emailError, passwordError, signUpLabel, loginLabel, errorText, forgotPasswordText, policyText;
    EditText passwordInput, emailInput;
    ImageView passwordToggle;
    LinearLayout loginButton, signUpButton;
    ScrollView scrollView;
    ProgressBar loginProgress, signUpProgress;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 112233, the one onCreate uses for the account picker, is handled;
        // other codes reach only the superclass. The chosen account name arrives under the
        // "authAccount" extra. A null intent and a missing name both go to p.c with the same
        // message, and the field keeps its current text.
        super.onActivityResult(requestCode, resultCode, intent);
        // result of the account picker started in onCreate
        if (requestCode == 112233) {
            if (intent != null) {
                String accountName = intent.getStringExtra("authAccount");
                if (accountName != null) {
                    emailInput.setText(accountName);
                    return;
                } else {
                    p.c(getApplicationContext(), "No account found !");
                    return;
                }
            } else {
                p.c(getApplicationContext(), "No account found !");
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sign_up);
        initViews();
        // Without a movement method, link spans in policyText would be drawn but would not respond
        // to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        passwordToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the HideReturns singleton counts as visible text; any other
                        // transformation, including the one the field starts with, makes the next
                        // tap show the text and the eye icon.
                        if (passwordInput.getTransformationMethod().equals(HideReturnsTransformationMethod.getInstance())) {
                            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            passwordToggle.setBackgroundResource(R.drawable.eye_off);
                            return;
                        }
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        passwordToggle.setBackgroundResource(R.drawable.eye);
                    }
                });
        signUpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Invalid input leaves the spinner hidden and sends nothing; the error
                        // labels set by validateInputs are the only feedback.
                        if (validateInputs()) {
                            setSignUpLoading(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("a", SignUpActivity.this.emailInput.getText().toString());
                            params.put("b", SignUpActivity.this.passwordInput.getText().toString());
                            // The URL is n.a joined directly to n.SIGN_UP_PATH, with no separator
                            // added here.
                            p.a(SignUpActivity.this.getApplicationContext(), n.a + n.SIGN_UP_PATH, params, new o() {
                                @Override
                                public void a(String body) {
                                    // The spinner is reset before parsing, so it is cleared even
                                    // when the reply turns out malformed.
                                    SignUpActivity.this.setSignUpLoading(false);
                                    try {
                                        JSONObject reply = new JSONObject(body);
                                        // Reply shape: "a" holds the status; on "OK", "b" is an
                                        // object whose "a" is the token, otherwise "b" is the
                                        // message text. A missing key throws JSONException and
                                        // lands in the catch below.
                                        if (reply.getString("a").equals("OK")) {
                                            String token = reply.getJSONObject("b").getString("a");
                                            SignUpActivity.this.completeSignIn(token);
                                        } else {
                                            String error = reply.getString("b");
                                            SignUpActivity.this.errorText.setText(error);
                                            SignUpActivity.this.errorText.setVisibility(View.VISIBLE);
                                        }
                                        // Reached for both OK and non-OK replies, but skipped when
                                        // parsing throws.
                                        AnalyticsLogger.logEvent(SignUpActivity.this.getApplicationContext(), "sign_up");
                                    } catch (JSONException e) {
                                        p.c(SignUpActivity.this.getApplicationContext(), "Server Error : " + e.getLocalizedMessage());
                                    }
                                }

                                @Override
                                public void b(String error) {
                                    // Transport errors only restore the label; the error string is
                                    // not shown to the user.
                                    SignUpActivity.this.setSignUpLoading(false);
                                }
                            });
                        }
                    }
                });
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (validateInputs()) {
                            setLoginLoading(true);
                            Map<String, String> params = new HashMap<>();
                            params.put("a", SignUpActivity.this.emailInput.getText().toString());
                            params.put("b", SignUpActivity.this.passwordInput.getText().toString());
                            // Same request body as sign-up, sent to n.LOGIN_PATH instead.
                            p.a(SignUpActivity.this.getApplicationContext(), n.a + n.LOGIN_PATH, params, new o() {
                                @Override
                                public void b(String error) {
                                    setLoginLoading(false);
                                }

                                @Override
                                public void a(String body) {
                                    setLoginLoading(false);
                                    try {
                                        JSONObject reply = new JSONObject(body);
                                        if (reply.getString("a").equals("OK")) {
                                            JSONObject data = reply.getJSONObject("b");
                                            String token = data.getString("a");
                                            // Login data carries a second field "b" with an
                                            // account time, which the sign-up branch does not
                                            // read.
                                            String accountTime = data.getString("b");
                                            // The text "null" is checked because org.json returns
                                            // that string for a JSON null, so it is treated like
                                            // an empty value.
                                            if (accountTime != null && !accountTime.equals("") && !accountTime.equals("null")) {
                                                p.a(SignUpActivity.this.getApplicationContext(), accountTime);
                                            }else {
                                                // An empty or null time is passed on as null rather
                                                // than skipped.
                                                p.a(SignUpActivity.this.getApplicationContext(), (String) null);
                                            }
                                            SignUpActivity.this.completeSignIn(token);
                                            // Unlike sign-up, the event is logged only on an OK
                                            // reply, after completeSignIn has already started
                                            // MainActivity.
                                            AnalyticsLogger.logEvent(SignUpActivity.this.getApplicationContext(), "login");
                                        } else {
                                            String error = reply.getString("b");
                                            SignUpActivity.this.errorText.setText(error);
                                            SignUpActivity.this.errorText.setVisibility(View.VISIBLE);
                                        }
                                    } catch (JSONException e) {
                                        p.c(SignUpActivity.this.getApplicationContext(), "Server Error : " + e.getLocalizedMessage());
                                    }
                                }
                            });
                        }
                    }
                });
        forgotPasswordText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logEvent(SignUpActivity.this.getApplicationContext(), "forgot_password");
                    }
                });
        // Puts both buttons into their idle state in code, whatever visibility the layout gives
        // the spinners and labels.
        setLoginLoading(false);
        setSignUpLoading(false);
        // prefill the e-mail: stored value, else first device account, else ask the user to pick one
        String email = l.d(getApplicationContext(), n.EMAIL_KEY);
        if (email != null) {
            emailInput.setText(email);
        } else {
            // Used only when nothing came back for n.EMAIL_KEY; the first account returned is
            // taken as is.
            Account[] accounts = p.getDeviceAccounts(this);
            if (accounts != null && accounts.length > 0) {
                String accountName = accounts[0].name;
                emailInput.setText(accountName);
            } else {
                // Restricts the picker to "com.google" accounts; its answer comes back through
                // onActivityResult with request code 112233.
                AccountPicker.AccountChooserOptions.Builder builder = new AccountPicker.AccountChooserOptions.Builder();
                ArrayList<String> accountTypes = new ArrayList<>();
                accountTypes.add("com.google");
                builder.setAllowableAccountsTypes(accountTypes);
                Intent newChooseAccountIntent = AccountPicker.newChooseAccountIntent(builder.build());
                try {
                    // If no activity can handle the picker intent, the exception is caught and the
                    // email field stays empty.
                    startActivityForResult(newChooseAccountIntent, 112233);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; every
     * listener set in onCreate relies on these fields being assigned.
     */
    private void initViews() {
        policyText = findViewById(R.id.policyText);
        passwordError = findViewById(R.id.passwordError);
        emailError = findViewById(R.id.emailError);
        policyText = findViewById(R.id.policyText);
        signUpLabel = findViewById(R.id.signUpLabel);
        loginLabel = findViewById(R.id.loginLabel);
        errorText = findViewById(R.id.errorText);
        forgotPasswordText = findViewById(R.id.forgotPasswordText);

        passwordInput = findViewById(R.id.passwordInput);
        emailInput = findViewById(R.id.emailInput);
        passwordToggle = findViewById(R.id.passwordToggle);

        signUpButton = findViewById(R.id.signUpButton);
        loginButton = findViewById(R.id.loginButton);
        scrollView = findViewById(R.id.scrollView);

        signUpProgress = findViewById(R.id.signUpProgress);
        loginProgress = findViewById(R.id.loginProgress);

        // Each bar gets its own drawable instance, since a Drawable keeps a single callback and a
        // shared one would drive only one of the views.
        final LoadingDrawable loginDrawable = new LoadingDrawable();
        final LoadingDrawable signUpDrawable = new LoadingDrawable();

        signUpProgress.setIndeterminate(true);
        loginProgress.setIndeterminate(true);
        signUpProgress.setIndeterminateDrawable(signUpDrawable);
        loginProgress.setIndeterminateDrawable(loginDrawable);

    }


    /**
     * Shows either the spinner or the label, never both, so the login button shows its text only
     * while idle.
     */
    private void setLoginLoading(boolean loading) {
        if (loading) {
            loginProgress.setVisibility(View.VISIBLE);
            loginLabel.setVisibility(View.GONE);
            return;
        }
        loginProgress.setVisibility(View.GONE);
        loginLabel.setVisibility(View.VISIBLE);
    }

    private boolean validateInputs() {
        boolean valid = true;
        if (!isValidEmail(this.emailInput.getText().toString())) {
            this.emailError.setVisibility(View.VISIBLE);
            this.emailError.setText(getString(R.string.emailError));
            this.emailError.setTextColor(Color.RED);
            this.emailInput.setFocusableInTouchMode(true);
            scrollToView(this.emailInput);
            valid = false;
        } else {
            this.emailError.setVisibility(View.GONE);
        }
        if (this.passwordInput.getText().toString().length() < 8) {
            this.passwordError.setVisibility(View.VISIBLE);
            this.passwordError.setText(getString(R.string.passwordError));
            this.passwordError.setTextColor(Color.RED);
            this.passwordInput.setFocusableInTouchMode(true);
            scrollToView(this.passwordInput);
            valid = false;
        } else {
            this.passwordError.setVisibility(View.GONE);
        }
        return valid;
    }

    static boolean isValidEmail(String email) {
        return email.matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$");
    }

    /**
     * Order: the token is handed on first, then the email is stored under n.EMAIL_KEY, which
     * onCreate reads back for the next prefill. Finishing keeps Back from returning to this screen.
     */
    private void completeSignIn(String token) {
        p.b(getApplicationContext(), token);
        l.a(getApplicationContext(), n.EMAIL_KEY, this.emailInput.getText().toString());
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Posting to the scroll view runs the scroll after the current click handler returns. getTop
     * is the view's offset within its direct parent, and that offset is used as the scroll
     * position.
     */
    private final void scrollToView(final View view) {
        scrollView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        SignUpActivity.this.scrollView.scrollTo(0, view.getTop());
                    }
                });
    }

    /**
     * Mirrors setLoginLoading for the sign-up button's spinner and label.
     */
    private void setSignUpLoading(boolean loading) {
        if (loading) {
            signUpProgress.setVisibility(View.VISIBLE);
            signUpLabel.setVisibility(View.GONE);
            return;
        }
        signUpProgress.setVisibility(View.GONE);
        signUpLabel.setVisibility(View.VISIBLE);
    }
}
