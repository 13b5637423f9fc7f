/*
 * Turns the new-medical-condition list of a PrenatalCheckupObservation into one comma-separated
 * text and back. format joins each condition's name with ", ", ends OTHER with ": " and its
 * description, and writes "none" for a null or empty list. parse undoes this on the same
 * observation, treating the first item that contains "Other" as the last item.
 */
package ph.cylavel.rxbox.prenatal;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalNewMedicalCondition;

public class NewMedicalConditionsFormat {

    public static String format(PrenatalCheckupObservation prenatalCheckupObservation) {
        String result;
        List<PrenatalNewMedicalCondition> newMedicalConditionList = prenatalCheckupObservation.getNewMedicalConditions();

        // Example: [HYPERTENSION, OTHER] with the description "x, y" gives "Hypertension, Other:
        // x, y"; an empty list gives "none".
        if (newMedicalConditionList != null && newMedicalConditionList.size() != 0) {
            StringBuilder strBuilder = new StringBuilder();

            for (PrenatalNewMedicalCondition newMedicalCondition : newMedicalConditionList){

                // The separator goes before every item after the first, so there is no trailing
                // comma.
                if (strBuilder.length() > 0){
                    strBuilder.append(", ");
                }

                if (newMedicalCondition == PrenatalNewMedicalCondition.HYPERTENSION)
                    strBuilder.append("Hypertension");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA)
                    strBuilder.append("Bronchial Asthma");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.DIABETES)
                    strBuilder.append("Diabetes");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.TUBERCULOSIS)
                    strBuilder.append("Tuberculosis");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.HEART_DISEASE)
                    strBuilder.append("Heart Disease");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.ALLERGY)
                    strBuilder.append("Allergy");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.STI)
                    strBuilder.append("STI");
                else if (newMedicalCondition == PrenatalNewMedicalCondition.BLEEDING_DISORDER)
                    strBuilder.append(PrenatalNewMedicalCondition.BLEEDING_DISORDER.getDisplayName());
                else if (newMedicalCondition == PrenatalNewMedicalCondition.THYROID_GOITER)
                    strBuilder.append(PrenatalNewMedicalCondition.THYROID_GOITER.getDisplayName());
                else if (newMedicalCondition == PrenatalNewMedicalCondition.OTHER) {
                    strBuilder.append("Other");
                    // Without a description the item is written as just "Other", which parse reads
                    // as OTHER and leaves the observation's description as it was.
                    if (prenatalCheckupObservation.getOtherNewMedicalCondition() != null)
                        strBuilder.append(": " + prenatalCheckupObservation.getOtherNewMedicalCondition());
                }

            }

            result = strBuilder.toString();

        } else {
            // This is the same token parse reads back as an empty list.
            result = "none";
        }

        return result;
    }

    /**
     * A null value leaves the observation unchanged. Otherwise its condition list is replaced
     * before any item is read; "none" leaves it empty.
     */
    public static void parse(String taggedValue, PrenatalCheckupObservation prenatalCheckupObservation) {
        if (taggedValue == null) {
            return;
        }

        List<PrenatalNewMedicalCondition> newMedicalConditionList = new ArrayList<>();
        prenatalCheckupObservation.setNewMedicalConditions(newMedicalConditionList);

        // Items are split only on commas; the trim below removes the spaces that format puts after
        // each comma.
        String[] newMedicalConditionArray = taggedValue.equals("none") ? new String[0] : taggedValue.split(",");
        for (String newMedicalConditionStr : newMedicalConditionArray) {
            String trimmedNewMedicalConditionStr = newMedicalConditionStr.trim();
            // Any item containing "Other" counts as OTHER. format writes it last, so its
            // description is the trimmed rest of the value after its first colon, commas and
            // colons included.
            if (trimmedNewMedicalConditionStr.contains("Other")){
                // Example: for "Hypertension, Other: x, y" the items are "Hypertension", "Other:
                // x" and "y". The second triggers this branch, the substring "Other: x, y" splits
                // at its first colon, and the description becomes "x, y".
                String[] otherNewMedicalConditionArray = taggedValue.substring(taggedValue.indexOf("Other")).split(":", 2);
                // "Other" may be written without a description
                if (otherNewMedicalConditionArray.length > 1) {
                    String otherNewMedicalCondition = otherNewMedicalConditionArray[1].trim();
                    prenatalCheckupObservation.setOtherNewMedicalCondition(otherNewMedicalCondition);
                }
                newMedicalConditionList.add(PrenatalNewMedicalCondition.OTHER);
                // The loop stops here, so items after it, such as "y" above, are never parsed as
                // conditions.
                break;
            } else {
                // Every other item goes to PrenatalNewMedicalCondition.parse, and its result is
                // added as returned.
                newMedicalConditionList.add(PrenatalNewMedicalCondition.parse(trimmedNewMedicalConditionStr));
            }
        }
    }
}
