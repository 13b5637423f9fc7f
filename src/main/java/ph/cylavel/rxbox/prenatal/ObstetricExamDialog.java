/*
 * Collects an obstetric exam reading (fundic height, fetal heart rate, FHR location and FHR
 * presentation) and returns it to the hosting activity, which must implement ResultListener.
 * onStart fills the two spinners and two text fields from the arguments once. On every start it
 * then hands the volume SeekBar to the activity and asks it to apply the default volume. On OK the
 * two texts become Integers, or null when they are not whole numbers. The spinner positions become
 * enums through LookupSpinnerFhrLocation and LookupSpinnerFhrPresentation before
 * confirmObstetricExam is called.
 */
package ph.cylavel.rxbox.prenatal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import ph.cylavel.rxbox.model.FhrLocation;
import ph.cylavel.rxbox.model.FhrPresentation;

import rxbox.cylavel.ph.enai3c.R;

public class ObstetricExamDialog extends DialogFragment {

    /**
     * KEY_FHR_LOCATION and KEY_FHR_PRESENTATION hold spinner positions as ints, such as those from
     * the LookupSpinner getPosition methods; KEY_FHR and KEY_FUNDIC_HEIGHT hold the field texts as
     * strings, not numbers.
     */
    public static final String KEY_FHR_LOCATION = "fhrlocation";
    public static final String KEY_FHR_PRESENTATION = "fhrpresentation";
    public static final String KEY_FHR = "fetalheartrate";
    public static final String KEY_FUNDIC_HEIGHT = "fundicheight";

    /**
     * Keeps the arguments from overwriting the fields on a later onStart.
     */
    private boolean argumentsApplied;

    public interface ResultListener {
        public void confirmObstetricExam(Integer fundicHeight, Integer fhr, FhrLocation fhrLocation, FhrPresentation fhrPresentation);
        /**
         * Called on every onStart with this dialog's SeekBar, followed by setFHRvolumeDefault.
         */
        public void setFHRvolumeController(SeekBar volumeController);
        public void setFHRvolumeDefault();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_obstetric_exam, null))
                .setTitle(R.string.title_prenatal_obstetric_exam)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; confirmObstetricExam is not called.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Spinner spin_fhr_location = (Spinner) getDialog().findViewById(R.id.form_fhr_location);
                        Spinner spin_fhr_presentation = (Spinner) getDialog().findViewById(R.id.form_fhr_presentation);
                        EditText edit_fhr = (EditText) getDialog().findViewById(R.id.form_fhr);
                        EditText edit_fundic_height = (EditText) getDialog().findViewById(R.id.form_fundic_height);

                        ResultListener listener = (ResultListener) getActivity();

                        Integer fundic_height = null;
                        try {
                            // Blank or non-integer text such as "12.5" throws
                            // NumberFormatException and leaves the value null; "32" gives 32.
                            fundic_height = Integer.valueOf(edit_fundic_height.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        Integer fhr = null;
                        try {
                            fhr = Integer.valueOf(edit_fhr.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Arguments go in the interface's order, fundic height before heart rate;
                        // a spinner position outside the mapped range turns into a null enum.
                        listener.confirmObstetricExam(
                                fundic_height,
                                fhr,
                                LookupSpinnerFhrLocation.getEnum(spin_fhr_location.getSelectedItemPosition()),
                                LookupSpinnerFhrPresentation.getEnum(spin_fhr_presentation.getSelectedItemPosition())
                        );
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Spinner fhr_location = (Spinner) getDialog().findViewById(R.id.form_fhr_location);
        Spinner fhr_presentation = (Spinner) getDialog().findViewById(R.id.form_fhr_presentation);
        EditText fhr = (EditText) getDialog().findViewById(R.id.form_fhr);
        EditText fundic_height = (EditText) getDialog().findViewById(R.id.form_fundic_height);

        // getArguments() must not be null here. A missing key falls back to position 0 or to empty
        // text. They fill the fields on the first start only, so a later start keeps what was typed.
        Bundle args = getArguments();
        if (!argumentsApplied) {
            // Position 0 maps back to UNKNOWN for both spinners.
            fhr_location.setSelection(args.getInt(KEY_FHR_LOCATION, 0));
            fhr_presentation.setSelection(args.getInt(KEY_FHR_PRESENTATION, 0));
            fhr.setText(args.getString(KEY_FHR, ""));
            fundic_height.setText(args.getString(KEY_FUNDIC_HEIGHT, ""));
            argumentsApplied = true;
        }

        // This part sits outside the argumentsApplied check, so the controller is handed over and
        // the volume reset on every start, not just the first.
        SeekBar volumeController = (SeekBar) getDialog().findViewById(R.id.control_fetal_module_volume);

        ResultListener listener = (ResultListener) getActivity();
        listener.setFHRvolumeController(volumeController);
        listener.setFHRvolumeDefault();
    }
}
