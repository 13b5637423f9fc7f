/*
 * Collects the service source and remarks for a vitamin A supplement and passes them to the host
 * activity when OK is pressed. onCreateDialog inflates the form. onStart fills the form from the
 * arguments once the dialog's views exist. The OK handler reads the spinner position and the text
 * back out, mapping the position to a DrugServiceSource through LookupSpinnerServiceSource.
 */
package ph.cylavel.rxbox.prenatal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import ph.cylavel.rxbox.model.DrugServiceSource;

import rxbox.cylavel.ph.enai3c.R;

/**
 * Dialog for recording a vitamin A supplement: service source and remarks.
 */
public class VitaminASupplementDialog extends DialogFragment {

    /**
     * The source key holds a spinner position as an int; remarks is a string.
     */
    public static final String KEY_SERVICE_SOURCE = "servicesource";
    /**
     * Read with a default of "" in onStart, so a missing key leaves the remarks field empty.
     */
    public static final String KEY_REMARKS = "remarks";

    /**
     * The host activity must implement this, or pressing OK throws ClassCastException. remarks is
     * "" when left blank.
     */
    public interface ResultListener {
        void confirmVitaminASupplement(DrugServiceSource serviceSource, String remarks);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The parent is null because AlertDialog attaches the inflated view itself.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_vitamin_a_supplement, null))
                .setTitle("Vitamin A Supplement")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looked up when OK is clicked, so the values read are whatever the user
                        // left in the form.
                        Spinner spinner_service_source = (Spinner) getDialog().findViewById(R.id.form_service_source);
                        EditText edit_remarks = (EditText) getDialog().findViewById(R.id.form_remarks);

                        ResultListener listener = (ResultListener) getActivity();
                        // Maps the spinner position to an enum, so the spinner's entries and
                        // LookupSpinnerServiceSource must stay in the same order.
                        listener.confirmVitaminASupplement(
                                LookupSpinnerServiceSource.getEnum(spinner_service_source.getSelectedItemPosition()),
                                edit_remarks.getText().toString()
                        );
                    }
                });
        return builder.create();
    }

    /**
     * Runs after super.onStart(), which shows the dialog and installs its view. Missing keys fall
     * back to position 0 and empty text.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();

        // With no arguments, the form keeps the layout's own defaults.
        if (args != null) {
            Spinner spinner_service_source = (Spinner) getDialog().findViewById(R.id.form_service_source);
            EditText edit_remarks = (EditText) getDialog().findViewById(R.id.form_remarks);

            // The stored int is a spinner position, the same kind of value getSelectedItemPosition
            // returns, so a value saved after an earlier OK reopens on the same entry.
            spinner_service_source.setSelection(args.getInt(KEY_SERVICE_SOURCE, 0));
            // The two-argument getString also returns "" when the key maps to null, so setText
            // never receives null from here.
            edit_remarks.setText(args.getString(KEY_REMARKS, ""));
        }
    }
}
