/*
 * Asks the user to confirm replacing the current Partograph and CTG tracing with blank ones,
 * choosing the warning from two saved flags in the fragment arguments. Pressing OK calls the
 * hosting activity through ResultListener, so the activity must implement that interface; Cancel
 * only dismisses.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import rxbox.cylavel.ph.enai3c.R;

public class DiscardPartographDialog extends DialogFragment {
    /**
     * Implemented by the activity showing this dialog and called only when the user presses OK.
     */
    public interface ResultListener {
        public void confirmDiscardPartograph();
    }

    public static final String KEY_PARTOGRAPH_SAVED = "partograph_saved";
    public static final String KEY_CTG_SAVED = "ctg_saved";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments must be supplied before showing; either flag that is missing reads as false.
        Bundle args = getArguments();
        boolean partograph_saved = args.getBoolean(KEY_PARTOGRAPH_SAVED, false);
        boolean ctg_saved = args.getBoolean(KEY_CTG_SAVED, false);

        String message;

        // With partograph_saved true and ctg_saved false, the message gains a manual CTG save
        // reminder. When the partograph is unsaved, the unsaved-entries message is used and the
        // CTG flag is ignored.
        if (partograph_saved) {
            message = "You are about to create a new blank Partograph and a new blank CTG tracing.";
            if (!ctg_saved)
                message += " Please manually save the CTG tracing first to avoid losing it.";
        }
        else {
            message = "You are about to create a new blank Partograph and a new blank CTG tracing." +
                    " You have unsaved entries. Please identify the patient to save these.";
        }

        builder.setTitle("New Blank Partograph")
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
                        // Throws ClassCastException if the host activity does not implement
                        // ResultListener.
                        ResultListener listener = (ResultListener) getActivity();
                        listener.confirmDiscardPartograph();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
