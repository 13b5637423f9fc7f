/*
 * Collects an iron supplement entry (service source, drug formulary, quantity and remarks) in a
 * dialog and reports it to the host activity. Optional arguments preset the form in onStart:
 * spinner positions under the source and formulary keys, and text under the quantity and remarks
 * keys. On OK, the handler reads the form, turns spinner positions into enums through the lookup
 * classes and calls the activity's ResultListener. Cancel only closes the dialog.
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
import ph.cylavel.rxbox.model.IronDrugFormulary;

import rxbox.cylavel.ph.enai3c.R;

public class IronSupplementDialog extends DialogFragment {

    /**
     * Service source and drug formulary are stored as int spinner positions. Quantity and remarks
     * are stored as strings, so the quantity is preset as text.
     */
    public static final String KEY_SERVICE_SOURCE = "servicesource";
    public static final String KEY_DRUG_FORMULARY = "drugformulary";
    public static final String KEY_QUANTITY = "quantity";
    public static final String KEY_REMARKS = "remarks";

    /**
     * Implemented by the host activity. OK casts getActivity() to it, so any other activity throws
     * ClassCastException there.
     */
    public interface ResultListener {
        void confirmIronSupplement(DrugServiceSource serviceSource, IronDrugFormulary drugFormulary, Integer qty, String remarks);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_prenatal_iron_supplement, null))
                .setTitle(R.string.title_prenatal_iron_supplement)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Spinner spinner_service_source = (Spinner) getDialog().findViewById(R.id.form_service_source);
                        Spinner spinner_drug_formulary = (Spinner) getDialog().findViewById(R.id.form_iron_drug_formulary);
                        EditText edit_quantity = (EditText) getDialog().findViewById(R.id.form_quantity);
                        EditText edit_remarks = (EditText) getDialog().findViewById(R.id.form_remarks);

                        // empty or unparsable quantity stays null
                        Integer qty = null;
                        try {
                            // Overflow counts as unparsable: "3000000000" exceeds the int range
                            // and leaves null, while "30" gives 30. Leading or trailing spaces
                            // also make valueOf fail.
                            if (!edit_quantity.getText().toString().isEmpty())  qty = Integer.valueOf(edit_quantity.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        ResultListener listener = (ResultListener) getActivity();
                        // The spinners report positions, which the lookup classes turn into enum
                        // values. Remarks go through as typed, possibly empty.
                        listener.confirmIronSupplement(
                                LookupSpinnerServiceSource.getEnum(spinner_service_source.getSelectedItemPosition()),
                                LookupSpinnerIronDrugFormulary.getEnum(spinner_drug_formulary.getSelectedItemPosition()),
                                qty,
                                edit_remarks.getText().toString()
                        );
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        // The dialog is shown inside super.onStart(), so the view lookups must come after it.
        super.onStart();
        Bundle args = getArguments();

        // Missing keys fall back to the first spinner item and empty text. Without arguments, the
        // form is left as it is.
        if (args != null) {
            Spinner spinner_service_source = (Spinner) getDialog().findViewById(R.id.form_service_source);
            Spinner spinner_drug_formulary = (Spinner) getDialog().findViewById(R.id.form_iron_drug_formulary);
            EditText edit_quantity = (EditText) getDialog().findViewById(R.id.form_quantity);
            EditText edit_remarks = (EditText) getDialog().findViewById(R.id.form_remarks);

            spinner_service_source.setSelection(args.getInt(KEY_SERVICE_SOURCE, 0));
            spinner_drug_formulary.setSelection(args.getInt(KEY_DRUG_FORMULARY, 0));
            edit_quantity.setText(args.getString(KEY_QUANTITY, ""));
            edit_remarks.setText(args.getString(KEY_REMARKS, ""));
        }
    }
}
