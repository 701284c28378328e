package de.blinkt.openvpn;

/**
 * The app's constants: backend address and paths, backend statuses, preference keys, balloon
 * texts and analytics event names.
 */
public class n {
    /** Backend base URL, from the system property api.base. */
    public static final String a = System.getProperty("api.base", "http://localhost:8080/");
    public static final String f = "api/signup";
    public static final String g = "api/login";

    public static final String n = "invalid account";
    public static final String o = "expired";
    public static final String p_2 = "too many connections";

    public static final String t = "session_token";
    public static final String v = "account_time";
    public static final String w = "email";
    public static final String z = "keep_premium_banner";
    public static final String B = "intro_shown";
    public static final String D = "interstitial_start";
    public static final String E = "interstitial_next";
    public static final String F = "subscription_active";
    public static final String G = "rating_asked";

    public static final String V = "Connecting...";
    public static final String W = "Connected to ";
    public static final String U = "Connection failed";
    public static final String X = "Disconnected";

    public static final String I = "btn_premium_main";
    public static final String J = "btn_connect_free";
    public static final String K = "btn_connect_premium";
    public static final String L = "btn_location";
    public static final String M = "connect_no_time";
    public static final String R = "alert_expired_shown";
    public static final String S = "alert_expired_ok";
    public static final String T = "alert_expired_cancel";
}
