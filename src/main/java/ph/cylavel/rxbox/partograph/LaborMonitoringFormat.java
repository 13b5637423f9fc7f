/*
 * Renders one labor monitoring observation as a multi-line, labeled text summary. Every label is
 * always written, each on its own line in a fixed order. A value follows only when its getter
 * returns non-null, so an empty observation yields just the bare labels. Rapid assessments are
 * passed to RapidAssessmentsFormat, and the three time fields share one date-time formatter.
 */
package ph.cylavel.rxbox.partograph;

import java.text.DateFormat;

import ph.cylavel.rxbox.model.LaborMonitoringObservation;

public class LaborMonitoringFormat {

    public static CharSequence format(LaborMonitoringObservation observation) {
        StringBuilder stringBuilder = new StringBuilder();
        // Uses the default locale with a long date and a medium time. The same instance formats
        // the observation time, placenta delivery and oxytocin fields.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

        stringBuilder.append("Time: ");
        if (observation.getDateTime() != null) stringBuilder.append(df.format(observation.getDateTime()));

        // The double newline leaves a blank line between the time and the clinical values.
        stringBuilder.append("\n\nHours in active labor: ");
        if (observation.getHoursInActiveLabor() != null) stringBuilder.append(observation.getHoursInActiveLabor().toString());

        stringBuilder.append("\nRapid Assessment: ");
        // Lists the chosen assessments by short name in enum declaration order, joined by ", ". An
        // empty list prints nothing after the label.
        if (observation.getRapidAssessments() != null) stringBuilder.append(RapidAssessmentsFormat.format(observation.getRapidAssessments()));

        stringBuilder.append("\nVaginal Bleeding: ");
        // Prints the short symbol, such as "++" for TWO_PLUS, not the constant name.
        if (observation.getVaginalBleeding() != null) stringBuilder.append(observation.getVaginalBleeding().getShortName());

        stringBuilder.append("\nAmniotic Fluid: ");
        if (observation.getAmnioticFluid() != null) stringBuilder.append(observation.getAmnioticFluid().getShortName());

        stringBuilder.append("\nContractions in 10 minutes: ");
        if (observation.getContractionsInTenMinutes() != null) stringBuilder.append(observation.getContractionsInTenMinutes().toString());

        stringBuilder.append("\nFetal Heart Rate: ");
        if (observation.getFetalHeartRate() != null) stringBuilder.append(observation.getFetalHeartRate().toString());

        stringBuilder.append("\nUrine Voided: ");
        if (observation.getUrineVoided() != null) stringBuilder.append(observation.getUrineVoided().toString());

        stringBuilder.append("\nT (axillary): ");
        if (observation.getTemperature() != null) stringBuilder.append(observation.getTemperature().toString());

        stringBuilder.append("\nPulse Rate: ");
        if (observation.getPulseRate() != null) stringBuilder.append(observation.getPulseRate().toString());

        stringBuilder.append("\nBlood Pressure: ");
        if (observation.getBloodPressure() != null) stringBuilder.append(observation.getBloodPressure().toString());

        stringBuilder.append("\nCervical Dilation: ");
        if (observation.getCervicalDilation() != null) stringBuilder.append(observation.getCervicalDilation().toString());

        stringBuilder.append("\nDelivery of placenta: ");
        if (observation.getDeliveryOfPlacenta() != null) stringBuilder.append(df.format(observation.getDeliveryOfPlacenta()));

        stringBuilder.append("\nOxytocin: ");
        if (observation.getOxytocinGiven() != null) stringBuilder.append(df.format(observation.getOxytocinGiven()));

        stringBuilder.append("\nProblem note: ");
        if (observation.getProblemNote() != null) stringBuilder.append(observation.getProblemNote());

        // Returns the builder itself as the CharSequence; a caller that needs a String calls
        // toString on it.
        return stringBuilder;
    }
}
