/*
 * Renders one vital-signs observation as plain text, with the date first and then blood pressure,
 * pulse, respiration, O2 saturation and temperature. A missing value leaves its label empty.
 */
package ph.cylavel.rxbox.vitalsigns;

import java.text.DateFormat;
import java.util.Locale;

import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.VitalSignsObservation;

public class VitalSignsFormat {
    public static CharSequence format(VitalSignsObservation obs) {
        StringBuilder vitalsText = new StringBuilder();
        vitalsText.append("Date: ");
        if (obs.getDate() != null) {
            // Locale.US is fixed, so the LONG date plus MEDIUM time reads the same in English on
            // any device.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.US);
            vitalsText.append(dateFormat.format(obs.getDate()));
        }
        vitalsText.append("\n\nBlood Pressure: ");
        BloodPressure bp = obs.getBloodPressure();
        // Blood pressure is printed only when it is present and reports itself filled. Otherwise
        // the label stays empty.
        if (bp != null && bp.isFilled()) vitalsText.append(bp.toString());

        vitalsText.append("\nPulse Rate: ");
        if (obs.getPulseRate() != null) vitalsText.append(obs.getPulseRate());

        vitalsText.append("\nRespiration Rate: ");
        if (obs.getRespirationRate() != null) vitalsText.append(obs.getRespirationRate());

        vitalsText.append("\nO2 Saturation: ");
        if (obs.getOxygenSaturation() != null) vitalsText.append(obs.getOxygenSaturation());

        vitalsText.append("\nTemperature: ");
        if (obs.getTemperature() != null) vitalsText.append(obs.getTemperature());

        return vitalsText;
    }
}
