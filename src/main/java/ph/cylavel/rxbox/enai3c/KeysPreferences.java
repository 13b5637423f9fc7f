/*
 * Preference key for the last server URI typed on the login screen.
 */
package ph.cylavel.rxbox.enai3c;

public class KeysPreferences {
    public static final String EMR_URI = "emr_uri";
}
