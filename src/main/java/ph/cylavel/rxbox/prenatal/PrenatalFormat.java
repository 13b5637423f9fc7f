/*
 * Builds a multi-line plain-text summary of one prenatal checkup, section by section in a fixed
 * order: visit details, obstetric exam, Leopold's maneuver, danger signs, new medical conditions,
 * iron and vitamin A supplementation. Most labels are written even when their value is null,
 * leaving the label with nothing after it. The danger-sign and medical-condition text comes from
 * DangerSignsFormat and NewMedicalConditionsFormat. The result is the StringBuilder itself,
 * returned as a CharSequence.
 */
package ph.cylavel.rxbox.prenatal;

import java.text.DateFormat;

import ph.cylavel.rxbox.model.PrenatalCheckupObservation;

public class PrenatalFormat {
    /**
     * obs must be non-null, because its getters are called without a check. Callers get the live
     * builder rather than a String copy.
     */
    public static CharSequence format(PrenatalCheckupObservation obs) {
        StringBuilder builder = new StringBuilder();

        builder.append("Visit Date: ");
        if (obs.getVisitDate() != null) {
            // LONG style with the default locale, so the month name and field order follow the
            // device settings and no time is shown.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            builder.append(dateFormat.format(obs.getVisitDate()));
        }

        builder.append("\nVisit Type: ");
        if (obs.getVisitType() != null) builder.append(obs.getVisitType().getDisplayName());

        // The flag is a Boolean wrapper, so it is null-checked before unboxing. Null counts as
        // false, and then the whole line is left out instead of printing an empty label.
        if (obs.isNutritionallyAtRisk() != null && obs.isNutritionallyAtRisk()) {
            builder.append("\nPatient is nutritionally at risk");
        }

        if (obs.isPatientNeedsToSeePhysician() != null && obs.isPatientNeedsToSeePhysician()) {
            builder.append("\nPatient needs to see a physician");
        }

        builder.append("\n\nOBSTETRIC EXAMINATION");
        // When the exam flag is false, the four fields are skipped and "Not done" is printed
        // whatever values they hold.
        if (obs.isObstetricExamDone()) {
            builder.append("\nFundic Height: ");
            if (obs.getFundicHeight() != null) builder.append(obs.getFundicHeight().toString());

            builder.append("\nFetal Heart Rate: ");
            if (obs.getFetalHeartRate() != null) builder.append(obs.getFetalHeartRate().toString());

            builder.append("\nFHR Location: ");
            if (obs.getFhrLocation() != null) builder.append(obs.getFhrLocation().getDisplayName());

            builder.append("\nFHR Presentation: ");
            if (obs.getFhrPresentation() != null) builder.append(obs.getFhrPresentation().getDisplayName());
        } else {
            builder.append("\nNot done");
        }

        builder.append("\n\nLEOPOLD'S MANEUVER FINDINGS");
        if (obs.isLeopoldsManeuverDone()) {
            builder.append("\nFundal Grip: ");
            // Grip values are appended as they are, through their string form, rather than through
            // a display name.
            if (obs.getFundalGrip() != null) builder.append(obs.getFundalGrip());

            builder.append("\nUmbilical Grip: ");
            if (obs.getUmbilicalGrip() != null) builder.append(obs.getUmbilicalGrip());

            builder.append("\nPawlick's Grip: ");
            if (obs.getPawlicksGrip() != null) builder.append(obs.getPawlicksGrip());

            builder.append("\nPelvic Grip: ");
            if (obs.getPelvicGrip() != null) builder.append(obs.getPelvicGrip());
        } else {
            builder.append("\nNot done");
        }

        // The header ends with its own newline because the delegated formatter's text follows it
        // directly.
        builder.append("\n\nDANGER SIGNS\n");
        builder.append(DangerSignsFormat.format(obs.getDangerSigns()));

        builder.append("\n\nNEW MEDICAL CONDITIONS\n");
        builder.append(NewMedicalConditionsFormat.format(obs));

        builder.append("\n\nIRON SUPPLEMENTATION");
        // A null supplement object marks the section "Not done". A non-null one with all fields
        // null still prints the four labels with empty values.
        PrenatalCheckupObservation.IronSupplement ironSupplement = obs.getIronSupplement();
        if (ironSupplement != null) {
            builder.append("\nService Source: ");
            if (ironSupplement.getServiceSource() != null) builder.append(ironSupplement.getServiceSource().getDisplayName());

            builder.append("\nDrug Formulary: ");
            if (ironSupplement.getFormulary() != null) builder.append(ironSupplement.getFormulary().getDisplayName());

            builder.append("\nQuantity: ");
            if (ironSupplement.getQuantity() != null) builder.append(ironSupplement.getQuantity().toString());

            builder.append("\nRemarks: ");
            if (ironSupplement.getRemarks() != null) builder.append(ironSupplement.getRemarks());
        } else {
            builder.append("\nNot done");
        }

        builder.append("\n\nVITAMIN A SUPPLEMENTATION");
        PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = obs.getVitaminASupplement();
        if (vitaminASupplement != null) {
            builder.append("\nService Source: ");
            if (vitaminASupplement.getServiceSource() != null) builder.append(vitaminASupplement.getServiceSource().getDisplayName());

            builder.append("\nRemarks: ");
            if (vitaminASupplement.getRemarks() != null) builder.append(vitaminASupplement.getRemarks());
        } else {
            builder.append("\nNot done");
        }

        return builder;
    }
}
