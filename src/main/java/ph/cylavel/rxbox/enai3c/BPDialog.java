/*
 * Shows the blood pressure layout in a dialog whose only button is OK, and passes its start and
 * stop buttons on to the host activity, which takes the measurement and fills in the dialog's
 * views. onCreateDialog builds the view, and onStart binds the buttons once the dialog exists.
 * onPause stops any measurement, so every way of leaving the dialog ends it.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import rxbox.cylavel.ph.enai3c.R;

/**
 * Pop-up holding the blood pressure widget. The activity sends the commands and fills the
 * widget's views through getDialog(). The host activity must implement ResultListener.
 */
public class BPDialog extends DialogFragment {

    /**
     * Every call is made by casting getActivity(). A host that does not implement this throws
     * ClassCastException on the first click or pause.
     */
    public interface ResultListener {
        /**
         * Receives the dialog itself, so the activity reads the cuff spinner and updates the
         * widget in it.
         */
        void startBPfromDialog(Dialog dialog);
        /**
         * Called by both the stop button and onPause, so it can run when no measurement is in
         * progress.
         */
        void stopBPmeasurement();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The parent is null because the dialog's container does not exist yet; AlertDialog
        // attaches the inflated view itself.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_blood_pressure, null))
                .setTitle("Blood Pressure")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Closing pauses the fragment, which stops a running measurement.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    /**
     * Stops a running measurement whenever the dialog's fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The activity is cast on every pause rather than kept in a field, so the listener is
        // always the activity attached now.
        ResultListener listener = (ResultListener) getActivity();
        listener.stopBPmeasurement();
    }

    /**
     * The buttons are bound after super.onStart(), which shows the dialog and installs its view.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The buttons belong to the layout given to the builder, so they are found through the
        // dialog rather than through a fragment view.
        Button start_bp = (Button) getDialog().findViewById(R.id.control_start_blood_pressure);
        start_bp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultListener listener = (ResultListener) getActivity();
                // Passes the live dialog so the activity can read the cuff setting and write
                // readings into this same view tree.
                listener.startBPfromDialog(getDialog());
            }
        });

        Button stop_bp = (Button) getDialog().findViewById(R.id.control_stop_blood_pressure);
        stop_bp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultListener listener = (ResultListener) getActivity();
                listener.stopBPmeasurement();
            }
        });
    }
}
