/*
 * Lists the rapid assessment codes. Each constant's short name equals its own name, so valueOf on
 * saved text returns the constant, and every code stays two characters long.
 */
package ph.cylavel.rxbox.model;

/**
 * Declaration order is the display order. Each short name is the constant's own name, because
 * saved text is read back with valueOf and the chart cuts it into two-character pieces.
 */
public enum RapidAssessment {

	B3("B3"), B4("B4"), B5("B5"), B6("B6"), B7("B7");

	private String shortName;

	private RapidAssessment(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

}
