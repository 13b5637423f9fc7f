/*
 * Records four grip findings as free text in a dialog and returns them to the host activity.
 * onStart fills the four fields from string arguments under the KEY_ constants. OK passes the
 * current text of each field, in fundal, umbilical, pawlicks, pelvic order, to the activity's
 * ResultListener. Cancel only closes the dialog.
 */
package ph.cylavel.rxbox.prenatal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import rxbox.cylavel.ph.enai3c.R;

public class LeopoldsManeuverDialog extends DialogFragment {

    public static final String KEY_FUNDAL_GRIP = "fundal";
    public static final String KEY_UMBILICAL_GRIP = "umbilical";
    public static final String KEY_PAWLICKS_GRIP = "pawlicks";
    public static final String KEY_PELVIC_GRIP = "pelvic";

    /**
     * The host activity must implement this, because the OK handler casts getActivity() to it.
     */
    public interface ResultListener {
        void confirmLeopoldsManeuver(String fundal, String umbilical, String pawlicks, String pelvic);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_leopolds_maneuver, null))
                .setTitle(R.string.title_prenatal_leopolds_maneuver)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EditText edit_fundal = (EditText) getDialog().findViewById(R.id.form_fundal_grip);
                        EditText edit_umbilical = (EditText) getDialog().findViewById(R.id.form_umbilical_grip);
                        EditText edit_pawlicks = (EditText) getDialog().findViewById(R.id.form_pawlicks_grip);
                        EditText edit_pelvic = (EditText) getDialog().findViewById(R.id.form_pelvic_grip);

                        ResultListener listener = (ResultListener) getActivity();
                        // Each grip goes through as typed, so an empty field arrives as an empty
                        // string; no parsing or validation happens here.
                        listener.confirmLeopoldsManeuver(edit_fundal.getText().toString(), edit_umbilical.getText().toString(), edit_pawlicks.getText().toString(), edit_pelvic.getText().toString());
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        // Shows the dialog, which the field lookups below depend on.
        super.onStart();

        EditText edit_fundal = (EditText) getDialog().findViewById(R.id.form_fundal_grip);
        EditText edit_umbilical = (EditText) getDialog().findViewById(R.id.form_umbilical_grip);
        EditText edit_pawlicks = (EditText) getDialog().findViewById(R.id.form_pawlicks_grip);
        EditText edit_pelvic = (EditText) getDialog().findViewById(R.id.form_pelvic_grip);

        // Arguments are read without a null check, so the fragment must be given a Bundle before
        // it starts; missing keys within it give empty fields. This runs on each start, setting
        // the fields back to the argument text.
        Bundle args = getArguments();
        edit_fundal.setText(args.getString(KEY_FUNDAL_GRIP, ""));
        edit_umbilical.setText(args.getString(KEY_UMBILICAL_GRIP, ""));
        edit_pawlicks.setText(args.getString(KEY_PAWLICKS_GRIP, ""));
        edit_pelvic.setText(args.getString(KEY_PELVIC_GRIP, ""));
    }
}
