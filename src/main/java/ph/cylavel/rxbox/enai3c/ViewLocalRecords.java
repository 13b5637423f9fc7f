/*
 * Lets a user browse records kept in the local database: pick a patient, pick a record type in the
 * spinner, then pick one record to see its details. onResume loads the patient list with
 * ReadPatientListTask. A patient click or a spinner change starts ReadRecordListTask for that
 * patient and type. A record click starts the reader task that matches the spinner's type, and
 * that task fills the shared viewRecord pane. Each background task opens its own database helper,
 * queries on a worker thread and touches views only in its pre, post and cancel callbacks.
 * showPatients and showRecords hold (id, label) pairs in the same order as their adapters, so a
 * clicked row position indexes straight into them.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ph.cylavel.rxbox.model.AmnioticFluid;
import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.DrugServiceSource;
import ph.cylavel.rxbox.model.FhrLocation;
import ph.cylavel.rxbox.model.FhrPresentation;
import ph.cylavel.rxbox.model.IronDrugFormulary;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalVisitType;
import ph.cylavel.rxbox.model.RecordType;
import ph.cylavel.rxbox.model.VaginalBleeding;
import ph.cylavel.rxbox.model.VitalSignsObservation;
import ph.cylavel.rxbox.partograph.LaborMonitoringFormat;
import ph.cylavel.rxbox.partograph.RapidAssessmentsFormat;
import ph.cylavel.rxbox.prenatal.DangerSignsFormat;
import ph.cylavel.rxbox.prenatal.NewMedicalConditionsFormat;
import ph.cylavel.rxbox.prenatal.PrenatalFormat;
import ph.cylavel.rxbox.vitalsigns.VitalSignsFormat;

import rxbox.cylavel.ph.enai3c.R;

public class ViewLocalRecords extends AppCompatActivity {
    /**
     * Log tag built from the runtime class name; the ECG and CTG reader tasks log the stored file
     * path under it.
     */
    private final String TAG = getClass().getSimpleName();

    // Spinner
    public static final String KEY_PAGE = "page";

    // Progress bar
    private ProgressBar progressPatients, progressRecords, progressRecord;

    // List view
    private ListView listPatients, listRecords;
    /**
     * Shows how many patients the last load returned; updatePatients sets it and
     * ReadPatientListTask blanks it while loading.
     */
    private TextView viewPatientCount;
    /**
     * Shows how many records the last record-list load returned; updateRecords sets it and
     * ReadRecordListTask blanks it while loading.
     */
    private TextView viewRecordCount;
    /**
     * Shared detail pane for every record type. Each reader task blanks it on start and writes
     * formatted text or a file path on success. The ECG and CTG results also attach a click
     * handler, which the text-record readers remove again.
     */
    private TextView viewRecord;

    // EditText
    private EditText editSearch;

    // Selections
    private Pair<String, String> selectedPatient;

    // Array Adapters
    private ArrayAdapter<String> adapterPatients;
    /**
     * Backs listRecords with the labels from showRecords in the same order; updateRecords rebuilds
     * it as a whole each time.
     */
    private ArrayAdapter<String> adapterRecords;

    // Patient list
    private List<Pair<String, String>> showPatients;

    // Record list
    private List<Pair<String, String>> showRecords;

    // AsyncTasks
    private ReadPatientListTask readPatientListTask;
    /**
     * Latest record-list load. It is kept so that the next patient click or spinner change can
     * cancel it before starting a new one.
     */
    private ReadRecordListTask readRecordListTask;
    /**
     * Reader tasks, one field per record type, each holding the latest run of that type so that a
     * new click of the same type cancels it. Runs of different types are not cancelled against
     * each other, so whichever finishes last writes the detail pane.
     */
    private ReadPrenatalRecordTask readPrenatalRecordTask;
    private ReadVitalSignsRecordTask readVitalSignsRecordTask;
    private ReadPartographRecordTask readPartographRecordTask;
    private ReadEcgRecordTask readEcgRecordTask;
    private ReadCTGRecordTask readCTGRecordTask;

    /**
     * Wires views and listeners only. The database is not read here, because the patient list is
     * loaded in onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_records);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Setup progress bars
        progressPatients = (ProgressBar)findViewById(R.id.progressbar_load_patients);
        progressRecords = (ProgressBar)findViewById(R.id.progressbar_load_records);
        progressRecord = (ProgressBar)findViewById(R.id.progressbar_load_record);

        // Setup list views
        listPatients = (ListView)findViewById(R.id.list_local_patients);
        listRecords = (ListView)findViewById(R.id.list_local_records);
        viewPatientCount = (TextView)findViewById(R.id.view_patient_count_message);
        viewRecordCount = (TextView)findViewById(R.id.view_record_count_message);
        viewRecord = (TextView)findViewById(R.id.view_record);

        // Setup EditText
        editSearch = (EditText)findViewById(R.id.edit_search_patient);

        // Setup array adapters
        List<String> patientList = new ArrayList<>();
        List<String> recordList = new ArrayList<>();

        // The activated list-item layout together with CHOICE_MODE_SINGLE below keeps the clicked
        // row highlighted as the current choice.
        adapterPatients = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, patientList);
        adapterRecords = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, recordList);

        listPatients.setAdapter(adapterPatients);
        listPatients.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes showPatients directly, because updatePatients filled the
                // adapter from that list in the same order. The pair's first value is the patient
                // _id, which the record query binds as patient_id.
                selectedPatient = showPatients.get(position);
                // Cancels the previous load so that an older query cannot finish later and replace
                // this patient's list. cancel(true) also interrupts the worker, and the old task
                // then gets onCancelled instead of onPostExecute.
                if (readRecordListTask != null) {
                    readRecordListTask.cancel(true);
                }
                // An AsyncTask can run only once, so each request creates a fresh task.
                readRecordListTask = new ReadRecordListTask();
                readRecordListTask.execute(selectedPatient.first);
            }
        });

        listRecords.setAdapter(adapterRecords);
        listRecords.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record type is read from the spinner at click time rather than being taken
                // from the list load.
                Spinner spinner = (Spinner)findViewById(R.id.spin_search_record_type);

                // LookupSpinnerRecordType turns the spinner position into a RecordType, which
                // picks the reader task below.
                RecordType recordType = LookupSpinnerRecordType.getEnum(spinner.getSelectedItemPosition());
                // Each branch passes the clicked row's record _id, the first value of its
                // showRecords pair, to the reader for that type. A type that matches no branch
                // starts no task.
                if (recordType == RecordType.PRENATAL) {
                    if (readPrenatalRecordTask != null) {
                        readPrenatalRecordTask.cancel(true);
                    }
                    readPrenatalRecordTask = new ReadPrenatalRecordTask();
                    readPrenatalRecordTask.execute(showRecords.get(position).first);
                } else if (recordType == RecordType.VITAL_SIGNS) {
                    if (readVitalSignsRecordTask != null) {
                        readVitalSignsRecordTask.cancel(true);
                    }
                    readVitalSignsRecordTask = new ReadVitalSignsRecordTask();
                    readVitalSignsRecordTask.execute(showRecords.get(position).first);
                } else if (recordType == RecordType.ECG) {
                    if (readEcgRecordTask != null) {
                        readEcgRecordTask.cancel(true);
                    }
                    readEcgRecordTask = new ReadEcgRecordTask();
                    readEcgRecordTask.execute(showRecords.get(position).first);
                } else if (recordType == RecordType.EFM) {
                    if (readCTGRecordTask != null) {
                        readCTGRecordTask.cancel(true);
                    }
                    readCTGRecordTask = new ReadCTGRecordTask();
                    readCTGRecordTask.execute(showRecords.get(position).first);
                } else if (recordType == RecordType.PARTOGRAPH) {
                    if (readPartographRecordTask != null) {
                        readPartographRecordTask.cancel(true);
                    }
                    readPartographRecordTask = new ReadPartographRecordTask();
                    readPartographRecordTask.execute(showRecords.get(position).first);
                }
            }
        });

        // Extras are optional; without them the spinner keeps the selection that the layout gives
        // it.
        Bundle bundle = getIntent().getExtras();

        Spinner spinner = (Spinner)findViewById(R.id.spin_search_record_type);

        if (bundle != null) {
            // Restores the requested record type as the first spinner position. For example, an
            // extra of 2 selects the third entry, and a missing key selects the first.
            spinner.setSelection(bundle.getInt(KEY_PAGE, 0));
        }

        // Reloads the record list for the current patient whenever the type changes. A selection
        // callback that arrives before any patient has been picked starts nothing, because
        // selectedPatient is still null.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPatient != null) {
                    if (readRecordListTask != null) {
                        readRecordListTask.cancel(true);
                    }
                    readRecordListTask = new ReadRecordListTask();
                    readRecordListTask.execute(selectedPatient.first);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Runs after onCreate and again each time the activity returns to the front, so patients added
     * while it was hidden appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Load Patient List
        readPatientListTask = new ReadPatientListTask();
        readPatientListTask.execute();
    }

    /**
     * Rebuilds the record adapter from showRecords, keeping only each pair's label so that row
     * positions still line up with showRecords. It then sets the count message: 0 rows give "No
     * records found", 1 gives "One record found", and 5 fill the record_search_returns_many format
     * string with 5.
     */
    private void updateRecords() {
        List<String> to_display = new ArrayList<>();
        for (Pair<String,String> record : showRecords) {
            to_display.add(record.second);
        }

        // clear then addAll replaces the content in place, so the adapter stays bound to
        // listRecords and no new adapter needs to be set.
        adapterRecords.clear();
        adapterRecords.addAll(to_display);
        adapterRecords.notifyDataSetChanged();

        if (to_display.size() == 0) {
            viewRecordCount.setText("No records found");
        } else if (to_display.size() == 1) {
            viewRecordCount.setText("One record found");
        } else {
            viewRecordCount.setText(String.format(getResources().getString(R.string.record_search_returns_many), to_display.size()));
        }
    }

    /**
     * Same rebuild as updateRecords, for patients: it keeps the names in showPatients order and
     * picks the none, one or many string resource by count. For example, 3 patients fill
     * patient_search_returns_many with 3.
     */
    private void updatePatients() {
        List<String> to_display = new ArrayList<>();
        for (Pair<String,String> patient : showPatients) {
            to_display.add(patient.second);
        }

        adapterPatients.clear();
        adapterPatients.addAll(to_display);
        adapterPatients.notifyDataSetChanged();

        if (to_display.size() == 0) {
            viewPatientCount.setText(R.string.patient_search_returns_none);
        } else if (to_display.size() == 1) {
            viewPatientCount.setText(R.string.patient_search_returns_one);
        } else {
            viewPatientCount.setText(String.format(getResources().getString(R.string.patient_search_returns_many), to_display.size()));
        }
    }

    private class LoadRecordDetailsTask extends AsyncTask<Bundle, Void, Boolean> {

        public static final String KEY_RECORD_TYPE_ID = "key_record_type_id";
        String summary;

        @Override
        protected Boolean doInBackground(Bundle... params) {

            if (params[0].getString(KEY_RECORD_TYPE_ID, "").contains("VS")) {
                // Load the vital signs record
                String where = "_id = ?";
                String[] whereArgs = { params[0].getString(KEY_RECORD_TYPE_ID, "").split("-")[1] };

                StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                String[] projection = {
                        "_id",
                        "patient_id",
                        "save_datetime",
                        "systolic_bp",
                        "diastolic_bp",
                        "pulse_rate",
                        "respiration_rate",
                        "oxygen_saturation",
                        "temperature",
                };

                String sortOrder = "_id ASC";

                Cursor cursor = db.query(
                        "vital_signs",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder,
                        "1"
                );

                cursor.moveToFirst();

                /*
                 * Query also the patient details
                 */
                String _where = "_id = ?";
                String[] _whereArgs = { cursor.getString(cursor.getColumnIndexOrThrow("patient_id")) };

                String[] _projection = {
                        "_id",
                        "patient_name",
                        "patient_bithdate",
                        "patient_sex",
                };

                String _sortOrder = "_id ASC";

                Cursor _cursor = db.query(
                        "patients",
                        _projection,
                        _where,
                        _whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        _sortOrder,
                        "1"
                );

                _cursor.moveToFirst();

            } else if (params[0].getString(KEY_RECORD_TYPE_ID, "").contains("PA")) {
                // Load the partograph record
                String where = "_id = ?";
                String[] whereArgs = { params[0].getString(KEY_RECORD_TYPE_ID, "").split("-")[1] };

                StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                String[] projection = {
                        "_id",
                        "patient_id",
                        "save_datetime",
                        "hours_in_active_labor",
                        "hours_since_ruptured_membranes",
                        "rapid_assessment",
                        "vaginal_bleeding",
                        "amniotic_fluid",
                        "amniotic_fluid",
                        "contractions_in_ten_min",
                        "fetal_heart_rate",
                        "urine_voided",
                        "temperature",
                        "pulse_rate",
                        "systolic_bp",
                        "diastolic_bp",
                        "cervical_dilation",
                        "delivery_of_placenta",
                        "oxytocin",
                        "problem_note",
                };

                String sortOrder = "_id ASC";

                Cursor cursor = db.query(
                        "labor_monitoring_records",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder,
                        "1"
                );

                cursor.moveToFirst();

                /*
                 * Query also the patient details
                 */
                String _where = "_id = ?";
                String[] _whereArgs = { cursor.getString(cursor.getColumnIndexOrThrow("patient_id")) };

                String[] _projection = {
                        "_id",
                        "patient_name",
                        "patient_bithdate",
                        "patient_sex",
                };

                String _sortOrder = "_id ASC";

                Cursor _cursor = db.query(
                        "patients",
                        _projection,
                        _where,
                        _whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        _sortOrder,
                        "1"
                );

                _cursor.moveToFirst();

            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            DialogFragment dialogFragment = new ViewStandaloneDialog();
            Bundle args = new Bundle();
            args.putString("review", summary);
            dialogFragment.setArguments(args);
            dialogFragment.show(getFragmentManager(), null);

        }
    }

    /**
     * Loads every row of the patients table, ordered by _id, as (_id, patient_name) pairs into
     * showPatients, then redraws the patient list.
     */
    private class ReadPatientListTask extends AsyncTask<Bundle, Void, Boolean> {

        public boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the query. It shows the progress bar, blanks the count
            // and detail text, and empties the adapter and its checked row, so that no stale
            // patient can be clicked while the load runs.
            progressPatients.setVisibility(View.VISIBLE);
            viewPatientCount.setText("");

            // Clears the list in place on first use or creates it, so that showPatients is never
            // null once a load has begun.
            if (showPatients != null) {
                showPatients.clear();
            } else {
                showPatients = new ArrayList<>();
            }
            adapterPatients.clear();
            adapterPatients.notifyDataSetChanged();
            viewRecord.setText("");
            listPatients.clearChoices();
            listPatients.requestLayout();
        }

        @Override
        protected Boolean doInBackground(Bundle... params) {
            running = true;

            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "_id",
                    "patient_name",
            };

            String sortOrder = "_id ASC";

            Cursor cursor = db.query(
                    "patients",
                    projection,
                    null,
                    null,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    sortOrder
            );


            // A fresh list is built on the worker thread and replaces the one emptied in
            // onPreExecute. The adapter stays empty until onPostExecute, so no row can be clicked
            // against the list while it is filling.
            showPatients = new ArrayList<>();
            // On an empty table the cursor reports isAfterLast straight away, so the loop adds
            // nothing and the count later reads as none.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String patient_id = cursor.getString(cursor.getColumnIndex("_id"));
                String patient_name = cursor.getString(cursor.getColumnIndex("patient_name"));

                showPatients.add(new Pair<>(patient_id, patient_name));
                cursor.moveToNext();
            }
            cursor.close();
            // The cursor is closed before the helper. Every task in this class creates its own
            // helper rather than sharing one across threads.
            mDbHelper.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Hides the progress bar first; the list is redrawn only when the background step
            // reported success.
            progressPatients.setVisibility(View.GONE);

            if (aBoolean) {
                updatePatients();
            }

            running = false;
        }

        /**
         * A cancelled load only hides the progress bar, which leaves the list emptied by
         * onPreExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressPatients.setVisibility(View.GONE);
        }
    }

    /**
     * Lists one patient's records of the current type as (record _id, display date) pairs, newest
     * first. The patient _id is the single execute argument.
     */
    private class ReadRecordListTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Captured in onPreExecute on the UI thread, so doInBackground uses the type that was
         * selected when the load began and never reads the spinner from the worker thread.
         */
        private RecordType recordType;
        // Filled on the worker thread and shown only by onPostExecute, so a cancelled run never
        // touches showRecords.
        private List<Pair<String, String>> records;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRecords.setVisibility(View.VISIBLE);
            viewRecordCount.setText("");

            Spinner spinner = (Spinner)findViewById(R.id.spin_search_record_type);
            recordType = LookupSpinnerRecordType.getEnum(spinner.getSelectedItemPosition());

            // Empties the old records and clears the adapter up front, so rows from the previous
            // patient or type cannot be clicked while this load runs.
            if (showRecords != null) {
                showRecords.clear();
            } else {
                showRecords = new ArrayList<>();
            }
            adapterRecords.clear();
            adapterRecords.notifyDataSetChanged();
            viewRecord.setText("");
            listRecords.clearChoices();
            listRecords.requestLayout();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();



            //
            // Figure out what type of records to search for
            //

            records = new ArrayList<>();

            // Prenatal visits keep a day-only date column, so they sort by date and are parsed
            // with a yyyy-MM-dd pattern. The other types use a date-time column.
            if (recordType == RecordType.PRENATAL) {
                String[] projection = {
                        "_id",
                        "date",
                };
                // The patient _id is bound as a selection argument rather than being joined into
                // the SQL text.
                String where = "patient_id = ?";
                String[] whereArgs = { params[0] }; // Patient ID
                // DESC puts the newest visit first. This works on the stored text because
                // zero-padded yyyy-MM-dd strings sort in calendar order.
                String sortOrder = "date DESC";

                Cursor cursor = db.query(
                        "prenatal",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder
                );

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String record_id = cursor.getString(cursor.getColumnIndex("_id"));
                    String record_time = cursor.getString(cursor.getColumnIndex("date"));

                    try {
                        // Parses with the default locale and reformats as a long date in the
                        // default locale. If parsing fails, the stored text stays as the label and
                        // the row is still listed.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = simpleDateFormat.parse(record_time);
                        record_time = DateFormat.getDateInstance(DateFormat.LONG).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    records.add(new Pair<>(record_id, record_time));
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (recordType == RecordType.VITAL_SIGNS) {
                    // Vital-sign rows are stamped by save_datetime. It is parsed with the
                    // contract's shared date-time format and shown as a long date with a medium
                    // time in the US locale.
                    String[] projection = {
                            "_id",
                            "save_datetime",
                    };
                    String where = "patient_id = ?";
                    String[] whereArgs = { params[0] }; // Patient ID
                    String sortOrder = "save_datetime DESC";

                    Cursor cursor = db.query(
                            "vital_signs",
                            projection,
                            where,
                            whereArgs,
                            null, //   don't group the rows
                            null, //   don't filter by row groups
                            sortOrder
                    );

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String record_id = cursor.getString(cursor.getColumnIndex("_id"));

                        String records_date_time = cursor.getString(cursor.getColumnIndex("save_datetime"));

                        try {
                            SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                            Date date = simpleDateFormat.parse(records_date_time);
                            // On a ParseException the unparsed save_datetime text is kept as the
                            // label, so the row still appears in the list.
                            records_date_time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.US).format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        records.add(new Pair<>(record_id, records_date_time));
                        cursor.moveToNext();
                    }
                    cursor.close();
            } else if (recordType == RecordType.PARTOGRAPH) {
                String[] projection = {
                        "_id",
                        "save_datetime",
                };
                String where = "patient_id = ?";
                String[] whereArgs = { params[0] }; // Patient ID
                String sortOrder = "save_datetime DESC";

                Cursor cursor = db.query(
                        "labor_monitoring_records",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder
                );

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String record_id = cursor.getString(cursor.getColumnIndex("_id"));

                    String records_date_time = cursor.getString(cursor.getColumnIndex("save_datetime"));

                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        Date date = simpleDateFormat.parse(records_date_time);
                        records_date_time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.US).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    records.add(new Pair<>(record_id, records_date_time));
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (recordType == RecordType.ECG) {
                // ECG and CTG entries point at stored images. Their timestamp column is date_time
                // rather than save_datetime, in ecg_images and ctg_images respectively, and it
                // goes through the same parse-and-format step.
                String[] projection = {
                        "_id",
                        "date_time",
                };
                String where = "patient_id = ?";
                String[] whereArgs = { params[0] }; // Patient ID
                String sortOrder = "date_time DESC";

                Cursor cursor = db.query(
                        "ecg_images",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder
                );

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String record_id = cursor.getString(cursor.getColumnIndex("_id"));

                    String records_date_time = cursor.getString(cursor.getColumnIndex("date_time"));

                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        Date date = simpleDateFormat.parse(records_date_time);
                        records_date_time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.US).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    records.add(new Pair<>(record_id, records_date_time));
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (recordType == RecordType.EFM) {
                String[] projection = {
                        "_id",
                        "date_time",
                };
                String where = "patient_id = ?";
                String[] whereArgs = { params[0] }; // Patient ID
                String sortOrder = "date_time DESC";

                Cursor cursor = db.query(
                        "ctg_images",
                        projection,
                        where,
                        whereArgs,
                        null, //   don't group the rows
                        null, //   don't filter by row groups
                        sortOrder
                );

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String record_id = cursor.getString(cursor.getColumnIndex("_id"));

                    String records_date_time = cursor.getString(cursor.getColumnIndex("date_time"));

                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        Date date = simpleDateFormat.parse(records_date_time);
                        records_date_time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.US).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    records.add(new Pair<>(record_id, records_date_time));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            else {
                // A type that matches no branch closes the helper and reports false. records is
                // already an empty list, so onPostExecute, which does not check the flag, still
                // shows "No records found".
                mDbHelper.close();
                return false;
            }

            mDbHelper.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressRecords.setVisibility(View.GONE);
            // The list built off the UI thread replaces showRecords only here, just before the
            // adapter is rebuilt from it, so clicked positions match the pairs.
            showRecords = records;
            updateRecords();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecords.setVisibility(View.GONE);
            // Redraws from showRecords, which this cancelled run never assigned; after an
            // onPreExecute emptied it, the pane shows the no-records message.
            updateRecords();
        }
    }

    /**
     * Loads one prenatal checkup by _id into a PrenatalCheckupObservation, adds its iron and
     * vitamin A supplement rows, and formats the result as text for the detail pane.
     */
    private class ReadPrenatalRecordTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Both fields are filled on the worker thread and read only in onPostExecute, after
         * doInBackground has returned.
         */
        CharSequence showText;
        PrenatalCheckupObservation observation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the record progress bar and blanks the pane, so the previous record is not
            // left visible while the new one loads.
            progressRecord.setVisibility(View.VISIBLE);
            viewRecord.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            /*
            Prepare the parameters for retrieving the prenatal checkup record
             */
            String[] projection = {
                    "_id",
                    "date",
                    "visit_type",
                    // "Nutritionally-at-risk"
                    "nutritionally_at_risk",
                    // Other observations
                    "patient_needs_to_see_physician",
                    "fundic_height",
                    "fetal_heart_rate",
                    "fhr_location",
                    "fhr_presentation",
                    "fundal_grip",
                    "umbilical_grip",
                    "pawlicks_grip",
                    "pelic_grip",
                    "danger_signs",
                    "new_medical_conditions",
                    "other_findings_and_remarks",
            };

            String where = "_id = ?";

            String[] whereArgs = { params[0] }; // Prenatal checkup ID

            // The limit "1" means the loop below runs at most once. When the _id matches no row,
            // observation stays null.
            Cursor cursor = db.query(
                    "prenatal",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            // Taken from the checkup row and used as the key for both supplement queries; it stays
            // empty only when no checkup was found, a case that returns before those queries.
            String prenatal_id = "";

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                prenatal_id = cursor.getString(cursor.getColumnIndex("_id"));

                observation = new PrenatalCheckupObservation();

                try {
                    // On a parse failure the visit date is left unset, and the rest of the row
                    // still loads.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String dateValue = cursor.getString(cursor.getColumnIndex("date"));
                    observation.setVisitDate(dateFormat.parse(dateValue));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                PrenatalVisitType visitType = PrenatalVisitType.parse(cursor.getString(cursor.getColumnIndex("visit_type")));
                observation.setVisitType(visitType);

                // Any stored integer above 0 reads as true, and 0 or a negative value as false.
                boolean flag = cursor.getInt(cursor.getColumnIndex("nutritionally_at_risk")) > 0;
                observation.setNutritionallyAtRisk(flag);

                flag = cursor.getInt(cursor.getColumnIndex("patient_needs_to_see_physician")) > 0;
                observation.setPatientNeedsToSeePhysician(flag);

                // getString is checked for null first to tell an absent measurement apart from a
                // stored 0, because getInt alone returns a number either way.
                if (cursor.getString(cursor.getColumnIndex("fundic_height")) != null) {
                    observation.setFundicHeight(cursor.getInt(cursor.getColumnIndex("fundic_height")));
                }

                if (cursor.getString(cursor.getColumnIndex("fetal_heart_rate")) != null) {
                    observation.setFetalHeartRate(cursor.getInt(cursor.getColumnIndex("fetal_heart_rate")));
                }

                // Enum-like columns are parsed only when present, so a NULL leaves the
                // observation's own default for that field.
                String value = cursor.getString(cursor.getColumnIndex("fhr_location"));
                if (value != null) {
                    observation.setFhrLocation(FhrLocation.parse(value));
                }

                value = cursor.getString(cursor.getColumnIndex("fhr_presentation"));
                if (value != null) {
                    observation.setFhrPresentation(FhrPresentation.parse(value));
                }

                value = cursor.getString(cursor.getColumnIndex("fundal_grip"));
                if (value != null) {
                    observation.setFundalGrip(value);
                }

                value = cursor.getString(cursor.getColumnIndex("umbilical_grip"));
                if (value != null) {
                    observation.setUmbilicalGrip(value);
                }

                value = cursor.getString(cursor.getColumnIndex("pawlicks_grip"));
                if (value != null) {
                    observation.setPawlicksGrip(value);
                }

                value = cursor.getString(cursor.getColumnIndex("pelic_grip"));
                if (value != null) {
                    observation.setPelvicGrip(value);
                }

                value = cursor.getString(cursor.getColumnIndex("danger_signs"));
                if (value != null) {
                    // The observation itself is handed to DangerSignsFormat.parse, and the return
                    // value is not used. NewMedicalConditionsFormat below is called the same way.
                    DangerSignsFormat.parse(value, observation);
                }

                value = cursor.getString(cursor.getColumnIndex("new_medical_conditions"));
                if (value != null) {
                    NewMedicalConditionsFormat.parse(value, observation);
                }

                cursor.moveToNext();
            }
            cursor.close();




            // With no matching checkup, the supplement queries are skipped and false is returned,
            // so onPostExecute leaves the pane blank.
            if (observation == null) {
                mDbHelper.close();
                return false;
            }

            // Load the iron supplement
            projection = new String[] {
                    "_id",
                    "prenatal_id",
                    "service_source",
                    "formulary",
                    "quantity",
                    "remarks",
            };

            where = "prenatal_id = ?";

            whereArgs = new String[] { prenatal_id }; // Prenatal checkup ID

            // Reads at most one iron row for this checkup, and no sort order is given.
            cursor = db.query(
                    "prenatal_iron",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A matching iron row, even one with all columns NULL, gives the observation a
                // supplement object; each field is then filled only when its column is not NULL.
                PrenatalCheckupObservation.IronSupplement ironSupplement = new PrenatalCheckupObservation.IronSupplement();
                observation.setIronSupplement(ironSupplement);

                String value = cursor.getString(cursor.getColumnIndex("service_source"));
                if (value != null) {
                    ironSupplement.setServiceSource(DrugServiceSource.parse(value));
                }

                value = cursor.getString(cursor.getColumnIndex("formulary"));
                if (value != null) {
                    ironSupplement.setFormulary(IronDrugFormulary.parse(value));
                }

                // Quantity uses the same null check as the numeric checkup fields, so a NULL is
                // not read as 0.
                if (cursor.getString(cursor.getColumnIndex("quantity")) != null) {
                    ironSupplement.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                }

                value = cursor.getString(cursor.getColumnIndex("remarks"));
                if (value != null) {
                    ironSupplement.setRemarks(value);
                }

                cursor.moveToNext();
            }
            cursor.close();

            // Load the Vitamin A supplement
            projection = new String[] {
                    "_id",
                    "prenatal_id",
                    "service_source",
                    "remarks",
            };

            where = "prenatal_id = ?";

            whereArgs = new String[] { prenatal_id }; // Prenatal checkup ID

            // Vitamin A rows carry only a source and remarks, which are read the same way as the
            // iron row and are also limited to one.
            cursor = db.query(
                    "prenatal_vitamin_a",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = new PrenatalCheckupObservation.VitaminASupplement();
                observation.setVitaminASupplement(vitaminASupplement);

                String value = cursor.getString(cursor.getColumnIndex("service_source"));
                if (value != null) {
                    vitaminASupplement.setServiceSource(DrugServiceSource.parse(value));
                }

                value = cursor.getString(cursor.getColumnIndex("remarks"));
                if (value != null) {
                    vitaminASupplement.setRemarks(value);
                }

                cursor.moveToNext();
            }
            cursor.close();






            // The helper is closed before formatting, because PrenatalFormat.format receives only
            // the observation.
            mDbHelper.close();
            showText = PrenatalFormat.format(observation);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Hides the progress bar whether or not a row was found; text is written only on
            // success.
            progressRecord.setVisibility(View.GONE);
            if (aBoolean) {
                viewRecord.setText(showText);
                // Removes any image-opening handler that an earlier ECG or CTG result attached to
                // the same view, so that tapping prenatal text does nothing.
                viewRecord.setOnClickListener(null);
            }
            super.onPostExecute(aBoolean);
        }

        /**
         * Cancellation only hides the progress bar; the pane stays as blank as onPreExecute left
         * it.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one vital_signs row by _id into a VitalSignsObservation and formats it for the detail
     * pane, following the same pre, post and cancel steps as the prenatal reader.
     */
    private class ReadVitalSignsRecordTask extends AsyncTask<String, Void, Boolean> {
        CharSequence showText;
        VitalSignsObservation observation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRecord.setVisibility(View.VISIBLE);
            viewRecord.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "_id",
                    "save_datetime",
                    "systolic_bp",
                    "diastolic_bp",
                    "pulse_rate",
                    "respiration_rate",
                    "oxygen_saturation",
                    "temperature",
            };

            String where = "_id = ?";

            // The record _id comes from the clicked row's pair in showRecords.
            String[] whereArgs = { params[0] }; // Record ID

            Cursor cursor = db.query(
                    "vital_signs",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            // The limit "1" lets the loop run at most once. When the _id is not found, observation
            // stays null and the task reports false.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                observation = new VitalSignsObservation();
                // Systolic and diastolic values are collected into one BloodPressure, which is
                // attached only when isFilled returns true.
                BloodPressure bloodPressure = new BloodPressure();

                // A null or unparsable timestamp leaves the date unset without failing the load.
                String value = cursor.getString(cursor.getColumnIndex("save_datetime"));
                if (value != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        observation.setDate(simpleDateFormat.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (cursor.getString(cursor.getColumnIndex("systolic_bp")) != null) {
                    bloodPressure.setSystolic(cursor.getInt(cursor.getColumnIndex("systolic_bp")));
                }

                if (cursor.getString(cursor.getColumnIndex("diastolic_bp")) != null) {
                    bloodPressure.setDiastolic(cursor.getInt(cursor.getColumnIndex("diastolic_bp")));
                }

                if (bloodPressure.isFilled()) {
                    observation.setBloodPressure(bloodPressure);
                }

                if (cursor.getString(cursor.getColumnIndex("pulse_rate")) != null) {
                    observation.setPulseRate(cursor.getInt(cursor.getColumnIndex("pulse_rate")));
                }

                if (cursor.getString(cursor.getColumnIndex("respiration_rate")) != null) {
                    observation.setRespirationRate(cursor.getInt(cursor.getColumnIndex("respiration_rate")));
                }

                if (cursor.getString(cursor.getColumnIndex("oxygen_saturation")) != null) {
                    observation.setOxygenSaturation(cursor.getInt(cursor.getColumnIndex("oxygen_saturation")));
                }

                if (cursor.getString(cursor.getColumnIndex("temperature")) != null) {
                    // Temperature is read as a double, while the other vitals are read as
                    // integers.
                    observation.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
                }

                cursor.moveToNext();
            }
            cursor.close();
            mDbHelper.close();



            // format runs even when no row matched. The return value below, not showText, decides
            // whether the pane is updated.
            showText = VitalSignsFormat.format(observation);

            // False when the _id matched no row, so onPostExecute leaves the pane blank.
            return observation != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressRecord.setVisibility(View.GONE);
            if (aBoolean) {
                viewRecord.setText(showText);
                viewRecord.setOnClickListener(null);
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one labor_monitoring_records row by _id into a LaborMonitoringObservation for the
     * detail pane. It follows the vital-signs reader's steps with more fields.
     */
    private class ReadPartographRecordTask extends AsyncTask<String, Void, Boolean> {
        CharSequence showText;
        LaborMonitoringObservation observation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRecord.setVisibility(View.VISIBLE);
            viewRecord.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "_id",
                    "save_datetime",
                    "hours_in_active_labor",
                    "hours_since_ruptured_membranes",
                    "rapid_assessment",
                    "vaginal_bleeding",
                    "amniotic_fluid",
                    "contractions_in_ten_min",
                    "fetal_heart_rate",
                    "urine_voided",
                    "temperature",
                    "pulse_rate",
                    "systolic_bp",
                    "diastolic_bp",
                    "cervical_dilation",
                    "delivery_of_placenta",
                    "oxytocin",
                    "problem_note",
            };

            String where = "_id = ?";

            String[] whereArgs = { params[0] }; // Record ID

            Cursor cursor = db.query(
                    "labor_monitoring_records",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            // Reads at most one row; when the _id is absent, the null observation makes the task
            // report false.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                observation = new LaborMonitoringObservation();
                BloodPressure bloodPressure = new BloodPressure();

                String value = cursor.getString(cursor.getColumnIndex("save_datetime"));
                if (value != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        observation.setDateTime(simpleDateFormat.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (cursor.getString(cursor.getColumnIndex("hours_in_active_labor")) != null) {
                    observation.setHoursInActiveLabor(cursor.getInt(cursor.getColumnIndex("hours_in_active_labor")));
                }

                if (cursor.getString(cursor.getColumnIndex("hours_since_ruptured_membranes")) != null) {
                    observation.setHoursSinceRupturedMembranes(cursor.getInt(cursor.getColumnIndex("hours_since_ruptured_membranes")));
                }

                // Rapid assessments sit in one text column and are turned into the observation's
                // value by RapidAssessmentsFormat.parse.
                value = cursor.getString(cursor.getColumnIndex("rapid_assessment"));
                if (value != null) {
                    observation.setRapidAssessments(RapidAssessmentsFormat.parse(value));
                }

                value = cursor.getString(cursor.getColumnIndex("vaginal_bleeding"));
                if (value != null) {
                    // VaginalBleeding.parse and AmnioticFluid.parse below can throw
                    // ParseException. A bad value leaves that field unset, and the rest of the row
                    // still loads.
                    try {
                        observation.setVaginalBleeding(VaginalBleeding.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                value = cursor.getString(cursor.getColumnIndex("amniotic_fluid"));
                if (value != null) {
                    try {
                        observation.setAmnioticFluid(AmnioticFluid.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (cursor.getString(cursor.getColumnIndex("contractions_in_ten_min")) != null) {
                    observation.setContractionsInTenMinutes(cursor.getInt(cursor.getColumnIndex("contractions_in_ten_min")));
                }

                if (cursor.getString(cursor.getColumnIndex("fetal_heart_rate")) != null) {
                    observation.setFetalHeartRate(cursor.getInt(cursor.getColumnIndex("fetal_heart_rate")));
                }

                if (cursor.getString(cursor.getColumnIndex("urine_voided")) != null) {
                    observation.setUrineVoided(cursor.getInt(cursor.getColumnIndex("urine_voided")));
                }

                if (cursor.getString(cursor.getColumnIndex("temperature")) != null) {
                    observation.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
                }

                if (cursor.getString(cursor.getColumnIndex("pulse_rate")) != null) {
                    observation.setPulseRate(cursor.getInt(cursor.getColumnIndex("pulse_rate")));
                }

                if (cursor.getString(cursor.getColumnIndex("systolic_bp")) != null) {
                    bloodPressure.setSystolic(cursor.getInt(cursor.getColumnIndex("systolic_bp")));
                }

                if (cursor.getString(cursor.getColumnIndex("diastolic_bp")) != null) {
                    bloodPressure.setDiastolic(cursor.getInt(cursor.getColumnIndex("diastolic_bp")));
                }

                // Attached only when isFilled returns true, as in the vital-signs reader.
                if (bloodPressure.isFilled()) {
                    observation.setBloodPressure(bloodPressure);
                }

                if (cursor.getString(cursor.getColumnIndex("cervical_dilation")) != null) {
                    observation.setCervicalDilation(cursor.getInt(cursor.getColumnIndex("cervical_dilation")));
                }

                // Placenta delivery and oxytocin are stored as text in the contract's date-time
                // format and become Date values; unparsable text leaves them unset.
                value = cursor.getString(cursor.getColumnIndex("delivery_of_placenta"));
                if (value != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        observation.setDeliveryOfPlacenta(simpleDateFormat.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                value = cursor.getString(cursor.getColumnIndex("oxytocin"));
                if (value != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = StandaloneRecordsContract.getDateTimeFormat();
                        observation.setOxytocinGiven(simpleDateFormat.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                value = cursor.getString(cursor.getColumnIndex("problem_note"));
                if (value != null) {
                    observation.setProblemNote(value);
                }

                cursor.moveToNext();
            }
            cursor.close();
            mDbHelper.close();



            // Formatting happens after the helper is closed and runs even when no row matched; the
            // return value decides what is shown.
            showText = LaborMonitoringFormat.format(observation);

            return observation != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressRecord.setVisibility(View.GONE);
            if (aBoolean) {
                viewRecord.setText(showText);
                viewRecord.setOnClickListener(null);
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the stored image path of one ecg_images row, shows it as text, and makes the pane
     * open that image when tapped.
     */
    private class ReadEcgRecordTask extends AsyncTask<String, Void, Boolean> {


        CharSequence showText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRecord.setVisibility(View.VISIBLE);
            viewRecord.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "_id",
                    "file_path",
                    "date_time",
            };

            String where = "_id = ?";

            String[] whereArgs = { params[0] }; // Record ID

            Cursor cursor = db.query(
                    "ecg_images",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            // Starts empty, so an _id that matches no row still yields a non-null path and a
            // success result that shows an empty pane.
            String path = "";

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                path = cursor.getString(cursor.getColumnIndex("file_path"));
                Log.d(TAG, "path=" + path);
                cursor.moveToNext();
            }
            cursor.close();
            mDbHelper.close();

            Log.d(TAG, "record ecg: " + path);

            showText = path;

            // False only when the file_path column itself is NULL; in that case the pane stays
            // blank and no click handler is set.
            return showText != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressRecord.setVisibility(View.GONE);
            if (aBoolean) {
                viewRecord.setText(showText);
                // A tap sends an ACTION_VIEW intent with a file URI built from the shown path and
                // an image MIME type, and the system picks an activity to display the image.
                viewRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(showText.toString())), "image/*");
                        // FLAG_ACTIVITY_NEW_TASK starts the viewer in a task of its own.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                });
            }
            super.onPostExecute(aBoolean);
        }

        /**
         * Cancellation only hides the progress bar; no listener is attached.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as the ECG reader, run against ctg_images: it shows the stored path and opens the
     * image on tap.
     */
    private class ReadCTGRecordTask extends AsyncTask<String, Void, Boolean> {

        CharSequence showText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRecord.setVisibility(View.VISIBLE);
            viewRecord.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "_id",
                    "file_path",
                    "date_time",
            };

            String where = "_id = ?";

            String[] whereArgs = { params[0] }; // Record ID

            Cursor cursor = db.query(
                    "ctg_images",
                    projection,
                    where,
                    whereArgs,
                    null, //   don't group the rows
                    null, //   don't filter by row groups
                    null,
                    "1"
            );

            // As in the ECG reader, a missing row leaves this empty but non-null, so the task
            // reports success with an empty pane.
            String path = "";

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                path = cursor.getString(cursor.getColumnIndex("file_path"));
                Log.d(TAG, "path=" + path);
                cursor.moveToNext();
            }
            cursor.close();
            mDbHelper.close();

            Log.d(TAG, "record ctg: " + path);

            showText = path;

            return showText != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressRecord.setVisibility(View.GONE);
            if (aBoolean) {
                viewRecord.setText(showText);
                // The same image-opening handler as the ECG reader; it replaces whatever listener
                // an earlier record left on the view.
                viewRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(showText.toString())), "image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                });
            }
            super.onPostExecute(aBoolean);
        }

        /**
         * Cancellation only hides the progress bar; the pane stays blank from onPreExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressRecord.setVisibility(View.GONE);
        }
    }
}
