/*
 * Enumerates iron supplement formularies by display label, with OTHER as a catch-all. parse
 * converts a label back to a constant.
 */
package ph.cylavel.rxbox.model;

public enum IronDrugFormulary {

	FERROUS_SULFATE_60_AND_FOLIC_ACID_400("Ferrous Sulfate 60mg + Folic acid 400 mcg tablet"),
	FERROUS_SULFATE_60("Ferrous Sulfate 60mg"),
	OTHER("Other");

	private String displayName;

	private IronDrugFormulary(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Matching uses equals, not prefix matching, so testing "Ferrous Sulfate 60mg" first cannot
	 * capture the combined tablet label. A null or unmatched label returns null.
	 */
	public static IronDrugFormulary parse(String displayName) {
		IronDrugFormulary formulary = null;
		if (displayName != null) {
			if (displayName.equals(FERROUS_SULFATE_60.getDisplayName())) {
				formulary = FERROUS_SULFATE_60;
			} else if (displayName.equals(FERROUS_SULFATE_60_AND_FOLIC_ACID_400.getDisplayName())) {
				formulary = FERROUS_SULFATE_60_AND_FOLIC_ACID_400;
			} else if (displayName.equals(OTHER.getDisplayName())) {
				formulary = OTHER;
			}
		}
		return formulary;
	}

}
