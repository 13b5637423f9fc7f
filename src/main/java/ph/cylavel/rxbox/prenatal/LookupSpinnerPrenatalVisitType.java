/*
 * Converts PrenatalVisitType values to list positions 0, 1 and 2 and back, defaulting to
 * CLINIC_PRIMARY_CARE at position 0 in both directions.
 */
package ph.cylavel.rxbox.prenatal;

import ph.cylavel.rxbox.model.PrenatalVisitType;

public class LookupSpinnerPrenatalVisitType {

    public static Integer getPosition(PrenatalVisitType prenatalVisitType) {
        if (prenatalVisitType == PrenatalVisitType.CLINIC_PRIMARY_CARE) return 0;
        if (prenatalVisitType == PrenatalVisitType.PRIVATE_HEALTH_FACILITY) return 1;
        if (prenatalVisitType == PrenatalVisitType.HOME) return 2;

        // A null or unlisted value gives 0, the CLINIC_PRIMARY_CARE position.
        return 0;
    }

    public static PrenatalVisitType getEnum(Integer selectedPosition) {
        switch (selectedPosition) {
            case 1:
                return PrenatalVisitType.PRIVATE_HEALTH_FACILITY;
            case 2:
                return PrenatalVisitType.HOME;
            // Position 0 and every out-of-range position land here.
            default:
                return PrenatalVisitType.CLINIC_PRIMARY_CARE;
        }
    }
}
