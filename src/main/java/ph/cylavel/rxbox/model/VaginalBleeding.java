/*
 * Grades vaginal bleeding by the short symbols "0", "+" and "++", which are both displayed and
 * read back by parse.
 */
package ph.cylavel.rxbox.model;

import java.text.ParseException;

public enum VaginalBleeding {
    ZERO("0"),
    ONE_PLUS("+"),
    TWO_PLUS("++");

    private String shortName;

    VaginalBleeding(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Exact match only: "++" gives TWO_PLUS, while " +" or "+++" throws ParseException at offset
     * 0. Null also throws, since equals is called on it.
     */
    public static VaginalBleeding parse(String shortName) throws ParseException {

        VaginalBleeding output = null;

        if (shortName.equals(ZERO.getShortName())) {
            output = ZERO;
        } else if (shortName.equals(ONE_PLUS.getShortName())) {
            output = ONE_PLUS;
        } else if (shortName.equals(TWO_PLUS.getShortName())) {
            output = TWO_PLUS;
        } else {
            throw new ParseException(shortName + " is not recognized", 0);
        }

        return output;
    }
}
