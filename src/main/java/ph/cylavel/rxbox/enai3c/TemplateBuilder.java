/*
 * Formats admission and pregnancy details from a maternal care result and a lying-in result into
 * multi-line text for partograph notes.
 */
package ph.cylavel.rxbox.enai3c;

/**
 * Builds text templates
 */

public class TemplateBuilder {

    public static String PartographNotesTemplate(CylavelInterfaceHelperOne.MaternalCareResult maternalCareResult,
                                                 CylavelInterfaceHelperOne.LyingInResult lyingInResult){
        StringBuilder builder = new StringBuilder();
        // Both arguments must be non-null, since their fields are read directly. With gravida 2
        // and para 1, the second line reads "G2P1", and the text has no trailing newline.
        builder.append("Date/Time Admitted: ").append(lyingInResult.date_time_admitted)
                .append("\n").append("G").append(maternalCareResult.gravida).append("P")
                .append(maternalCareResult.para).append("\n")
                .append("LMP: ").append(maternalCareResult.last_menstrual_period).append("\n")
                .append("EDC: ").append(maternalCareResult.estimated_date_of_confinement).append("\n")
                .append("Fundic Height: ").append(lyingInResult.fundic_height);
        return builder.toString();
    }
}
