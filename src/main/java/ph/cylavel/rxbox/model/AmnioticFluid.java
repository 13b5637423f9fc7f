/*
 * Maps each amniotic fluid state to a one-letter code and back; parse compares its input with each
 * constant's current short name in declaration order.
 */
package ph.cylavel.rxbox.model;

import java.text.ParseException;

public enum AmnioticFluid {

	INTACT("I"), CLEAR("C"), MECONIUM_STAINED("M"), BLOOD_STAINED("B");

	private String shortName;

	private AmnioticFluid(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Matching is exact and case-sensitive: "M" gives MECONIUM_STAINED, while "m" throws
	 * ParseException with error offset 0. A null input throws NullPointerException from equals.
	 */
	public static AmnioticFluid parse(String shortName) throws ParseException {
		AmnioticFluid amnioticFluid;
		if (shortName.equals(INTACT.getShortName())) {
			amnioticFluid = INTACT;
		} else if (shortName.equals(CLEAR.getShortName())) {
			amnioticFluid = CLEAR;
		} else if (shortName.equals(MECONIUM_STAINED.getShortName())) {
			amnioticFluid = MECONIUM_STAINED;
		} else if (shortName.equals(BLOOD_STAINED.getShortName())) {
			amnioticFluid = BLOOD_STAINED;
		} else {
			throw new ParseException(shortName + " is not recoginzed", 0);
		}
		return amnioticFluid;
	}

}
