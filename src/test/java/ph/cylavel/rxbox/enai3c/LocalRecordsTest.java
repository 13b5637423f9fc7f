/*
 * Seeds the app's SQLite tables directly with two patients and rows of every record type, then
 * drives ViewLocalRecords through its patient list, record type spinner and record list to check
 * what it lists and shows. The rows go in through StandaloneRecordsContract.DbHelper, so the
 * screen reads them exactly as if the app had saved them. StandaloneJobsTest.showRecord does the
 * picking for each type. Wait.until polls every result because the screen fills its lists in
 * background tasks.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ph.cylavel.rxbox.Wait;
import ph.cylavel.rxbox.model.RecordType;
import rxbox.cylavel.ph.enai3c.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ph.cylavel.rxbox.enai3c.StandaloneJobsTest.showRecord;

/** The local records screen over rows as the app stores them: patients, a patient's records of each type, a record. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordsTest {

    @Test
    public void listsPatientsThenEachRecordTypeOfAPatientNewestFirstAndShowsARecord() {
        // This is the same database the screen opens, so every insert below has to land before
        // setup starts the screen's first load.
        SQLiteDatabase db = new StandaloneRecordsContract.DbHelper(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
        // Ana and Bea get ids 1 and 2 in insert order. The patient_id values below point at those
        // ids, so Bea (list position 1) owns every row except the first vital signs row.
        insert(db, "patients", "patient_name", "Ana");
        insert(db, "patients", "patient_name", "Bea");
        // Ana's row is the newest vital signs row of all. Reading Bea's list therefore also checks
        // that rows are filtered by patient and not only sorted.
        insert(db, "vital_signs", "patient_id", "1", "save_datetime", "2024-01-03 08:00:00", "pulse_rate", "60");
        insert(db, "vital_signs", "patient_id", "2", "save_datetime", "2024-01-01 08:00:00", "pulse_rate", "70");
        insert(db, "vital_signs", "patient_id", "2", "save_datetime", "2024-01-02 09:15:00", "pulse_rate", "80");
        insert(db, "ecg_images", "patient_id", "2", "date_time", "2024-01-02 10:00:00", "file_path", "/e/ecg.png");
        insert(db, "prenatal", "patient_id", "2", "date", "2024-01-02", "visit_type", "Home");
        insert(db, "ctg_images", "patient_id", "2", "date_time", "2024-01-02 10:30:00", "file_path", "/e/ctg.png");
        insert(db, "labor_monitoring_records", "patient_id", "2", "save_datetime", "2024-01-02 11:00:00",
                "hours_in_active_labor", "2");

        ActivityController<ViewLocalRecords> controller = Robolectric.buildActivity(ViewLocalRecords.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewLocalRecords.class)).setup();
        ViewLocalRecords screen = controller.get();
        TextView patientCount = screen.findViewById(R.id.view_patient_count_message);
        Wait.until(() -> patientCount.getText().toString().equals("2 patients found"));
        ListView patients = screen.findViewById(R.id.list_local_patients);
        assertEquals("Ana Bea", patients.getAdapter().getItem(0) + " " + patients.getAdapter().getItem(1));

        // Bea has two vital signs rows. Record 0 has to be the later one, with pulse 80, which
        // shows that the list is newest first and that its date is written in long form.
        String shown = showRecord(screen, 1, RecordType.VITAL_SIGNS, "2 records found", 0);
        ListView records = screen.findViewById(R.id.list_local_records);
        assertTrue((String) records.getAdapter().getItem(0), ((String) records.getAdapter().getItem(0)).startsWith("January 2, 2024"));
        assertTrue(shown, shown.startsWith("Date: January 2, 2024") && shown.contains("\nPulse Rate: 80\n"));
        assertEquals("/e/ecg.png", showRecord(screen, 1, RecordType.ECG, "One record found", 0));
        shown = showRecord(screen, 1, RecordType.PRENATAL, "One record found", 0);
        assertTrue(shown, shown.startsWith("Visit Date: January 2, 2024\nVisit Type: Home\n"));
        assertEquals("/e/ctg.png", showRecord(screen, 1, RecordType.EFM, "One record found", 0));
        shown = showRecord(screen, 1, RecordType.PARTOGRAPH, "One record found", 0);
        assertTrue(shown, shown.contains("\nHours in active labor: 2\n"));

        // Tapping Ana while the last type picked (partograph) is still selected has to find
        // nothing, because her only row is a vital signs row.
        patients.performItemClick(null, 0, 0);
        TextView recordCount = screen.findViewById(R.id.view_record_count_message);
        Wait.until(() -> recordCount.getText().toString().equals("No records found"));

        // A resume reloads the patients; their old rows go at once, so none is left to tap meanwhile.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        controller.pause().resume();
        assertEquals(0, patients.getAdapter().getCount());
    }

    /**
     * columnsAndValues must hold name/value pairs, because each pass reads index i and i + 1.
     * Every value is put as a string.
     */
    private static void insert(SQLiteDatabase db, String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        db.insert(table, null, values);
    }
}
