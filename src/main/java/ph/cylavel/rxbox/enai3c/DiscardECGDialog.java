/*
 * Asks the user to confirm replacing the current ECG tracing with a blank one, reading a saved
 * flag from the fragment arguments to choose the warning text. Only the OK button reports back, by
 * calling the hosting activity through ResultListener; Cancel just dismisses.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import rxbox.cylavel.ph.enai3c.R;

public class DiscardECGDialog extends DialogFragment {
    /**
     * Must be implemented by the activity that shows this dialog, because the OK handler casts the
     * activity to this type.
     */
    public interface ResultListener {
        public void confirmDiscardECG();
    }

    public static final String KEY_ECG_SAVED = "ecg_saved";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments must be set before the dialog is shown; a missing key reads as false, so the
        // save reminder is added.
        boolean ecg_saved = getArguments().getBoolean(KEY_ECG_SAVED, false);

        String message = "You are about to create a new blank ECG tracing.";
        if (!ecg_saved)
            message += " Please save the current tracing first to avoid losing it.";

        builder.setTitle("New Blank Electrocardiogram Tracing")
                .setIcon(R.drawable.ic_action_warning_dark)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A host activity that does not implement ResultListener makes this cast
                        // throw ClassCastException.
                        ResultListener listener = (ResultListener)getActivity();
                        listener.confirmDiscardECG();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
