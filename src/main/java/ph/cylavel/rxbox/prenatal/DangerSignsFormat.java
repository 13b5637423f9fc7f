/*
 * Converts a list of danger signs to comma-separated display text and back into a checkup
 * observation. Output from format reads back through parse: [FEVER, EDEMA] becomes "Fever, Edema",
 * which parse splits, trims and maps back to the same two constants. An empty list travels as
 * "None".
 */
package ph.cylavel.rxbox.prenatal;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalDangerSign;

public class DangerSignsFormat {

    public static String format (List<PrenatalDangerSign> dangerSigns) {

        String output;

        // Null and empty lists both give "None", so parse cannot tell them apart and returns an
        // empty list either way.
        if (dangerSigns == null || dangerSigns.size() == 0)  {
            output =  "None";
        }  else {

            StringBuilder builder = new StringBuilder();

            for(PrenatalDangerSign sign : dangerSigns) {

                // A separator goes before every name except the first.
                if (builder.length() > 0) builder.append(", ");

                // The literal texts equal each constant's initial display name, which is what lets
                // parse read them back.
                if (sign == PrenatalDangerSign.SEVERE_HEADACHE) {
                    builder.append("Severe Headache");
                } else if (sign == PrenatalDangerSign.DIZZINESS) {
                    builder.append("Dizziness");
                } else if (sign == PrenatalDangerSign.BLURRING_OF_VISION) {
                    builder.append("Blurring of Vision");
                } else if (sign == PrenatalDangerSign.VAGINAL_BLEEDING) {
                    builder.append("Vaginal Bleeding");
                } else if (sign == PrenatalDangerSign.FEVER) {
                    builder.append("Fever");
                } else if (sign == PrenatalDangerSign.EDEMA) {
                    builder.append("Edema");
                }
            }

            output = builder.toString();
        }

        return output;
    }

    /**
     * Null text leaves dst untouched. Otherwise dst gets a new list with one entry per comma
     * token ("None" gives an empty list), and a token that matches no display name adds null.
     */
    public static void parse (String text, PrenatalCheckupObservation  dst) {

        if (text != null) {
            List<PrenatalDangerSign> dangerSigns = new ArrayList<>();
            dst.setDangerSigns(dangerSigns);
            // Only the exact text "None" counts. An empty string splits to one empty token, so it
            // yields a list holding a single null.
            String[] split = text.equals("None") ? new String[0] : text.split(",");

            for (String s : split) {
                dangerSigns.add(PrenatalDangerSign.parse(s.trim()));
            }
        }
    }
}
