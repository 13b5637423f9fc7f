package ph.cylavel.rxbox.partograph;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.RapidAssessment;

public class RapidAssessmentsFormat {

    /**
     * Each token must be an exact RapidAssessment name once spaces are trimmed; anything else makes
     * valueOf throw. Empty input, which format gives for an empty list, gives an empty list.
     */
    public static List<RapidAssessment> parse(String src) {

        List<RapidAssessment> list = new ArrayList<>();
        String ra[] = src.isEmpty() ? new String[0] : src.split(",");

        for (String r : ra) {
            list.add(RapidAssessment.valueOf(r.trim()));
        }

        return list;
    }

    public static String format(List<RapidAssessment> src) {

        StringBuilder stringBuilder = new StringBuilder();

        // Enum order, each assessment at most once.
        for (RapidAssessment assessment : RapidAssessment.values()) {
            if (src.contains(assessment)) {
                stringBuilder.append(", ").append(assessment.getShortName());
            }
        }

        // Strips the leading ", ". When nothing was appended, delete clamps its end and the result
        // is "".
        stringBuilder.delete(0,2);

        return stringBuilder.toString();
    }

    public static String formatNoSpace(List<RapidAssessment> src) {

        StringBuilder stringBuilder = new StringBuilder();

        for (RapidAssessment assessment : RapidAssessment.values()) {
            if (src.contains(assessment)) {
                stringBuilder.append(",").append(assessment.getShortName());
            }
        }

        stringBuilder.delete(0,1);

        return stringBuilder.toString();
    }
}
