/*
 * Lists the patients stored in the local "patients" table and lets the user pick one, filter the
 * list by name, reload it, or ask for a new patient. onStart wires the views and starts
 * PullPatientListTask, which reads every id and name, in id order, into patientsLoaded.
 * patientsDisplayed holds the subset currently shown, and updateUI copies its names into the
 * adapter so that list row i matches patientsDisplayed entry i. Picking a row or pressing add
 * calls back the host activity, which must implement ResultListener, with the record type named in
 * the "from" argument, then dismisses the dialog. onPause cancels a load that is still running.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ph.cylavel.rxbox.model.RecordType;

import rxbox.cylavel.ph.enai3c.R;

public class StandalonePatientListDialog extends DialogFragment {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds names only. The matching ids live in patientsDisplayed at the same positions.
     */
    private ArrayAdapter<String> patients_list_adapter;
    /**
     * Each load replaces this with a new list built on the worker thread. The search filter reads
     * it only after a task exists and is not running.
     */
    private ArrayList<Pair<String, String>> patientsLoaded;
    /**
     * Must stay in the same order as the adapter rows, so every change to it is followed by
     * updateUI or by a matching adapter clear.
     */
    private ArrayList<Pair<String, String>> patientsDisplayed = new ArrayList<>();
    private ProgressBar progressLoading;
    private TextView viewPatientCount;
    private ImageButton buttonRefresh;
    private EditText editSearch;

    /**
     * Argument holding a RecordType constant name. When there are no arguments, OTHER is used.
     * valueOf throws for a name that is not a constant.
     */
    public static final String KEY_SAVE_FROM = "from";

    private PullPatientListTask pullPatientListTask;

    /**
     * onNewPatientStandalone is called when the add button is pressed. confirmSelectLocalPatient
     * is called with the (id, name) pair of the tapped row.
     */
    public interface ResultListener {
        void onNewPatientStandalone(RecordType recordType);
        void confirmSelectLocalPatient(Pair<String, String> patient, RecordType recordType);
    }

    /**
     * position indexes patientsDisplayed, which updateUI used to build the rows in the same order.
     * Example: the filter "an" over (1,"Ana"), (2,"Ben"), (3,"Dan") displays Ana and Dan, and
     * tapping row 1 yields the pair ("3","Dan").
     */
    private AdapterView.OnItemClickListener patientSelected = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position is user selected

            // selected patientsDisplayed (id Pair) contains patient's id and name
            String patient_id = patientsDisplayed.get(position).first;
            String patient_name = patientsDisplayed.get(position).second;

            Log.d(TAG, "clicked patient name=" + patient_name + "id=" + patient_id);

            ResultListener resultListener = ((ResultListener)getActivity());

            // pass along any supplied data in the arguments
            Bundle extras = getArguments();

            if (extras != null){
                // the record type to create is passed along in the 'from' argument
                String record_type_to_create = extras.getString(KEY_SAVE_FROM, RecordType.OTHER.name());

                resultListener.confirmSelectLocalPatient(patientsDisplayed.get(position), RecordType.valueOf(record_type_to_create));

                // now we dismiss this dialog
                StandalonePatientListDialog.this.dismiss();
            } else {
                // patient selected, confirm it
                resultListener.confirmSelectLocalPatient(patientsDisplayed.get(position), RecordType.OTHER);

                // now we dismiss this dialog
                StandalonePatientListDialog.this.dismiss();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // There is no positive button. The dialog closes through cancel, a row tap, or the add
        // button.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_local_patient_list, null))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The add button creates no patient itself. It only tells the activity which record type
        // is wanted and dismisses the dialog.
        ImageButton addPatient = ((ImageButton)getDialog().findViewById(R.id.button_add_patient));
        addPatient.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add new patient
                ResultListener resultListener = ((ResultListener)getActivity());

                Bundle extras = getArguments();

                if (extras != null){
                    // the record type to create is passed along in the 'from' argument
                    String record_type_to_create = extras.getString(KEY_SAVE_FROM, RecordType.OTHER.name());
                    resultListener.onNewPatientStandalone(RecordType.valueOf(record_type_to_create));

                    // now we dismiss this dialog
                    StandalonePatientListDialog.this.dismiss();
                } else {
                    resultListener.onNewPatientStandalone(RecordType.OTHER);
                    // now we dismiss this dialog
                    StandalonePatientListDialog.this.dismiss();
                }

            }
        });

        editSearch = ((EditText)getDialog().findViewById(R.id.edit_search_patient));
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {

                // Filtering is skipped while a load runs. The setText("") in onPostExecute fires
                // this watcher while running is still true, so it does not refill the list a
                // second time.
                if(pullPatientListTask != null && !pullPatientListTask.running){
                    // update on text changed only
                    String search_str = editable.toString();

                    if(search_str.isEmpty()){
                        patientsDisplayed.clear();
                        patientsDisplayed.addAll(patientsLoaded);
                    }else{
                        patientsDisplayed.clear();
                        for (Pair<String, String> member : patientsLoaded) {
                            // Case-insensitive substring match on the name, for example "AN"
                            // matches both "Ana" and "Dan".
                            if(member.second.toLowerCase().contains(search_str.toLowerCase())){
                                patientsDisplayed.add(member);
                            }
                        }
                    }

                    updateUI();
                }
            }
        });

        ListView listPatients = ((ListView)getDialog().findViewById(R.id.list_patients));
        // The adapter starts empty and shows one text row per name.
        patients_list_adapter = new ArrayAdapter<String>(getDialog().getContext() ,android.R.layout.simple_list_item_1, new ArrayList<String>());
        listPatients.setAdapter(patients_list_adapter);
        listPatients.setOnItemClickListener(patientSelected);

        // add loading progress
        progressLoading = (ProgressBar) getDialog().findViewById(R.id.progressbar_load_patient_queue);
        viewPatientCount = (TextView) getDialog().findViewById(R.id.view_patient_count_message);
        buttonRefresh = (ImageButton) getDialog().findViewById(R.id.button_refresh_patient_queue);

        // A new task is created on each refresh because an AsyncTask instance can execute only
        // once. The button is disabled during a load, so two loads cannot overlap from here.
        buttonRefresh.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload list again
                pullPatientListTask = new PullPatientListTask();
                pullPatientListTask.execute();
            }
        });

        // onStart runs on every start, so a fresh load begins each time the dialog returns after
        // onPause cancelled the previous one.
        pullPatientListTask = new PullPatientListTask();
        pullPatientListTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. running therefore stays
        // true, and the filter stays off until the next load finishes.
        if(null != pullPatientListTask) {
            pullPatientListTask.cancel(true);
        }
    }

    private class PullPatientListTask extends AsyncTask<Bundle, Void, Boolean> {
        /**
         * Set in onPreExecute, before the worker starts, and read on the UI thread. It is true
         * from then until the end of onPostExecute.
         */
        public boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress
            progressLoading.setVisibility(View.VISIBLE);
            viewPatientCount.setText("");
            buttonRefresh.setEnabled(false);
            running = true;

            // The list is emptied at the start, so stale rows cannot be tapped while the load
            // runs.
            patientsDisplayed.clear();
            patients_list_adapter.clear();
            patients_list_adapter.notifyDataSetChanged();
        }


        @Override
        protected Boolean doInBackground(Bundle... params) {
            running = true;
            // A new helper is opened for each load and closed once the cursor has been read.
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getActivity());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    "_id",
                    "patient_name",
            };

            // How you want the results sorted in the resulting Cursor
            String sortOrder = "_id ASC";

            // Reads every row, only the id and name columns, in ascending id order.
            Cursor cursor = db.query(
                    "patients",   // The table to query
                    projection,             // The array of columns to return
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    sortOrder               // The sort order
            );

            patientsLoaded = new ArrayList<Pair<String, String>>();
            // On an empty table moveToFirst finds no row and isAfterLast is already true, so
            // nothing is added and updateUI shows the "none" message.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // The id is read as a string, so the pair is (id, name) like the one the new
                // patient dialog produces.
                String patient_id = cursor.getString(cursor.getColumnIndex("_id"));
                String patient_name = cursor.getString(cursor.getColumnIndex("patient_name"));
                patientsLoaded.add(new Pair<String, String>(patient_id, patient_name));
                cursor.moveToNext();
            }

            cursor.close();
            mDbHelper.close();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // dismiss progress
            progressLoading.setVisibility(View.GONE);
            buttonRefresh.setEnabled(true);
            // Clearing the search box resets any filter text left from before the load.
            editSearch.setText("");

            if(success) {

                // patientsDisplayed was cleared in onPreExecute, so after this it holds exactly
                // the loaded list.
                patientsDisplayed.addAll(patientsLoaded);

                updateUI();
            }

            // Set last, so the filter is enabled only once the full list is in place.
            running = false;
        }
    }

    /**
     * Rebuilds the adapter rows from patientsDisplayed names and sets the count message. 0 shows
     * the "none" string, 1 the "one" string, and any other count fills the "many" format string,
     * for example with 3.
     */
    private void updateUI(){
        ArrayList<String> to_display = new ArrayList<>();
        for(Pair<String, String> patient: patientsDisplayed){
            to_display.add(patient.second);
        }

        // update patient list
        patients_list_adapter.clear();
        patients_list_adapter.addAll(to_display);

        patients_list_adapter.notifyDataSetChanged();

        if (to_display.size() == 0) {
            viewPatientCount.setText(R.string.patient_search_returns_none);
        } else if(to_display.size() == 1){
            viewPatientCount.setText(R.string.patient_search_returns_one);
        }else{
            viewPatientCount.setText(String.format(getResources().getString(R.string.patient_search_returns_many), to_display.size()));
        }
    }

}
