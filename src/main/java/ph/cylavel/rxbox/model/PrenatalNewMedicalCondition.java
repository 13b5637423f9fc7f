/*
 * Lists the new medical conditions a prenatal record can mark, each with a display label, and maps
 * a label back to its constant. The label is the text that is both shown and parsed, so editing
 * one changes what parse accepts. OTHER is an ordinary entry, matched by the text "Other".
 */
package ph.cylavel.rxbox.model;

public enum PrenatalNewMedicalCondition {

    HYPERTENSION ("Hypertension"),
    DIABETES ("Diabetes"),
    HEART_DISEASE ("Heart Disease"),
    STI ("STI"),
    BRONCHIAL_ASTHMA ("Bronchial Asthma"),
    TUBERCULOSIS ("Tuberculosis"),
    ALLERGY ("Allergy"),
    BLEEDING_DISORDER ("Bleeding Disorder"),
    THYROID_GOITER ("Thyroid (Goiter)"),
    OTHER("Other");

    private String displayName;

    PrenatalNewMedicalCondition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Constants are shared singletons, so renaming one here changes the label every caller sees
     * and what parse matches.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public static PrenatalNewMedicalCondition parse(String displayName) {

        // Stays null when the input is null or matches no label.
        PrenatalNewMedicalCondition output = null;

        if (displayName!= null) {

            // Comparisons are exact and case-sensitive, and they run in a different order from the
            // declarations. Since no two labels are equal, the order never changes the result.
            // Example: "Thyroid (Goiter)" gives THYROID_GOITER, while "Thyroid" or "thyroid
            // (goiter)" gives null.
            if (displayName.equals(PrenatalNewMedicalCondition.BLEEDING_DISORDER.getDisplayName())) {
                output = PrenatalNewMedicalCondition.BLEEDING_DISORDER;
            } else if (displayName.equals(PrenatalNewMedicalCondition.THYROID_GOITER.getDisplayName())) {
                output = PrenatalNewMedicalCondition.THYROID_GOITER;
            } else if (displayName.equals(PrenatalNewMedicalCondition.HYPERTENSION.getDisplayName())) {
                output = PrenatalNewMedicalCondition.HYPERTENSION;
            } else if (displayName.equals(PrenatalNewMedicalCondition.DIABETES.getDisplayName())) {
                output = PrenatalNewMedicalCondition.DIABETES;
            } else if (displayName.equals(PrenatalNewMedicalCondition.HEART_DISEASE.getDisplayName())) {
                output = PrenatalNewMedicalCondition.HEART_DISEASE;
            } else if (displayName.equals(PrenatalNewMedicalCondition.STI.getDisplayName())) {
                output = PrenatalNewMedicalCondition.STI;
            } else if (displayName.equals(PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA.getDisplayName())) {
                output = PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA;
            } else if (displayName.equals(PrenatalNewMedicalCondition.TUBERCULOSIS.getDisplayName())) {
                output = PrenatalNewMedicalCondition.TUBERCULOSIS;
            } else if (displayName.equals(PrenatalNewMedicalCondition.ALLERGY.getDisplayName())) {
                output = PrenatalNewMedicalCondition.ALLERGY;
            } else if (displayName.equals(PrenatalNewMedicalCondition.OTHER.getDisplayName())) {
                output = PrenatalNewMedicalCondition.OTHER;
            }
        }

        return  output;
    }
}
