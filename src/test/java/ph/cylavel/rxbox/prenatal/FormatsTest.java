/*
 * Round-trips the text formats the prenatal and partograph records use: each test writes a value,
 * parses it back and compares, first with every enum value and then with an empty list. The
 * danger-sign and medical-condition parsers fill a PrenatalCheckupObservation, while the
 * rapid-assessment parser returns a list.
 */
package ph.cylavel.rxbox.prenatal;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalDangerSign;
import ph.cylavel.rxbox.model.PrenatalNewMedicalCondition;
import ph.cylavel.rxbox.model.RapidAssessment;
import ph.cylavel.rxbox.partograph.RapidAssessmentsFormat;

import static org.junit.Assert.assertEquals;

/** The text formats the local records keep read back what they write, empty lists included. */
public class FormatsTest {

    @Test
    public void dangerSignsReadBackAllSignsAndNone() {
        // Reused for both parses below, so the second check also shows that parsing replaces the
        // earlier list instead of adding to it.
        PrenatalCheckupObservation read = new PrenatalCheckupObservation();
        List<PrenatalDangerSign> all = Arrays.asList(PrenatalDangerSign.values());
        DangerSignsFormat.parse(DangerSignsFormat.format(all), read);
        assertEquals(all, read.getDangerSigns());

        String none = DangerSignsFormat.format(new ArrayList<PrenatalDangerSign>());
        // An empty list is written as "None" with a capital, unlike the lowercase "none" of the
        // condition format.
        assertEquals("None", none);
        DangerSignsFormat.parse(none, read);
        assertEquals(Collections.emptyList(), read.getDangerSigns());
    }

    @Test
    public void newMedicalConditionsReadBackAllConditionsWithOtherTextAndNone() {
        PrenatalCheckupObservation written = new PrenatalCheckupObservation();
        List<PrenatalNewMedicalCondition> all = Arrays.asList(PrenatalNewMedicalCondition.values());
        written.setNewMedicalConditions(all);
        // The free text holds a comma and a colon, so the round trip shows these separators inside
        // it survive parsing.
        written.setOtherNewMedicalCondition("Anemia, Hb: 9");
        PrenatalCheckupObservation read = new PrenatalCheckupObservation();
        NewMedicalConditionsFormat.parse(NewMedicalConditionsFormat.format(written), read);
        assertEquals(all, read.getNewMedicalConditions());
        assertEquals("Anemia, Hb: 9", read.getOtherNewMedicalCondition());
        assertEquals(PrenatalNewMedicalCondition.OTHER, PrenatalNewMedicalCondition.parse("Other"));

        written.setNewMedicalConditions(new ArrayList<PrenatalNewMedicalCondition>());
        String none = NewMedicalConditionsFormat.format(written);
        assertEquals("none", none);
        // The target still holds every condition from the first parse, so the empty result shows
        // that parsing clears it.
        NewMedicalConditionsFormat.parse(none, read);
        assertEquals(Collections.emptyList(), read.getNewMedicalConditions());
    }

    @Test
    public void rapidAssessmentsReadBackInEnumOrderAndEmpty() {
        String written = RapidAssessmentsFormat.format(
                Arrays.asList(RapidAssessment.B7, RapidAssessment.B3, RapidAssessment.B5));
        // Input B7, B3, B5 comes out sorted as "B3, B5, B7", joined by a comma and a space.
        assertEquals("B3, B5, B7", written);
        assertEquals(Arrays.asList(RapidAssessment.B3, RapidAssessment.B5, RapidAssessment.B7),
                RapidAssessmentsFormat.parse(written));

        String empty = RapidAssessmentsFormat.format(new ArrayList<RapidAssessment>());
        // Unlike the other two formats, an empty list is written as an empty string.
        assertEquals("", empty);
        // Parsing "" gives an empty list rather than one blank entry.
        assertEquals(Collections.emptyList(), RapidAssessmentsFormat.parse(empty));
    }
}
