/*
 * Confirms starting a new blank CTG tracing and partograph. The message gains warnings when either
 * one is unsaved, and on OK the host activity is told to discard the current data.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import rxbox.cylavel.ph.enai3c.R;

public class DiscardCTGDialog extends DialogFragment {

	/**
	 * The hosting activity must implement this, because the OK handler casts getActivity() to it.
	 */
	public interface ResultListener {
		public void confirmDiscardCTG();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The arguments bundle must be set before showing; a missing key reads as false, so the
		// dialog warns by default.
		Bundle args = getArguments();
		boolean partograph_saved = args.getBoolean("partograph_saved", false);
		boolean ctg_saved = args.getBoolean("ctg_saved", false);
		
		String message = "You are about to create a new blank CTG tracing and a new blank Partograph.";
		// The CTG reminder is added whenever ctg_saved is false; the partograph note is added only
		// when partograph_saved is false.
		if (partograph_saved) {
			if (!ctg_saved)
				message += " Please save the current tracing first to avoid losing it. ";			
		} else {
			if (!ctg_saved)
				message += " Please save the current tracing first to avoid losing it.";
			message += " You have unsaved Partograph entries. Please identify the patient first to save these.";
        }
		
        builder.setTitle("New Blank Cardiotocogram Tracing")
               .setIcon(R.drawable.ic_action_warning_dark)
               .setMessage(message)
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                   }
               })
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // If the host activity does not implement ResultListener, this cast throws
                	   // ClassCastException.
                	   ResultListener listener = (ResultListener) getActivity();
                	   listener.confirmDiscardCTG();
                   }
               });
        
        
        return builder.create();
	}
}
