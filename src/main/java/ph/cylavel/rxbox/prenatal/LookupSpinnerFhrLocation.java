/*
 * Maps each FhrLocation to a fixed list position and back (UNKNOWN 0, RUQ 1, RLQ 2, LUQ 3, LLQ 4),
 * so getEnum(getPosition(x)) returns x for these five.
 */
package ph.cylavel.rxbox.prenatal;

import ph.cylavel.rxbox.model.FhrLocation;

public class LookupSpinnerFhrLocation {

    public static Integer getPosition(FhrLocation fhrLocation) {
        if (fhrLocation == FhrLocation.UNKNOWN) return 0;
        if (fhrLocation == FhrLocation.RUQ) return 1;
        if (fhrLocation == FhrLocation.RLQ) return 2;
        if (fhrLocation == FhrLocation.LUQ) return 3;
        if (fhrLocation == FhrLocation.LLQ) return 4;

        // A null or unlisted location also gives 0, the UNKNOWN position.
        return 0;
    }

    public static FhrLocation getEnum(Integer selectedPosition) {
        // The switch unboxes the position, so it must not be null; positions outside 0 to 4 fall
        // through to null.
        switch (selectedPosition) {
            case 0:
                return FhrLocation.UNKNOWN;
            case 1:
                return FhrLocation.RUQ;
            case 2:
                return FhrLocation.RLQ;
            case 3:
                return FhrLocation.LUQ;
            case 4:
                return FhrLocation.LLQ;
        }

        return null;
    }
}
