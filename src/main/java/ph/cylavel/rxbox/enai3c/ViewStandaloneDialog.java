/*
 * Displays a block of text taken from the fragment's arguments in a plain message dialog. Its OK
 * button only closes the dialog.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows one local record as text. The "review" argument holds the text ViewLocalRecords built.
 */
public class ViewStandaloneDialog extends DialogFragment {

    public static final String KEY_REVIEW = "review";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must be set before the dialog is shown. Otherwise getArguments() returns null
        // and this line throws NullPointerException.
        builder.setMessage(getArguments().getString(KEY_REVIEW))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }
}
