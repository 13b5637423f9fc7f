/*
 * Warns that the current prenatal checkup form is about to be replaced by a blank one, and lets
 * the host activity do the clearing. The activity is called only when OK is pressed; Cancel, back
 * and touches outside leave the form as it is.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import rxbox.cylavel.ph.enai3c.R;

/**
 * Asks before the current prenatal checkup form is replaced by a blank one. Only OK notifies the
 * activity.
 */
public class DiscardPrenatalDialog extends DialogFragment {
    /**
     * Implemented by the host activity. Without it, the cast in the OK handler throws
     * ClassCastException.
     */
    public interface ResultListener {
        public void confirmDiscardPrenatal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("New Blank Prenatal Checkup")
                .setIcon(R.drawable.ic_action_warning_dark)
                .setMessage("You are about to create a new blank prenatal checkup form. Please save the current form first to avoid losing it.")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves the form untouched and only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The hosting activity must implement ResultListener.
                        ResultListener listener = (ResultListener)getActivity();
                        // The activity is the only place the form is cleared. This dialog never
                        // touches the form itself.
                        listener.confirmDiscardPrenatal();
                    }
                });

        return builder.create();
    }
}
