package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import rxbox.cylavel.ph.enai3c.R;

public class NewChartNoteDialog extends DialogFragment {

    public static final String KEY_TEMPLATE = "template";
    public static final String KEY_NOTE = "edit_note";

    // The arguments fill the field on the first start only, so a later start keeps what was typed.
    private boolean argumentsApplied;

    public interface ResultListener {
        void confirmNewChartNoteDialog(Bundle result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Both buttons dismiss by default. The positive button's behaviour is replaced in onStart.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_new_chart_note, null))
                .setTitle(R.string.title_new_partograph_note)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final Bundle extras = getArguments();

        //set current date/time
        Calendar c = Calendar.getInstance();
        // HH is 24-hour while aa still appends the AM/PM marker. Locale.US keeps that marker and
        // the digits the same whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm aa", Locale.US);
        String currentTime = dateFormat.format(c.getTime());

        EditText edit_chart_note = (EditText) getDialog().findViewById(R.id.edit_chart_note);
        // Arguments must be set. An existing note takes precedence over the template.
        String note = extras.getString(KEY_NOTE, "");

        if (!argumentsApplied) {
            if (note.isEmpty()){
                String template = extras.getString(KEY_TEMPLATE, "");
                String firstLine = template.split("\n")[0];
                // Stamps the current time only when the template's first line mentions Date and has at
                // most one character after its first colon. For example, "Date: " has one space there,
                // so the time goes right after it. A first line without a colon gets no time.
                if (!template.isEmpty() && firstLine.contains("Date") && firstLine.contains(":")
                        && firstLine.substring(firstLine.indexOf(":") + 1).length() < 2){
                    template = firstLine + currentTime + template.substring(firstLine.length());
                }

                edit_chart_note.setText(template);

            } else edit_chart_note.setText(note);
            argumentsApplied = true;
        }

        edit_chart_note.setTypeface(Typeface.MONOSPACE);

        // Override the positive button behavior so the dialog only closes when a note was entered
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultListener listener = (ResultListener) getActivity();
                    // The result is the arguments bundle itself, with KEY_NOTE overwritten.
                    Bundle data = NewChartNoteDialog.this.getArguments();
                    EditText edit_chart_note = (EditText) NewChartNoteDialog.this.getDialog().findViewById(R.id.edit_chart_note);
                    data.putString(KEY_NOTE, edit_chart_note.getText().toString().trim());

                    if (!edit_chart_note.getText().toString().trim().isEmpty()){
                        listener.confirmNewChartNoteDialog(data);
                        NewChartNoteDialog.this.dismiss();
                    } else edit_chart_note.setError(getString(R.string.error_required_field));
                }
            });
        }
    }
}
