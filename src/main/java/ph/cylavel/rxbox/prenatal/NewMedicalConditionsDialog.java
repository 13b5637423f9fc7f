/*
 * Shows a checkbox form of nine medical conditions plus a free-text field for any other condition,
 * prefilled from its arguments and returned to the hosting activity. onStart reads boolean flags
 * under the KEY_ constants and a string under KEY_OTHER, and ticks the matching boxes once.
 * Pressing OK walks the boxes in a fixed order and collects the ticked ones into a new list. It
 * appends OTHER last when the text field is not empty, then passes the list and the raw text to
 * the activity's ResultListener. The activity must implement ResultListener, because the OK
 * handler casts it without a check.
 */
package ph.cylavel.rxbox.prenatal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.PrenatalNewMedicalCondition;

import rxbox.cylavel.ph.enai3c.R;

public class NewMedicalConditionsDialog extends DialogFragment {

    /**
     * Argument keys: all but KEY_OTHER name boolean flags that tick a box when true, and KEY_OTHER
     * names the text for the other-condition field. A caller must build the Bundle with these
     * constants, since onStart looks up exactly these strings.
     */
    public static final String KEY_HYPERTENSION = "hypertension";
    public static final String KEY_BRONCHIAL_ASTHMA = "bronhialasthma";
    public static final String KEY_DIABETES = "diabetes";
    public static final String KEY_TUBERCULOSIS = "tuberculosis";
    public static final String KEY_HEART_DISEASE = "heartdisease";
    public static final String KEY_ALLERGY = "allergy";
    public static final String KEY_STI = "sti";
    public static final String KEY_BLEEDING_DISORDER = "bleedingdisorder";
    public static final String KEY_THYROID_GOITER = "thyroidgoiter";
    public static final String KEY_OTHER = "other";

    // The arguments fill the boxes on the first start only, so a later start keeps the user's edits.
    private boolean argumentsApplied;

    /**
     * The hosting activity implements this callback; it is called once per OK press and never on
     * cancel.
     */
    public interface ResultListener {
        /**
         * The list holds the ticked conditions in checkbox order, with OTHER last when present,
         * and is empty if nothing was chosen; the text is the field's content, an empty string
         * when blank.
         */
        public void confirmNewMedicalConditions(List<PrenatalNewMedicalCondition> newMedicalConditions, String otherNewMedicalCondition);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The layout is inflated without a parent, and its views are later looked up through
        // getDialog(), which exists only after the dialog is created.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_new_medical_conditions, null))
                .setTitle(R.string.title_prenatal_new_medical_conditions)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // The handler is empty, so cancel only closes the dialog and the listener
                    // hears nothing.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // A host activity that does not implement ResultListener makes this cast
                        // throw ClassCastException.
                        ResultListener listener = (ResultListener) getActivity();

                        List<PrenatalNewMedicalCondition> newMedicalConditions = new ArrayList<>();

