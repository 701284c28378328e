/*
 * Central string constants shared by the app and its tests: the backend base URL and paths, status
 * texts compared against backend replies, preference keys used through l, user-facing connection
 * texts and analytics event names. Because a is a static final read from api.base when n is first
 * loaded, any later change to that property does not reach the app, which is why the test host
 * sets it first.
 */
package de.blinkt.openvpn;

/**
 * The app's constants: backend address and paths, backend statuses, preference keys, balloon
 * texts and analytics event names.
 */
public class n {
    /** Backend base URL, from the system property api.base. */
    public static final String a = System.getProperty("api.base", "http://localhost:8080/");
    /**
     * Paths are relative and are appended to a; the default base ends with a slash, so a +
     * LOGIN_PATH forms a full URL.
     */
    public static final String SIGN_UP_PATH = "api/signup";
    public static final String LOGIN_PATH = "api/login";

    public static final String INVALID_ACCOUNT = "invalid account";
    /**
     * o is the status p.b reports when the backend answers OK but the account time is missing or
     * already past.
     */
    public static final String o = "expired";
    public static final String TOO_MANY_CONNECTIONS = "too many connections";

    /**
     * t holds the session token and v the account expiry as epoch-millis text; both are read with
     * l.d, so an unset key gives null.
     */
    public static final String t = "session_token";
    public static final String v = "account_time";
    public static final String EMAIL_KEY = "email";
    public static final String z = "keep_premium_banner";
    public static final String INTRO_SHOWN_KEY = "intro_shown";
    public static final String INTERSTITIAL_START_KEY = "interstitial_start";
    public static final String INTERSTITIAL_NEXT_KEY = "interstitial_next";
    public static final String F = "subscription_active";
    public static final String RATING_ASKED_KEY = "rating_asked";

    public static final String CONNECTING_TEXT = "Connecting...";
    public static final String CONNECTED_TO_TEXT = "Connected to ";
    public static final String CONNECTION_FAILED_TEXT = "Connection failed";
    public static final String DISCONNECTED_TEXT = "Disconnected";

    public static final String EVENT_PREMIUM_MAIN = "btn_premium_main";
    public static final String EVENT_CONNECT_FREE = "btn_connect_free";
    public static final String EVENT_CONNECT_PREMIUM = "btn_connect_premium";
    public static final String EVENT_LOCATION = "btn_location";
    public static final String EVENT_CONNECT_NO_TIME = "connect_no_time";
    public static final String EVENT_EXPIRED_SHOWN = "alert_expired_shown";
    public static final String EVENT_EXPIRED_OK = "alert_expired_ok";
    public static final String EVENT_EXPIRED_CANCEL = "alert_expired_cancel";
}
