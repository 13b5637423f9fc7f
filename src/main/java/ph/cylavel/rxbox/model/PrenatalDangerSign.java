/*
 * Lists the prenatal danger signs a checkup can record, each carrying the label shown to users.
 * parse turns such a label back into its constant, so the display name is both the on-screen text
 * and the text that is read back.
 */
package ph.cylavel.rxbox.model;

public enum PrenatalDangerSign {

    SEVERE_HEADACHE ("Severe Headache"),
    DIZZINESS ("Dizziness"),
    BLURRING_OF_VISION ("Blurring of Vision"),
    VAGINAL_BLEEDING ("Vaginal Bleeding"),
    FEVER ("Fever"),
    EDEMA ("Edema");
    private String displayName;

    PrenatalDangerSign(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Each constant is one shared instance, so a new name is seen by every caller and is what
     * parse matches from then on.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Matching is exact and case-sensitive: "Fever" gives FEVER but "fever" gives null. A null
     * argument throws, because equals is called on it.
     */
    public static PrenatalDangerSign parse(String displayName) {
        return  displayName.equals(PrenatalDangerSign.SEVERE_HEADACHE.getDisplayName()) ?
                PrenatalDangerSign.SEVERE_HEADACHE :
                displayName.equals(PrenatalDangerSign.DIZZINESS.getDisplayName()) ?
                    PrenatalDangerSign.DIZZINESS :
                    displayName.equals(PrenatalDangerSign.BLURRING_OF_VISION.getDisplayName()) ?
                        PrenatalDangerSign.BLURRING_OF_VISION :
                        displayName.equals(PrenatalDangerSign.VAGINAL_BLEEDING.getDisplayName()) ?
                            PrenatalDangerSign.VAGINAL_BLEEDING :
                            displayName.equals(PrenatalDangerSign.FEVER.getDisplayName()) ?
                                PrenatalDangerSign.FEVER :
                                displayName.equals(PrenatalDangerSign.EDEMA.getDisplayName()) ?
                                    PrenatalDangerSign.EDEMA :
                                    null;
    }
}
