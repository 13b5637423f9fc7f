/*
 * Enumerates where the fetal heart rate was found: two non-location choices and four quadrant
 * codes whose display names equal their constant names. parse maps a display name back to its
 * constant.
 */
package ph.cylavel.rxbox.model;

public enum FhrLocation {

	NOT_APPLICABLE("Not applicable"),
	UNKNOWN("Unknown"),
	RUQ("RUQ"),
	RLQ("RLQ"),
	LUQ("LUQ"),
	LLQ("LLQ");

	private String displayName;

	private FhrLocation(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The match is exact and case-sensitive. "Unknown" gives UNKNOWN, while null or "unknown"
	 * gives null instead of an exception.
	 */
	public static FhrLocation parse(String displayName) {
		FhrLocation result = null;
		if (displayName != null) {
			if (displayName.equals(NOT_APPLICABLE.getDisplayName())) {
				result = NOT_APPLICABLE;
			} else if (displayName.equals(UNKNOWN.getDisplayName())) {
				result = UNKNOWN;
			} else if (displayName.equals(RUQ.getDisplayName())) {
				result = RUQ;
			} else if (displayName.equals(RLQ.getDisplayName())) {
				result = RLQ;
			} else if (displayName.equals(LUQ.getDisplayName())) {
				result = LUQ;
			} else if (displayName.equals(LLQ.getDisplayName())) {
				result = LLQ;
			}
		}
		return result;
	}

}