                        // Each box is read in the same order its condition is added, so the list
                        // order is fixed: hypertension first, thyroid goiter ninth.
                        CheckBox hypertension = (CheckBox)getDialog().findViewById(R.id.form_hypertension);
                        if (hypertension.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.HYPERTENSION);
                        }
                        CheckBox bronchial_asthma = (CheckBox)getDialog().findViewById(R.id.form_bronchial_asthma);
                        if (bronchial_asthma.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA);
                        }
                        CheckBox diabetes = (CheckBox)getDialog().findViewById(R.id.form_diabetes);
                        if (diabetes.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.DIABETES);
                        }
                        CheckBox tuberculosis = (CheckBox)getDialog().findViewById(R.id.form_tuberculosis);
                        if (tuberculosis.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.TUBERCULOSIS);
                        }
                        CheckBox heart_disease = (CheckBox)getDialog().findViewById(R.id.form_heart_disease);
                        if (heart_disease.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.HEART_DISEASE);
                        }
                        CheckBox allergy = (CheckBox)getDialog().findViewById(R.id.form_allergy);
                        if (allergy.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.ALLERGY);
                        }
                        CheckBox sti = (CheckBox)getDialog().findViewById(R.id.form_sti);
                        if (sti.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.STI);
                        }
                        CheckBox bleeding_disorder = (CheckBox)getDialog().findViewById(R.id.form_bleeding_disorder);
                        if (bleeding_disorder.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.BLEEDING_DISORDER);
                        }

                        CheckBox thyroid_goiter = (CheckBox)getDialog().findViewById(R.id.form_thyroid_goiter);
                        if (thyroid_goiter.isChecked()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.THYROID_GOITER);
                        }

                        EditText etvOther = (EditText) getDialog().findViewById(R.id.form_other_new_medical_condition);
                        // A field holding only spaces is not empty, so it still adds OTHER; the
                        // text is passed untrimmed.
                        String other = etvOther.getText().toString();
                        if(!other.isEmpty()){
                            newMedicalConditions.add(PrenatalNewMedicalCondition.OTHER);
                        }

                        // Example: ticking diabetes and allergy with the text left blank gives
                        // [DIABETES, ALLERGY] and an empty string.
                        listener.confirmNewMedicalConditions(newMedicalConditions, other);
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are optional; with none, every box keeps the state the layout gives it.
        Bundle args = getArguments();

        if (args != null && !argumentsApplied) {
            CheckBox hypertension = (CheckBox)getDialog().findViewById(R.id.form_hypertension);
            // Flags only tick boxes and never untick them; a missing key reads as false and leaves
            // the box unchanged.
            if (args.getBoolean(KEY_HYPERTENSION, false)){
                hypertension.setChecked(true);
            }
            CheckBox bronchial_asthma = (CheckBox)getDialog().findViewById(R.id.form_bronchial_asthma);
            if (args.getBoolean(KEY_BRONCHIAL_ASTHMA, false)){
                bronchial_asthma.setChecked(true);
            }
            CheckBox diabetes = (CheckBox)getDialog().findViewById(R.id.form_diabetes);
            if (args.getBoolean(KEY_DIABETES, false)){
                diabetes.setChecked(true);
            }
            CheckBox tuberculosis = (CheckBox)getDialog().findViewById(R.id.form_tuberculosis);
            if (args.getBoolean(KEY_TUBERCULOSIS, false)){
                tuberculosis.setChecked(true);
            }
            CheckBox heart_disease = (CheckBox)getDialog().findViewById(R.id.form_heart_disease);
            if (args.getBoolean(KEY_HEART_DISEASE, false)){
                heart_disease.setChecked(true);
            }
            CheckBox allergy = (CheckBox)getDialog().findViewById(R.id.form_allergy);
            if (args.getBoolean(KEY_ALLERGY, false)){
                allergy.setChecked(true);
            }
            CheckBox sti = (CheckBox)getDialog().findViewById(R.id.form_sti);
            if (args.getBoolean(KEY_STI, false)){
                sti.setChecked(true);
            }
            CheckBox bleeding_disorder = (CheckBox)getDialog().findViewById(R.id.form_bleeding_disorder);
            if (args.getBoolean(KEY_BLEEDING_DISORDER, false)){
                bleeding_disorder.setChecked(true);
            }
            CheckBox thyroid_goiter = (CheckBox)getDialog().findViewById(R.id.form_thyroid_goiter);
            if (args.getBoolean(KEY_THYROID_GOITER, false)){
                thyroid_goiter.setChecked(true);
            }
            EditText etvOther = (EditText) getDialog().findViewById(R.id.form_other_new_medical_condition);
            // The empty-string default keeps a missing KEY_OTHER from reaching isEmpty as null; an
            // empty value leaves the field untouched.
            if(!args.getString(KEY_OTHER, "").isEmpty()){
                etvOther.setText(args.getString(KEY_OTHER));
            }
            // Set after every field is filled, so a later onStart skips this whole block.
            argumentsApplied = true;

        }
    }
}
