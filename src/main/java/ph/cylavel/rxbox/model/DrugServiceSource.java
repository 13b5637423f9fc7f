/*
 * Lists where a supplement drug or service came from, each with a readable label. parse turns a
 * label back into its constant.
 */
package ph.cylavel.rxbox.model;

public enum DrugServiceSource {

	LOCAL_HEALTH_CENTER("Local Health Center"),
	OTHER_GOVERNMENT_FACILITY("Other Government Facility"),
	PRIVATE_DONOR("Private Donor"),
	BUYING_AT_OWN_EXPENSE("Buying at Own Expense"),
	SPECIAL_ACTIVITY("Special Activity");
	
	/**
	 * This label is used for display and is also the exact key that parse matches against.
	 */
	private String displayName;

	private DrugServiceSource(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Unlike AmnioticFluid.parse, this never throws. A null input, or a label that matches nothing
	 * (for example "local health center" in the wrong case), returns null, so callers must
	 * null-check the result.
	 */
	public static DrugServiceSource parse(String displayName) {
		DrugServiceSource drugServiceSource = null;
		if (displayName != null) {
			if (displayName.equals(LOCAL_HEALTH_CENTER.getDisplayName())) {
				drugServiceSource = LOCAL_HEALTH_CENTER;
			} else if (displayName.equals(OTHER_GOVERNMENT_FACILITY.getDisplayName())) {
				drugServiceSource = OTHER_GOVERNMENT_FACILITY;
			} else if (displayName.equals(PRIVATE_DONOR.getDisplayName())) {
				drugServiceSource = PRIVATE_DONOR;
			} else if (displayName.equals(BUYING_AT_OWN_EXPENSE.getDisplayName())) {
				drugServiceSource = BUYING_AT_OWN_EXPENSE;
			} else if (displayName.equals(SPECIAL_ACTIVITY.getDisplayName())) {
				drugServiceSource = SPECIAL_ACTIVITY;
			}
		}
		return drugServiceSource;
	}

}
