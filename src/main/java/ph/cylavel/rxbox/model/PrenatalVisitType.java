/*
 * Names where a prenatal visit took place, each with its display label, and maps a label back to
 * its constant.
 */
package ph.cylavel.rxbox.model;

import android.util.Log;

public enum PrenatalVisitType {

    CLINIC_PRIMARY_CARE ("Clinic, Primary Care"),
    HOME ("Home"),
    PRIVATE_HEALTH_FACILITY ("Private Health Facility");

    private String displayName;

    PrenatalVisitType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public static PrenatalVisitType parse(String displayName) {

        PrenatalVisitType output = null;

        // Null gives null without logging; each non-null input is written to the debug log under
        // tag "PVT" before matching.
        if (displayName != null) {
            Log.d("PVT", displayName);

            // Exact text match: "Home" gives HOME, and anything else, including "home", leaves
            // null.
            if (displayName.equals(PrenatalVisitType.CLINIC_PRIMARY_CARE.getDisplayName())) {
                output = PrenatalVisitType.CLINIC_PRIMARY_CARE;
            } else if (displayName.equals(PrenatalVisitType.HOME.getDisplayName())) {
                output = PrenatalVisitType.HOME;
            } else if (displayName.equals(PrenatalVisitType.PRIVATE_HEALTH_FACILITY.getDisplayName())) {
                output = PrenatalVisitType.PRIVATE_HEALTH_FACILITY;
            }
        }

        return  output;
    }

}
