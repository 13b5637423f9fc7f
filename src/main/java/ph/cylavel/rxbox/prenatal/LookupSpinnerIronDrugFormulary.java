/*
 * Converts IronDrugFormulary values to list positions 0, 1 and 2 and back, with a fallback instead
 * of null in both directions.
 */
package ph.cylavel.rxbox.prenatal;

import ph.cylavel.rxbox.model.IronDrugFormulary;

public class LookupSpinnerIronDrugFormulary {

    public static Integer getPosition(IronDrugFormulary ironDrugFormulary) {
        if (ironDrugFormulary == IronDrugFormulary.FERROUS_SULFATE_60_AND_FOLIC_ACID_400) return 0;
        if (ironDrugFormulary == IronDrugFormulary.FERROUS_SULFATE_60) return 1;
        if (ironDrugFormulary == IronDrugFormulary.OTHER) return 2;

        // A null or unlisted value gives 0, so it reads back as
        // FERROUS_SULFATE_60_AND_FOLIC_ACID_400, not as OTHER.
        return 0;
    }

    public static IronDrugFormulary getEnum(Integer selectedPosition) {
        switch (selectedPosition) {
            case 0:
                return IronDrugFormulary.FERROUS_SULFATE_60_AND_FOLIC_ACID_400;
            case 1:
                return IronDrugFormulary.FERROUS_SULFATE_60;
            // Any position besides 0 and 1, negative ones included, gives OTHER.
            default:
                return IronDrugFormulary.OTHER;
        }
    }
}
