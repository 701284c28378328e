/*
 * Names the stored-preference keys, store product ids and analytics event names in one place; the
 * first four alias fields of n, so they are the same keys that n's users read and write, while the
 * rest are literal strings.
 */
package de.blinkt.openvpn;

/**
 * Readable names for the preference keys, product ids and event names.
 */
public class PrefKeys {
    public static final String SESSION_TOKEN_KEY = n.t;
    public static final String ACCOUNT_TIME_KEY = n.v;
    public static final String USER_NAME_KEY = n.EMAIL_KEY;
    public static final String PREMIUM_KEY = n.F;
    public static final String TRIAL_END_KEY = "trial_end";
    public static final String TRIAL_RESET_KEY = "trial_reset";
    public static final String AD_COOLDOWN_KEY = "ad_cooldown";

    public static final String MONTHLY_SKU = "vpn_monthly";
    public static final String YEARLY_SKU = "vpn_yearly";
    public static final String THREE_YEAR_SKU = "vpn_3years";

    public static final String EVENT_WATCH_AD = "btn_watch_ad";
    public static final String EVENT_AD_REWARDED = "ad_rewarded";
    public static final String EVENT_PURCHASE_MONTHLY = "purchase_monthly";
    public static final String EVENT_PURCHASE_YEARLY = "purchase_yearly";
}
