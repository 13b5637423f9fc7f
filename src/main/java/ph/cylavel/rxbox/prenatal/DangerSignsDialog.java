/*
 * Shows a checklist of prenatal danger signs in a dialog and hands the ticked ones back to the
 * host activity. The caller may preset each box through boolean arguments under the KEY_
 * constants, which onStart applies once the dialog is shown. On OK, the positive button reads the
 * six checkboxes and passes the resulting list to the activity's ResultListener. Cancel just
 * closes the dialog, so the listener hears nothing.
 */
package ph.cylavel.rxbox.prenatal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ph.cylavel.rxbox.model.PrenatalDangerSign;

import rxbox.cylavel.ph.enai3c.R;

public class DangerSignsDialog extends DialogFragment {

    /**
     * Argument keys read in onStart; a missing key leaves its box unchecked.
     */
    public static final String KEY_SEVERE_HEADACHE = "severeheadache";
    public static final String KEY_DIZZINESS = "dizziness";
    public static final String KEY_BLURRING_OF_VISION = "blurringofvision";
    public static final String KEY_VAGINAL_BLEEDING = "vaginalbleeding";
    public static final String KEY_FEVER = "fever";
    public static final String KEY_EDEMA = "edema";

    /**
     * The host activity must implement this, because OK casts getActivity() to it and would
     * otherwise throw ClassCastException.
     */
    public interface ResultListener {
        void confirmDangerSigns(List<PrenatalDangerSign> dangerSigns);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inflated view is not kept in a field; both the click handler and onStart find the
        // checkboxes through getDialog().
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_danger_signs, null))
                .setTitle(R.string.title_prenatal_danger_signs)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResultListener listener = (ResultListener) getActivity();
                        // Signs are added in a fixed order, headache through edema, whatever order
                        // they were ticked in. With nothing ticked, the list is empty rather than
                        // null, and DangerSignsFormat.format renders it as "None".
                        List<PrenatalDangerSign> dangerSigns = new ArrayList<>();

                        CheckBox check_severe_headache = (CheckBox) getDialog().findViewById(R.id.form_severe_headache);
                        if (check_severe_headache.isChecked()) dangerSigns.add(PrenatalDangerSign.SEVERE_HEADACHE);

                        CheckBox check_dizziness = (CheckBox) getDialog().findViewById(R.id.form_dizziness);
                        if (check_dizziness.isChecked()) dangerSigns.add(PrenatalDangerSign.DIZZINESS);

                        CheckBox check_blurring_of_vision = (CheckBox) getDialog().findViewById(R.id.form_blurring_of_vision);
                        if (check_blurring_of_vision.isChecked()) dangerSigns.add(PrenatalDangerSign.BLURRING_OF_VISION);

                        CheckBox check_vaginal_bleeding = (CheckBox) getDialog().findViewById(R.id.form_vaginal_bleeding);
                        if (check_vaginal_bleeding.isChecked()) dangerSigns.add(PrenatalDangerSign.VAGINAL_BLEEDING);

                        CheckBox check_fever = (CheckBox) getDialog().findViewById(R.id.form_fever);
                        if (check_fever.isChecked()) dangerSigns.add(PrenatalDangerSign.FEVER);

                        CheckBox check_edema = (CheckBox) getDialog().findViewById(R.id.form_edema);
                        if (check_edema.isChecked()) dangerSigns.add(PrenatalDangerSign.EDEMA);


                        // Runs before the button closes the dialog, with a new list on each click.
                        listener.confirmDangerSigns(dangerSigns);
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, which installs the inflated layout; the findViewById
        // calls below work only after it.
        super.onStart();
        Bundle args = getArguments();

        // Without arguments, the boxes keep their current state. This runs on every start of the
        // fragment, so with arguments the boxes are set back to the argument values each time.
        if (args != null) {

            CheckBox check_severe_headache = (CheckBox) getDialog().findViewById(R.id.form_severe_headache);
            check_severe_headache.setChecked(args.getBoolean(KEY_SEVERE_HEADACHE, false));

            CheckBox check_dizziness = (CheckBox) getDialog().findViewById(R.id.form_dizziness);
            check_dizziness.setChecked(args.getBoolean(KEY_DIZZINESS, false));

            CheckBox check_blurring_of_vision = (CheckBox) getDialog().findViewById(R.id.form_blurring_of_vision);
            check_blurring_of_vision.setChecked(args.getBoolean(KEY_BLURRING_OF_VISION, false));

            CheckBox check_vaginal_bleeding = (CheckBox) getDialog().findViewById(R.id.form_vaginal_bleeding);
            check_vaginal_bleeding.setChecked(args.getBoolean(KEY_VAGINAL_BLEEDING, false));

            CheckBox check_fever = (CheckBox) getDialog().findViewById(R.id.form_fever);
            check_fever.setChecked(args.getBoolean(KEY_FEVER, false));

            CheckBox check_edema = (CheckBox) getDialog().findViewById(R.id.form_edema);
            check_edema.setChecked(args.getBoolean(KEY_EDEMA, false));
       }
    }

}
