/*
 * Converts DrugServiceSource values to list positions 0 to 4 and back, in the order
 * LOCAL_HEALTH_CENTER, OTHER_GOVERNMENT_FACILITY, PRIVATE_DONOR, BUYING_AT_OWN_EXPENSE,
 * SPECIAL_ACTIVITY.
 */
package ph.cylavel.rxbox.prenatal;

import ph.cylavel.rxbox.model.DrugServiceSource;

public class LookupSpinnerServiceSource {

    public static Integer getPosition (DrugServiceSource source) {
        if (source == DrugServiceSource.LOCAL_HEALTH_CENTER) return 0;
        if (source == DrugServiceSource.OTHER_GOVERNMENT_FACILITY) return 1;
        if (source == DrugServiceSource.PRIVATE_DONOR) return 2;
        if (source == DrugServiceSource.BUYING_AT_OWN_EXPENSE) return 3;
        if (source == DrugServiceSource.SPECIAL_ACTIVITY) return 4;

        // A null or unlisted source gives 0, so getEnum reads it back as LOCAL_HEALTH_CENTER.
        return 0;
    }

    public static DrugServiceSource getEnum(Integer selectedPosition) {
        // The switch unboxes the position, so it must not be null; a position outside 0 to 4 falls
        // through to null.
        switch (selectedPosition) {
            case 0:
                return DrugServiceSource.LOCAL_HEALTH_CENTER;
            case 1:
                return DrugServiceSource.OTHER_GOVERNMENT_FACILITY;
            case 2:
                return DrugServiceSource.PRIVATE_DONOR;
            case 3:
                return DrugServiceSource.BUYING_AT_OWN_EXPENSE;
            case 4:
                return DrugServiceSource.SPECIAL_ACTIVITY;
        }

        return null;
    }
}
