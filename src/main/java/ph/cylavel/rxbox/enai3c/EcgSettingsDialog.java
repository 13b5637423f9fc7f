/*
 * Lets the user change the ECG gain, filter and notch settings through three spinners in a dialog.
 * The caller passes the current choices as int arguments "gain", "filter" and "notch", which
 * onStart preselects. OK hands the selected positions back to the host activity through
 * EcgSettingsDialogListener. Default asks the activity to restore its own defaults, and Cancel
 * only closes the dialog.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Spinner;

import rxbox.cylavel.ph.enai3c.R;

public class EcgSettingsDialog extends DialogFragment {
    /**
     * The hosting activity must implement this interface: both button handlers cast getActivity()
     * to it, so any other host throws ClassCastException.
     */
    public interface EcgSettingsDialogListener {
        void setEcgNewSettings(int gain, int filter, int notch);
        void setDefaultECGSettings();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_ecg_settings, null))
                .setTitle("ECG Settings")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The reported values are zero-based spinner positions, the same kind of
                        // index that onStart reads from the arguments.
                        Spinner select_gain =
                                (Spinner)EcgSettingsDialog.this.getDialog().findViewById(R.id.spinner_gain);
                        Spinner select_filter =
                                (Spinner)EcgSettingsDialog.this.getDialog().findViewById(R.id.spinner_filter);
                        Spinner select_notch =
                                (Spinner)EcgSettingsDialog.this.getDialog().findViewById(R.id.spinner_notch);

                        EcgSettingsDialogListener listener = (EcgSettingsDialogListener) EcgSettingsDialog.this.getActivity();
                        listener.setEcgNewSettings(
                                select_gain.getSelectedItemPosition(),
                                select_filter.getSelectedItemPosition(),
                                select_notch.getSelectedItemPosition()
                        );
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNeutralButton("Default", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EcgSettingsDialogListener listener = (EcgSettingsDialogListener) EcgSettingsDialog.this.getActivity();
                        listener.setDefaultECGSettings();
                    }
                });
        return builder.create();
    }

    /**
     * The spinners are looked up here rather than in onCreateDialog because the dialog's inflated
     * view is only installed once the dialog is created and started. Arguments must be set before
     * the dialog is shown; otherwise getArguments() returns null here.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();

        Spinner select_gain =
                (Spinner)getDialog().findViewById(R.id.spinner_gain);
        select_gain.setSelection(args.getInt("gain"));

        Spinner select_filter =
                (Spinner)getDialog().findViewById(R.id.spinner_filter);
        select_filter.setSelection(args.getInt("filter"));

        Spinner select_notch =
                (Spinner)getDialog().findViewById(R.id.spinner_notch);
        select_notch.setSelection(args.getInt("notch"));
    }
}
