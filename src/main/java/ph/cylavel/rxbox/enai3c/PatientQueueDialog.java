/*
 * onStart finds the views, takes the helper from the host and starts a background fetch. The fetch
 * writes the shared result field, and onPostExecute copies its patients into patientsDisplayed.
 * The search watcher rebuilds patientsDisplayed from result by name, and updateUI mirrors it into
 * the list adapter. A click reports the chosen pair and closes the dialog. The refresh button
 * starts a new fetch the same way.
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

import rxbox.cylavel.ph.enai3c.R;

/**
 * Lists the patient queue fetched through cylavelHelper and filters it by name as the user types.
 * The host must be MainActivity and implement ResultListener, and the arguments must carry
 * CONTEXT.
 */
public class PatientQueueDialog extends DialogFragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * These are values a caller can store under CONTEXT; the dialog does not check the value and
     * hands the stored string back unchanged through confirmSelectPatient.
     */
    public static final String CONTEXT_VITAL_SIGNS = "vitalsigns";
    public static final String CONTEXT_ECG = "ecg";
    public static final String CONTEXT_PRENATAL = "prenatal";
    public static final String CONTEXT_PARTOGRAPH = "partograph";
    public static final String CONTEXT_LABOR_MONITOR = "labormonitor";
    public static final String CONTEXT = "from";

    public interface ResultListener {
        /**
         * The pair's first element is logged as the link and its second is the name shown in the
         * list; from is the CONTEXT argument.
         */
        void confirmSelectPatient(Pair<String, String> patientRow, String from);
    }

    private EditText editSearch;
    private ListView listPatients;
    private ArrayAdapter<String> patients_list_adapter;
    private ProgressBar progressLoading;
    private TextView viewPatientCount;
    private ImageButton buttonRefresh;
    /**
     * Holds the latest fetch. Each refresh replaces it, and the search watcher reads its running
     * flag.
     */
    private PullPatientQueueTask pullPatientQueueTask;

    /**
     * Written by doInBackground on a worker thread and read on the UI thread; it stays null until
     * the first fetch finishes.
     */
    private CylavelInterfaceHelperOne.PatientQueueResult result;
    private CylavelInterfaceHelperOne cylavelHelper;

    /**
     * Holds the rows now shown, in adapter order. onItemClick indexes it by the clicked row
     * position, so it must change only together with updateUI.
     */
    private ArrayList<Pair<String, String>> patientsDisplayed = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_patient_queue, null))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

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
                // Filtering needs a finished fetch, because it reads result; text typed while a
                // fetch runs is ignored.
                if (pullPatientQueueTask != null && !pullPatientQueueTask.running) {
                    String searchText = s.toString();

                    if (searchText.isEmpty()) {
                        patientsDisplayed.clear();
                        patientsDisplayed.addAll(result.patients);
                    }
                    else {
                        // Case-insensitive substring match on the name: a search for "AB" keeps
                        // both "Abc" and "Xab".
                        patientsDisplayed.clear();
                        for (Pair<String, String> pair : result.patients)
                            if (pair.second.toLowerCase().contains(searchText.toLowerCase()))
                                patientsDisplayed.add(pair);
                    }

                    updateUI();
                }
            }
        });

        listPatients = (ListView) getDialog().findViewById(R.id.list_patients);
        // The adapter starts empty and is filled only through updateUI.
        patients_list_adapter = new ArrayAdapter<>(getDialog().getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listPatients.setAdapter(patients_list_adapter);
        listPatients.setOnItemClickListener(patientSelected);

        progressLoading = (ProgressBar) getDialog().findViewById(R.id.progressbar_load_patient_queue);

        viewPatientCount = (TextView) getDialog().findViewById(R.id.view_patient_count_message);

        buttonRefresh = (ImageButton) getDialog().findViewById(R.id.button_refresh_patient_queue);
        // onPreExecute disables this button, so the button cannot start a second fetch while one
        // is running.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pullPatientQueueTask = new PullPatientQueueTask();
                pullPatientQueueTask.execute();
            }
        });

        MainActivity mainActivity = (MainActivity) getActivity();
        cylavelHelper = mainActivity.cylavelHelper;

        // The fetch starts last because onPreExecute uses the views found above and doInBackground
        // uses cylavelHelper.
        pullPatientQueueTask = new PullPatientQueueTask();
        pullPatientQueueTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(true) interrupts the fetch and keeps onPostExecute from running, so a stopped
        // dialog's views are not updated.
        if (pullPatientQueueTask != null)
            pullPatientQueueTask.cancel(true);
    }

    /**
     * Rebuilds the adapter from the names in patientsDisplayed, then picks the count message. With
     * 0 or 1 rows a fixed string is shown; with 3 rows the many message is formatted with 3.
     */
    private void updateUI() {
        ArrayList<String> to_display = new ArrayList<>();

        for (Pair<String, String> patient : patientsDisplayed)
            to_display.add(patient.second);

        patients_list_adapter.clear();
        patients_list_adapter.addAll(to_display);
        patients_list_adapter.notifyDataSetChanged();

        if (to_display.size() == 0)
            viewPatientCount.setText(R.string.patient_search_returns_none);
        else if (to_display.size() == 1)
            viewPatientCount.setText(R.string.patient_search_returns_one);
        else
            viewPatientCount.setText(String.format(getResources().getString(R.string.patient_search_returns_many), to_display.size()));
    }

    /**
     * The position maps straight into patientsDisplayed because updateUI fills the adapter from it
     * in the same order.
     */
    private AdapterView.OnItemClickListener patientSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String patient_link = patientsDisplayed.get(position).first;
            String patient_name = patientsDisplayed.get(position).second;

            Log.d(TAG, "clicked patient name=" + patient_name + "link=" + patient_link);

            ResultListener listener = (ResultListener) getActivity();
            listener.confirmSelectPatient(patientsDisplayed.get(position), getArguments().getString(CONTEXT));
            PatientQueueDialog.this.dismiss();
        }
    };

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch the views; only the helper
     * call runs in the background.
     */
    private class PullPatientQueueTask extends AsyncTask<Bundle, Void, Void> {
        /**
         * Set in onPreExecute and cleared as the last step of onPostExecute.
         */
        public boolean running = false;

        protected void onPreExecute() {
            super.onPreExecute();
            progressLoading.setVisibility(View.VISIBLE);
            viewPatientCount.setText("");
            buttonRefresh.setEnabled(false);
            running = true;

            // Clearing the rows at the start means no stale entries can be clicked during the
            // fetch.
            patientsDisplayed.clear();
            patients_list_adapter.clear();
            patients_list_adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            // The fetch stores into the shared result field instead of returning a value, so
            // onPostExecute reads the field.
            result = cylavelHelper.readPatientQueue();
            return null;
        }

        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            progressLoading.setVisibility(View.GONE);
            buttonRefresh.setEnabled(true);
            // The watcher fires on this reset while running is still true, so it skips filtering;
            // the full list is then added directly below.
            editSearch.setText("");

            // On success the list is filled. On a connection failure or any other code, only the
            // message changes, so the list stays empty.
            if (result.code == CylavelInterfaceHelperOne.ResultCode.SUCCESS) {
                patientsDisplayed.addAll(result.patients);
                updateUI();
            }
            else if (result.code == CylavelInterfaceHelperOne.ResultCode.CONNECTION_FAILED)
                viewPatientCount.setText(R.string.failed_connection);
            else {
                // The error_enum string is formatted with the ResultCode name.
                viewPatientCount.setText(String.format(getResources().getString(R.string.error_enum), result.code.name()));
                Log.d(TAG, "Error=" + result.code.name());
            }

            // The flag is cleared last so the search box starts filtering only after result and
            // the list are in place.
            running = false;
        }
    }
}
