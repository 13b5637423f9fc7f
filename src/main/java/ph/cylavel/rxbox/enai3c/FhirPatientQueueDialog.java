/*
 * Shows a searchable list of patients fetched through the host MainActivity's FHIR client and
 * hands the chosen row back to the activity. onStart binds the views and starts a
 * PullPatientQueueTask. That task stores the fetched queue in result, copies it into
 * patientsDisplayed, and updateUI mirrors the names of those pairs into the list adapter. Typing
 * in the search box rebuilds patientsDisplayed from result by a case-insensitive substring match
 * on the name. Clicking a row passes that pair and the CONTEXT argument to the ResultListener
 * activity and then dismisses the dialog, while onStop cancels any fetch still pending.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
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
import java.util.List;

import ph.cylavel.rxbox.fhir.CustomClient;

import rxbox.cylavel.ph.enai3c.R;

public class FhirPatientQueueDialog extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Rows currently shown, in the same order as the adapter's strings, so a clicked list position
     * indexes the matching pair here; first holds the link and second holds the name that is shown
     * and searched.
     */
    private ArrayList<Pair<String, String>> patientsDisplayed = new ArrayList<>();
    /**
     * Full queue from the last fetch, written on the background thread; it is null until a fetch
     * finishes and stays null when the client returns null, in which case the search watcher does
     * nothing.
     */
    private List<Pair<String, String>> result;

    private EditText editSearch;
    private ListView listPatients;
    private ProgressBar progressLoading;
    private TextView viewPatientCount;
    private ImageButton buttonRefresh;

    private ArrayAdapter<String> patients_list_adapter;

    private CustomClient fhirClient;

    private PullPatientQueueTask pullPatientQueueTask;

    /**
     * Argument key whose value (one of the CONTEXT_ constants) is read back on selection and
     * passed unchanged to the listener as its from parameter.
     */
    public static final String CONTEXT = "from";
    public static final String CONTEXT_PRENATAL = "prenatal";
    public static final String CONTEXT_PARTOGRAPH = "partograph";
    public static final String CONTEXT_VITAL_SIGNS = "vitalsigns";
    public static final String CONTEXT_LABOR_MONITOR = "labormonitor";
    public static final String CONTEXT_ECG = "ecg";

    /**
     * The position is valid for patientsDisplayed only because updateUI fills the adapter from
     * that list in order; the host activity must implement ResultListener and the dialog must have
     * an arguments bundle.
     */
    private AdapterView.OnItemClickListener patientSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String patient_link = patientsDisplayed.get(position).first;
            String patient_name = patientsDisplayed.get(position).second;
            Log.d(TAG, "clicked patient name=" + patient_name + "link=" + patient_link);
            ResultListener activity = (ResultListener) getActivity();
            activity.confirmSelectPatient(patientsDisplayed.get(position), getArguments().getString(CONTEXT));
            // Closing right after handing the row back makes the dialog a single-pick chooser.
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent; the child views are looked up in onStart, once getDialog()
        // holds this content.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_patient_queue, null))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Do nothing
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the dialog becomes visible, so the listeners, the adapter and a
        // fresh fetch are set up again on every start.
        editSearch = (EditText) getDialog().findViewById(R.id.edit_search_patient);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a fetch runs, patientsDisplayed is being replaced by the task, and
                // filtering then would mix old and new rows.
                if (pullPatientQueueTask == null || pullPatientQueueTask.running || result == null) {
                    return; //don't filter while loading or without a loaded queue
                }

                // Both sides are lowercased, so for example "ann" matches "Anna"; empty text
                // restores the full queue.
                String searchText = s.toString();
                if(searchText.isEmpty()) {
                    patientsDisplayed.clear();
                    patientsDisplayed.addAll(result);
                } else {
                    patientsDisplayed.clear();
                    for(Pair<String, String> pair : result) {
                        if(pair.second.toLowerCase().contains(searchText.toLowerCase())) {
                            patientsDisplayed.add(pair);
                        }
                    }
                }

                updateUI();
            }
        });

        listPatients = (ListView) getDialog().findViewById(R.id.list_patients);
        // The adapter holds only display names; the matching pairs stay in patientsDisplayed for
        // lookup on click.
        patients_list_adapter = new ArrayAdapter<>(getDialog().getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listPatients.setAdapter(patients_list_adapter);
        listPatients.setOnItemClickListener(patientSelected);

        progressLoading = (ProgressBar) getDialog().findViewById(R.id.progressbar_load_patient_queue);
        viewPatientCount = (TextView) getDialog().findViewById(R.id.view_patient_count_message);
        buttonRefresh = (ImageButton) getDialog().findViewById(R.id.button_refresh_patient_queue);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created each time because an AsyncTask can only be executed once;
                // the button stays disabled while one runs, so fetches from it never overlap.
                pullPatientQueueTask = new PullPatientQueueTask();
                pullPatientQueueTask.execute();
            }
        });

        // The host must be a MainActivity, because its fhirClient is what the background task
        // reads from.
        MainActivity mainActivity = (MainActivity) getActivity();
        fhirClient = mainActivity.fhirClient;

        pullPatientQueueTask = new PullPatientQueueTask();
        pullPatientQueueTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stopped dialog's
        // views are not refilled.
        if (pullPatientQueueTask != null) {
            pullPatientQueueTask.cancel(true);
        }
    }

    public interface ResultListener {
        void confirmSelectPatient(Pair<String, String> patientRow, String from);
    }

    /**
     * Rebuilds the adapter from patientsDisplayed and sets the count line: 0 rows gives the none
     * text, 1 row the one text, and for example 7 rows formats the many text with 7.
     */
    private void updateUI() {
        ArrayList<String> to_display = new ArrayList<>();
        for(Pair<String, String> patient : patientsDisplayed) {
            to_display.add(patient.second);
        }
        patients_list_adapter.clear();
        patients_list_adapter.addAll(to_display);
        patients_list_adapter.notifyDataSetChanged();

        if(to_display.size() == 0) {
            viewPatientCount.setText(R.string.patient_search_returns_none);
        } else if(to_display.size() == 1) {
            viewPatientCount.setText(R.string.patient_search_returns_one);
        } else {
            viewPatientCount.setText(String.format(getResources().getString(R.string.patient_search_returns_many), to_display.size()));
        }
    }

    private class PullPatientQueueTask extends AsyncTask<Bundle, Void, Void> {

        /**
         * Set from the start of onPreExecute to the end of onPostExecute, so the search watcher
         * skips filtering for the whole load.
         */
        public boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLoading.setVisibility(View.VISIBLE);
            viewPatientCount.setText("");
            buttonRefresh.setEnabled(false);
            running = true;
            // Clears the old rows before the fetch, so nothing stale stays clickable while
            // loading.
            patientsDisplayed.clear();
            patients_list_adapter.clear();
            patients_list_adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            // Runs off the main thread; the value is read afterwards on the main thread in
            // onPostExecute and by the search watcher.
            result = fhirClient.readPatientQueue();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressLoading.setVisibility(View.GONE);
            buttonRefresh.setEnabled(true);
            // Clearing the search fires afterTextChanged, but running is still true at this point,
            // so the watcher returns and the full queue is shown below.
            editSearch.setText("");

            if(result != null) {
                patientsDisplayed.addAll(result);
                updateUI();
            } else {
                // A null queue shows the error text formatted with an empty string and leaves the
                // list empty.
                viewPatientCount.setText(String.format(getResources().getString(R.string.error_enum), ""));
                Log.d(TAG, "Error null");
            }

            // Reset last so that filtering resumes only after the list has been filled.
            running = false;
        }
    }
}
