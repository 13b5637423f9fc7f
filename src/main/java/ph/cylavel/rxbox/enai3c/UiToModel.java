/*
 * Reads six vital-sign fields from the parent activity's EditTexts and copies each non-empty value
 * into a new VitalSignsObservation. Systolic and diastolic readings are first grouped into one
 * BloodPressure.
 */
package ph.cylavel.rxbox.enai3c;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.VitalSignsObservation;

import rxbox.cylavel.ph.enai3c.R;

/**
 * Convert data from the UI to the pojo model.
 */

public class UiToModel {
    /**
     * The parent's current layout must contain all six form ids. If one is missing, findViewById
     * returns null and the getText call throws.
     */
    public static VitalSignsObservation VitalSignsForm(AppCompatActivity parent) {
        VitalSignsObservation signsObservation = new VitalSignsObservation();
        BloodPressure bloodPressure = new BloodPressure();
        EditText editText = (EditText) parent.findViewById(R.id.form_systolic_blood_pressure);
        if (!editText.getText().toString().isEmpty()) {
            // Empty fields are skipped and leave the property unset. Text that is not a plain
            // integer, such as "120.5" or " 120", makes Integer.valueOf throw
            // NumberFormatException, which this method does not catch.
            bloodPressure.setSystolic(Integer.valueOf(editText.getText().toString()));
        }
        editText = (EditText) parent.findViewById(R.id.form_diastolic_blood_pressure);
        if (!editText.getText().toString().isEmpty()) {
            bloodPressure.setDiastolic(Integer.valueOf(editText.getText().toString()));
        }
        // The BloodPressure is attached only when isFilled() returns true; otherwise the
        // observation carries no blood pressure.
        if (bloodPressure.isFilled()) {
            signsObservation.setBloodPressure(bloodPressure);
        }
        editText = (EditText) parent.findViewById(R.id.form_pulse_rate);
        if (!editText.getText().toString().isEmpty()) {
            signsObservation.setPulseRate(Integer.valueOf(editText.getText().toString()));
        }
        editText = (EditText) parent.findViewById(R.id.form_respiration_rate);
        if (!editText.getText().toString().isEmpty()) {
            signsObservation.setRespirationRate(Integer.valueOf(editText.getText().toString()));
        }
        editText = (EditText) parent.findViewById(R.id.form_oxygen_saturation);
        if (!editText.getText().toString().isEmpty()) {
            signsObservation.setOxygenSaturation(Integer.valueOf(editText.getText().toString()));
        }
        editText = (EditText) parent.findViewById(R.id.form_temperature);
        if (!editText.getText().toString().isEmpty()) {
            // Double.valueOf accepts decimals, so "37.5" gives 37.5.
            signsObservation.setTemperature(Double.valueOf(editText.getText().toString()));
        }
        return signsObservation;
    }
}
