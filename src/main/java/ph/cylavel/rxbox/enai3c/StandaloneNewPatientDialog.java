/*
 * Shows a form for a new standalone patient (name, sex spinner, birthdate picker), prefilled from
 * the fragment arguments, and saves the entry as a row in the local "patients" table.
 * onCreateDialog builds the AlertDialog with empty button handlers, and onStart then replaces the
 * OK button's click handling so that a missing name keeps the dialog open. On valid input OK is
 * disabled and CreatePatientTask inserts the row off the UI thread. Its onPostExecute passes the
 * new (id, name) pair and the record type from the arguments to the host activity, then dismisses
 * the dialog.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

import ph.cylavel.rxbox.model.RecordType;
import ph.cylavel.rxbox.model.StandalonePatient;

import rxbox.cylavel.ph.enai3c.R;

public class StandaloneNewPatientDialog extends DialogFragment {

    /**
     * Argument keys for callers: the name is text, the sex is a spinner position index, the
     * birthdate is a SHORT-style date string in the default locale, and the record type is a
     * RecordType constant name.
     */
    public static final String KEY_PATIENT_NAME = "save_patient_name";
    public static final String KEY_PATIENT_SEX = "patient_sex";
    public static final String KEY_RECORD_TYPE = "record_type";
    public static final String KEY_PATIENT_BIRTHDATE = "patient_birthdate";

    private String TAG = this.getClass().getSimpleName();

    /**
     * The host activity is cast to this type after a save, so an activity that does not implement
     * it fails with ClassCastException at that point.
     */
    public interface ResultListener {
        void confirmSelectLocalPatient(Pair<String, String> patient, RecordType recordType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated with no parent, and its views are looked up later through
        // getDialog(), once the dialog exists.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_new_patient_standalone, null))
                .setTitle(R.string.title_save_standalone)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    /**
     * onStart runs once the dialog is shown, so getDialog().findViewById and getButton return real
     * views here. It runs again on each restart, which reapplies the prefill and reinstalls the OK
     * listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle extras = getArguments();

        if (extras != null){
            String patient_name = extras.getString(KEY_PATIENT_NAME, "");
            if(!patient_name.isEmpty()){
                EditText edit_patient_name = ((EditText)getDialog().findViewById(R.id.record_patient_name));
                edit_patient_name.setText(patient_name);
            }
            // Index 0 is treated as "not supplied" and leaves the spinner on its first item.
            int patient_sex_idx = extras.getInt(KEY_PATIENT_SEX, 0);
            if(patient_sex_idx != 0){
                Spinner edit_patient_sex = ((Spinner)getDialog().findViewById(R.id.record_patient_sex));
                edit_patient_sex.setSelection(patient_sex_idx);
            }

            String patient_birthdate = extras.getString(KEY_PATIENT_BIRTHDATE, "");
            if(!patient_birthdate.isEmpty()){
                // The string must match the SHORT date format of the current locale. Otherwise
                // parse throws ParseException, which is only printed, and the picker keeps its
                // default date.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat.parse(patient_birthdate));
                    DatePicker dateBirthdate = (DatePicker)getDialog().findViewById(R.id.record_patient_birthdate);
                    // init sets the picker to the parsed year, month and day and attaches a
                    // listener that does nothing.
                    dateBirthdate.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                        }
                    });
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        // override onclick event for positive click to stop dialog from closing without input
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean wantToCloseDialog = true;

                    EditText edit_patient_name = ((EditText)getDialog().findViewById(R.id.record_patient_name));
                    // The name is the only required field. The check is on zero length only, so a
                    // name of just spaces passes.
                    if(edit_patient_name.getText().toString().isEmpty()){
                        edit_patient_name.setError(getString(R.string.error_required_field));
                        wantToCloseDialog = false;
                    }

                    if(wantToCloseDialog){
                        StandalonePatient patient = new StandalonePatient();

                        patient.setName(edit_patient_name.getText().toString());

                        Spinner edit_patient_sex = ((Spinner)getDialog().findViewById(R.id.record_patient_sex));
                        patient.setSex(LookupSpinnerPatientSex.getEnum(edit_patient_sex.getSelectedItemPosition()));

                        DatePicker dateBirthdate = (DatePicker)getDialog().findViewById(R.id.record_patient_birthdate);
                        // Calendar.getInstance carries the current time of day, and set replaces
                        // only the year, month and day. DatePicker months are 0-based like
                        // Calendar's, so no conversion is needed.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(dateBirthdate.getYear(), dateBirthdate.getMonth(), dateBirthdate.getDayOfMonth());
                        patient.setBirthdate(calendar.getTime());

                        // The dialog stays open while saving and is dismissed in onPostExecute. OK is
                        // disabled meanwhile so a second tap saves no second patient.
                        v.setEnabled(false);
                        new CreatePatientTask().execute(patient);
                    }
                }
            });
        }
    }

    /**
     * Inserts one patient on a worker thread. selectedPatient is written in doInBackground and
     * read in onPostExecute, which AsyncTask runs afterwards on the UI thread.
     */
    private class CreatePatientTask extends AsyncTask<StandalonePatient, Void, Boolean> {

        Pair<String, String> selectedPatient;
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog dialog = (AlertDialog) getDialog();
            // Runs on the UI thread before the worker starts, so the progress bar shows for the
            // whole save.
            progressBar = (ProgressBar) dialog.findViewById(R.id.record_save_progress);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(StandalonePatient... params) {
            // A new helper is opened for each save and closed right after the insert.
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getActivity().getApplicationContext());
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            StandalonePatient newPatient = params[0];
            ContentValues patient_values = new ContentValues();
            // The "unnamed" fallback applies only to a null name, and a name that reaches here
            // from the OK handler has already passed the non-empty check.
            patient_values.put("patient_name",
                    (newPatient.getName() != null ? newPatient.getName() : "unnamed") );

            if(newPatient.getBirthdate() != null){
                // The birthdate is stored as LONG-format text in the default locale, for example
                // "January 5, 1990" in US English, not the SHORT format that the prefill parses.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                String birthdate = dateFormat.format(newPatient.getBirthdate());
                patient_values.put("patient_bithdate", birthdate);
            }

            if(newPatient.getSex() != null){
                // Sex is stored as the enum constant's name.
                patient_values.put("patient_sex", newPatient.getSex().name());
            }

            // Insert the new row, returning the primary key value of the new row
            long new_patient_id = db.insert("patients", "null", patient_values);
            mDbHelper.close();

            // insert yields the new row id, or -1 when no row is written. The task returns true in
            // both cases.
            Log.i(TAG, "inserted patient id: " + new_patient_id);

            // The id is turned into a string, for example 42 becomes "42", giving the same (id,
            // name) pair shape that the patient list dialog passes to the activity.
            this.selectedPatient = new Pair<String, String>(String.valueOf(new_patient_id), newPatient.getName());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The progress bar is hidden before the callback, in case the activity keeps the
            // dialog visible for a while.
            progressBar.setVisibility(View.GONE);

            if(success){
                ResultListener resultListener = ((ResultListener)getActivity());

                Bundle extras = getArguments();

                // With arguments, the record type comes from KEY_RECORD_TYPE, defaulting to OTHER.
                // RecordType.valueOf throws IllegalArgumentException for a name that is not a
                // constant. Without arguments, OTHER is used.
                if (extras != null){
                    // the record type to create is passed along in the arguments
                    String record_type_to_create = extras.getString(KEY_RECORD_TYPE, RecordType.OTHER.name());

                    Log.i(TAG, "created new patient: " + selectedPatient.first + "," + selectedPatient.second + " for record type: "+ record_type_to_create);

                    resultListener.confirmSelectLocalPatient(selectedPatient , RecordType.valueOf(record_type_to_create));

                    // now we dismiss this dialog
                    StandaloneNewPatientDialog.this.dismiss();
                } else {
                    resultListener.confirmSelectLocalPatient(selectedPatient, RecordType.OTHER);

                    // now we dismiss this dialog
                    StandaloneNewPatientDialog.this.dismiss();
                }
            }
        }
    }
}
