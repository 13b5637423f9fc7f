/*
 * Maps each FhrPresentation to a list position and back (UNKNOWN 0, CEPHALIC 1, BREECH 2, SHOULDER
 * 3); the order of the checks in getPosition does not change the result.
 */
package ph.cylavel.rxbox.prenatal;

import ph.cylavel.rxbox.model.FhrPresentation;

public class LookupSpinnerFhrPresentation {

    public static Integer getPosition(FhrPresentation fhrPresentation) {
        if (fhrPresentation == FhrPresentation.CEPHALIC) return 1;
        if (fhrPresentation == FhrPresentation.BREECH) return 2;
        if (fhrPresentation == FhrPresentation.SHOULDER) return 3;
        if (fhrPresentation == FhrPresentation.UNKNOWN) return 0;

        // A null or unlisted value gives 0, which getEnum reads back as UNKNOWN.
        return 0;
    }

    public static FhrPresentation getEnum(Integer selectedPosition) {
        switch (selectedPosition) {
            case 0:
                return FhrPresentation.UNKNOWN;
            case 1:
                return FhrPresentation.CEPHALIC;
            case 2:
                return FhrPresentation.BREECH;
            case 3:
                return FhrPresentation.SHOULDER;
        }

        // Positions other than 0 to 3 give null.
        return null;
    }
}
