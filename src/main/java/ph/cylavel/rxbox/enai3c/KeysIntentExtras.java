/*
 * Intent extra keys that LoginActivity uses to pass the login mode, EMR credentials, server URI
 * and session cookies to MainActivity.
 */
package ph.cylavel.rxbox.enai3c;

public class KeysIntentExtras {
    public static final String USE_EXTERNAL_EMR = "use_external_emr";
    public static final String EMR_USERNAME = "username";
    public static final String EMR_PASSWORD = "password";
    public static final String EMR_URI = "emr_uri";
    public static final String COOKIE_ARRAY = "cookie_array";
}
