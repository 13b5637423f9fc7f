/*
 * Enumerates fetal presentation choices with display labels. parse maps a label back to its
 * constant and returns null when nothing matches.
 */
package ph.cylavel.rxbox.model;

public enum FhrPresentation {

	NOT_APPLICABLE("Not applicable"),
	UNKNOWN("Unknown"),
	CEPHALIC("Cephalic presentation"),
	BREECH("Breech presentation"),
	SHOULDER("Shoulder presentation");

	private String displayName;

	private FhrPresentation(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The labels include the word presentation, so "Breech presentation" yields BREECH but
	 * "Breech" alone yields null. A null input also yields null.
	 */
	public static FhrPresentation parse(String displayName) {
		FhrPresentation result = null;
		if (displayName != null) {
			if (displayName.equals(NOT_APPLICABLE.getDisplayName())) {
				result = NOT_APPLICABLE;
			} else if (displayName.equals(UNKNOWN.getDisplayName())) {
				result = UNKNOWN;
			} else if (displayName.equals(CEPHALIC.getDisplayName())) {
				result = CEPHALIC;
			} else if (displayName.equals(BREECH.getDisplayName())) {
				result = BREECH;
			} else if (displayName.equals(SHOULDER.getDisplayName())) {
				result = SHOULDER;
			}
		}
		return result;
	}
	
}
