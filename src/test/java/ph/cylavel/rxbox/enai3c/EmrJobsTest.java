/*
 * Drives LoginActivity, MainActivity and CylavelInterfaceHelperOne against an EmrServer on a free
 * local port, checking what the app shows and what the server records. Each screen test logs in
 * through the real login screen, opens MainActivity with the extras that login produced and moves
 * to a ViewPager tab. Helpers then click controls, wait with Wait.until for background fetches,
 * and read the server's saved fields or images. setUp clears the cookie handler and the network
 * and starts a freshly seeded server before every test.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ph.cylavel.rxbox.Wait;
import ph.cylavel.rxbox.model.AmnioticFluid;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.RapidAssessment;
import ph.cylavel.rxbox.model.VaginalBleeding;
import rxbox.cylavel.ph.enai3c.R;
import stub.emr.EmrServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that go through the EMR, against its stand-in (stubs/src/stub/emr) on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class EmrJobsTest {

    /**
     * The toast texts shown after a successful save and after a patient fails the lying-in
     * enrollment check.
     */
    private static final String SAVED = "Successfully saved";
    private static final String NOT_ENROLLED = "Patient is not enrolled to Lying-in Program.";

    /**
     * Started fresh for each test. uri is its base address, typed into the login screen and
     * expected back in the started intent.
     */
    private EmrServer emr;
    private String uri;

    @Before
    public void setUp() throws IOException {
        // The network is removed first so the login screen's update check ends without a
        // connection.
        Wait.noNetwork();
        // LoginActivity installs its own; the helper alone sends only the cookies it holds.
        CookieHandler.setDefault(null);
        // Port 0 lets the system choose a free port. The seed file supplies the patients and
        // records that the queues list.
        emr = EmrServer.start(0, "stubs/emr/seed.properties");
        uri = "http://127.0.0.1:" + emr.port();
    }

    @After
    public void tearDown() throws IOException {
        // Runs after every test, including tests that fail.
        emr.stop();
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenOpensEmrMode() {
        // An empty password puts an error on the field and starts no activity.
        LoginActivity empty = login(uri, "nurse", "");
        assertNotNull(((EditText) empty.findViewById(R.id.edit_password)).getError());
        assertNull(shadowOf(empty).getNextStartedActivity());

        LoginActivity wrong = login(uri, "nurse", "wrong");
        assertEquals("Username/Password incorrect", ((EditText) wrong.findViewById(R.id.edit_username)).getError().toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Only correct credentials start MainActivity. The intent carries EMR mode, the server
        // base and the session cookie as extras.
        Intent intent = shadowOf(login(uri, "nurse", "nurse123")).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(KeysIntentExtras.USE_EXTERNAL_EMR, false));
        assertEquals(uri, intent.getStringExtra(KeysIntentExtras.EMR_URI));
        assertTrue(intent.getStringArrayExtra(KeysIntentExtras.COOKIE_ARRAY)[0].startsWith("JSESSIONID="));
    }

    @Test
    public void loginAndQueueShowTheFailedConnectionWhenNoEmrAnswers() throws IOException {
        // A path the server does not serve counts as a failed connection, the same error a stopped
        // server gives below.
        LoginActivity login = login(uri + "/elsewhere", "nurse", "nurse123");
        assertEquals("Connection failed", ((EditText) login.findViewById(R.id.edit_server_ip)).getError().toString());
        MainActivity main = main(1);
        // MainActivity opens while the server is still running. Once the server is stopped, the
        // queue fetch fails and the dialog's message changes to the failed_connection string.
        emr.stop();
        LoginActivity closed = login(uri, "nurse", "nurse123");
        assertEquals("Connection failed", ((EditText) closed.findViewById(R.id.edit_server_ip)).getError().toString());
        main.findViewById(R.id.control_patient_identity_ecg).performClick();
        TextView message = latestDialog().findViewById(R.id.view_patient_count_message);
        Wait.until(() -> main.getString(R.string.failed_connection).equals(message.getText().toString()));
    }

    @Test
    public void queuesListTheServersPatients() {
        MainActivity main = main(1);
        // The ECG tab's queue lists names in the order the server returns them, and picking one
        // writes the name onto the identity control.
        assertEquals(Arrays.asList("Dela Cruz, Maria", "Santos, Ana", "Reyes, Liza"),
                pick(R.id.control_patient_identity_ecg, main, "Santos, Ana"));
        assertEquals("Santos, Ana", text(main, R.id.control_patient_identity_ecg));

        page(main, 4);
        // The partograph queue's names end with a trailing space, so picks on that tab must
        // include it.
        assertEquals(Arrays.asList("Dela Cruz, Maria ", "Santos, Ana ", "Reyes, Liza "),
                pick(R.id.control_patient_identity_partograph, main, null));
    }

    @Test
    public void queueLogsInAgainWhenThePageAsksForALogin() {
        // No cookies are passed and no login call is made, so the helper must log in by itself
        // when the queue page asks for it.
        CylavelInterfaceHelperOne helper = new CylavelInterfaceHelperOne(uri, "nurse", "nurse123", null);
        CylavelInterfaceHelperOne.PatientQueueResult queue = helper.readPatientQueue();
        assertEquals(CylavelInterfaceHelperOne.ResultCode.SUCCESS, queue.code);
        assertEquals("Reyes, Liza", queue.patients.get(2).second);
        // Each queue entry is a pair: first holds a "key=id" string and second the display name.
        // The id is the part after '='.
        assertEquals("103", queue.patients.get(2).first.split("=")[1]);
    }

    @Test
    public void queuesShowNoOldRowsAndSkipTheSearchWhileAFetchLoads() {
        MainActivity main = main(1);
        // The paused executor holds every AsyncTask until runAll, which lets the test decide when
        // each fetch finishes.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        main.findViewById(R.id.control_patient_identity_ecg).performClick();
        AlertDialog queue = latestDialog();
        // Typed while the first fetch is still queued: the search waits for the queue.
        ((EditText) queue.findViewById(R.id.edit_search_patient)).setText("Ana");
        refreshAndLoad(queue, background);

        // The same check runs on the partograph queue, which has its own dialog and fetch.
        page(main, 4);
        main.findViewById(R.id.control_patient_identity_partograph).performClick();
        refreshAndLoad(latestDialog(), background);
    }

    @Test
    public void vitalSignsAreSavedToTheChosenPatient() {
        MainActivity main = main(0);
        // fields and values are paired by index.
        int[] fields = {R.id.form_systolic_blood_pressure, R.id.form_diastolic_blood_pressure, R.id.form_pulse_rate,
                R.id.form_respiration_rate, R.id.form_oxygen_saturation, R.id.form_temperature};
        String[] values = {"120", "80", "88", "18", "98", "37.2"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) main.findViewById(fields[i])).setText(values[i]);
        }
        pick(R.id.control_save_vital_signs, main, "Dela Cruz, Maria");
        toast(SAVED);

        // The first record the server stored for this form and patient 101, the id behind the name
        // picked above. Blood pressure goes out as one slash-joined field, and the other signs as
        // numbered observationMap entries.
        Map<String, String> saved = emr.records("updateVitalSignsData.form", "101").get(0);
        assertEquals("120/80", saved.get("bloodPressure"));
        assertEquals("88", saved.get("observationMap[30].valueText"));
        assertEquals("18", saved.get("observationMap[31].valueText"));
        assertEquals("98", saved.get("observationMap[11640].valueText"));
        assertEquals("37.2", saved.get("observationMap[32].valueText"));
        // The date sent is today's date in MM/dd/yyyy format.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date()), saved.get("timestampDate"));
    }

    @Test
    public void prenatalCheckupPostsTheVisitAndTheIronAndVitaminARecords() {
        MainActivity main = main(2);
        main.findViewById(R.id.form_nutritionally_at_risk).performClick();
        ((EditText) main.findViewById(R.id.form_prenatal_other_findings_and_remarks)).setText("Doing well");
        // The handlers are called directly with a null View. The values entered in the iron and
        // vitamin A dialogs are posted when the visit is saved.
        main.onEditPrenatalIronSupplement(null);
        AlertDialog iron = latestDialog();
        ((EditText) iron.findViewById(R.id.form_quantity)).setText("30");
        ok(iron);
        main.onEditPrenatalVitaminASupplement(null);
        AlertDialog vitaminA = latestDialog();
        ((EditText) vitaminA.findViewById(R.id.form_remarks)).setText("200,000 IU");
        ok(vitaminA);

        pick(R.id.control_save_prenatal, main, "Santos, Ana");
        toast(SAVED);

        Map<String, String> visit = emr.records("addPrenatalVisitRecord.form", "102").get(0);
        // A ticked checkbox is posted as "1".
        assertEquals("1", visit.get(CylavelInterfaceHelperOne.KeysAddPrenatalVisitRecord.NUTRITIONALLY_AT_RISK));
        assertEquals("Doing well", visit.get(CylavelInterfaceHelperOne.KeysAddPrenatalVisitRecord.OTHER_FINDINGS_AND_REMARKS));
        Map<String, String> ironRecord = emr.records("addMaternalCareIronSupplementationServiceRecord.form", "102").get(0);
        assertEquals("30", ironRecord.get(CylavelInterfaceHelperOne.KeysAddMaternalCareIronSupplement.QUANTITY));
        assertEquals("0", ironRecord.get("version"));
        Map<String, String> vitaminARecord = emr.records("addMaternalCareVitaminAServiceRecord.form", "102").get(0);
        assertEquals("200,000 IU", vitaminARecord.get(CylavelInterfaceHelperOne.KeysMaternalCareVitaminAServiceRecord.REMARKS));
    }

    @Test
    public void efmPatientMustBeEnrolledToLyingIn() {
        MainActivity main = main(3);
        // Patient 102 is not enrolled in the seeded lying-in data, so the pick is refused with a
        // toast. Patient 101 is accepted, and the control then shows name, age and sex.
        pick(R.id.control_patient_identity_labor_monitoring, main, "Santos, Ana");
        toast(NOT_ENROLLED);
        pick(R.id.control_patient_identity_labor_monitoring, main, "Dela Cruz, Maria");
        Wait.until(() -> text(main, R.id.control_patient_identity_labor_monitoring).equals("Dela Cruz, Maria / 27 yrs / F"));
    }

    @Test
    public void partographLoadsTheEpisodeAndTheHoursSavedBefore() {
        MainActivity main = main(4);
        // Patient 103 fails the enrollment check first. Patient 101 is then loaded.
        pick(R.id.control_patient_identity_partograph, main, "Reyes, Liza ");
        toast(NOT_ENROLLED);
        pickPartographPatient(main);

        // Adds one monitoring hour with only the fetal heart rate filled in. OK saves it to the
        // server at once.
        main.findViewById(R.id.control_new_monitoring_hour).performClick();
        AlertDialog hour = latestDialog();
        hour.findViewById(R.id.button_fetal_heart_rate).performClick();
        ((EditText) hour.findViewById(R.id.edit_fetal_heart_rate)).setText("142");
        ok(hour);
        toast(SAVED);

        // Discarding resets the identity. Picking the same patient again must reload the saved
        // hour from the server.
        main.findViewById(R.id.control_discard_partograph).performClick();
        ok(latestDialog());
        assertEquals(main.getString(R.string.unidentified_patient), text(main, R.id.control_patient_identity_partograph));
        pickPartographPatient(main);
        // The chart is read from the activity's private field by reflection.
        PartographChart chart = ReflectionHelpers.getField(main, "partographChart");
        assertEquals(1, chart.getLaborMonitoringObservations().size());
        assertEquals(Integer.valueOf(142), chart.getLaborMonitoringObservations().get(0).getFetalHeartRate());
    }

    @Test
    public void exportWithUploadSendsTheEcgCtgAndPartographImages() throws IOException {
        MainActivity main = main(1);
        pick(R.id.control_patient_identity_ecg, main, "Santos, Ana");
        // Each export runs on its own tab with an identified patient, and the upload is filed
        // under that patient's id.
        export(main, R.id.control_save_ecg, "102", "ecg");

        page(main, 3);
        pick(R.id.control_patient_identity_labor_monitoring, main, "Dela Cruz, Maria");
        // Waits for the enrollment check to finish so the export carries the patient.
        Wait.until(() -> !text(main, R.id.control_patient_identity_labor_monitoring).equals(main.getString(R.string.unidentified_patient)));
        export(main, R.id.control_save_ctg, "101", "ctg");

        page(main, 4);
        pickPartographPatient(main);
        export(main, R.id.control_export_partograph, "101", "partograph");
    }

    @Test
    public void helperCallsNoScreenReachesReturnWhatTheServerHolds() throws Exception {
        CylavelInterfaceHelperOne helper = new CylavelInterfaceHelperOne(uri, "nurse", "nurse123", null);
        // Logs in first so the calls below run with a session.
        assertEquals(CylavelInterfaceHelperOne.ResultCode.SUCCESS, helper.login().code);
        SimpleDateFormat time = new SimpleDateFormat("hh:mmaa");
        LaborMonitoringObservation hour = new LaborMonitoringObservation();
        // Every field of the hour is filled in, so the round trip through create, list and read is
        // compared in full.
        hour.setDateTime(new SimpleDateFormat("MM/dd/yyyy hh:mmaa").parse("03/01/2024 04:30PM"));
        hour.setHoursInActiveLabor(2);
        hour.setHoursSinceRupturedMembranes(5);
        hour.setRapidAssessments(Arrays.asList(RapidAssessment.B3, RapidAssessment.B6));
        hour.setVaginalBleeding(VaginalBleeding.ONE_PLUS);
        hour.setAmnioticFluid(AmnioticFluid.MECONIUM_STAINED);
        hour.setContractionsInTenMinutes(3);
        hour.setFetalHeartRate(140);
        hour.setCervicalDilation(6);
        hour.setUrineVoided(300);
        hour.setTemperature(37.5);
        hour.setPulseRate(88);
        hour.setOxytocinGiven(time.parse("05:10PM"));
        hour.setDeliveryOfPlacenta(time.parse("06:20PM"));
        hour.setProblemNote("Pain at 04:00PM");
        // This call reports success as a boolean, unlike the read calls, which carry a ResultCode.
        assertTrue(helper.createMonitoringLyingIn(hour, "101"));

        CylavelInterfaceHelperOne.MonitoringResult list = helper.readListOfMonitoringLyingInEntries("101");
        assertEquals(CylavelInterfaceHelperOne.ResultCode.SUCCESS, list.code);
        // The obsIds from the list call choose which entries are read back.
        ArrayList<LaborMonitoringObservation> read = helper.readMonitoringLyingIn(list.obsIds, "101");
        assertEquals(1, read.size());
        // Compared through describe, so only the fields it prints have to match.
        assertEquals(describe(hour), describe(read.get(0)));

        // The template joins the maternal care notes and the lying-in record into lines. The
        // expected text follows the seed data.
        assertEquals("Date/Time Admitted: 2024-03-01 14:30\nG2P1 \nLMP: 06/01/2023\nEDC: 03/08/2024\nFundic Height: 32 cm",
                TemplateBuilder.PartographNotesTemplate(helper.readPartographNotesFromMaternalCare("101"), helper.readLyingIn("101")));
    }

    @Test
    public void helperReadsEndWhenThePageIsNotServed() throws Exception {
        CylavelInterfaceHelperOne helper = new CylavelInterfaceHelperOne(uri, "nurse", "nurse123", null);
        assertEquals(CylavelInterfaceHelperOne.ResultCode.SUCCESS, helper.login().code);
        // Runs on another thread with a ten-second limit, so a read that never returns fails the
        // test instead of hanging it.
        ExecutorService reads = Executors.newSingleThreadExecutor();
        Future<String> results = reads.submit(() -> helper.readListOfMonitoringLyingInEntries("999").code + " "
                + helper.readPartographNotesFromMaternalCare("999").code + " " + helper.readLyingIn("999").enrolled);
        reads.shutdown();
        // Patient 999 has no pages, so the two coded reads end in UNKNOWN_ERROR and the enrollment
        // read ends in false.
        assertEquals("UNKNOWN_ERROR UNKNOWN_ERROR false", results.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void menuOpensTheEmrSite() {
        MainActivity main = main(0);
        // The menu item starts a view intent on the server base plus a fixed path.
        shadowOf(main).clickMenuItem(R.id.action_go_to_emr);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(uri + "/openmrs", browser.getDataString());
    }

    /** Types into the login screen and clicks login; returns once the attempt has ended. */
    private static LoginActivity login(String server, String user, String password) {
        // A new LoginActivity is made on every call, so its errors and started activities belong
        // to this attempt alone.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_server_ip)).setText(server);
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        View button = login.findViewById(R.id.button_login);
        button.performClick();
        // The button is visible again once the attempt ends, whether it succeeded or failed, so
        // visibility is the signal to stop waiting.
        Wait.until(() -> button.getVisibility() == View.VISIBLE);
        return login;
    }

    /** MainActivity started with the extras a successful login passes, on the given tab. */
    private MainActivity main(int tab) {
        // The extras come from a real login, so the cookie they carry belongs to a live session on
        // the server.
        Intent intent = shadowOf(login(uri, "nurse", "nurse123")).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        page(main, tab);
        return main;
    }

    private static void page(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(tab);
        // Idling lets the page's fragment finish attaching before the test clicks its controls.
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the control that opens a patient queue, waits for its list and picks the named patient. */
    private static List<String> pick(int control, MainActivity main, String name) {
        main.findViewById(control).performClick();
        ListView list = latestDialog().findViewById(R.id.list_patients);
        // Waits for at least one row, so this helper does not suit a queue that is expected to
        // stay empty.
        Wait.until(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        if (name != null) {
            // The name must match an entry exactly, trailing space included.
            list.performItemClick(null, names.indexOf(name), 0);
        }
        return names;
    }

    /** Lets a queue's fetch finish, then refreshes it: while the new fetch loads, no row is shown. */
    private static void refreshAndLoad(AlertDialog queue, PausedExecutorService background) {
        ListView list = queue.findViewById(R.id.list_patients);
        // Releases the first fetch and waits for the three seeded patients.
        background.runAll();
        Wait.until(() -> list.getAdapter().getCount() == 3);
        queue.findViewById(R.id.button_refresh_patient_queue).performClick();
        // Checked right after the click, before the paused fetch runs: the list must already be
        // empty.
        assertEquals(0, list.getAdapter().getCount());
        background.runAll();
        Wait.until(() -> list.getAdapter().getCount() == 3);
    }

    private static void pickPartographPatient(MainActivity main) {
        pick(R.id.control_patient_identity_partograph, main, "Dela Cruz, Maria ");
        // Uses startsWith because the partograph control shows more than the name once the patient
        // has loaded.
        Wait.until(() -> text(main, R.id.control_patient_identity_partograph).startsWith("Dela Cruz, Maria"));
    }

    /** Saves an image with "upload" ticked; the server must hold the PNG the app wrote. */
    private void export(MainActivity main, int control, String patientId, String imageType) throws IOException {
        // Reset so that the upload toast waited for below cannot be left over from an earlier
        // action.
        ShadowToast.reset();
        main.findViewById(control).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_export_image_filename)).setText(imageType + "-upload");
        CheckBox upload = dialog.findViewById(R.id.edit_upload_image);
        // The upload option must be offered on this tab before it can be ticked.
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.setChecked(true);
        ok(dialog);
        toast("Successfully Uploaded");
        // The app writes the PNG under external storage, named after the text typed above, and the
        // server must hold exactly the same bytes.
        File png = new File(Environment.getExternalStorageDirectory(), "RxBox Images/" + imageType + "-upload.png");
        assertArrayEquals(Files.readAllBytes(png.toPath()), emr.images(patientId, imageType).get(0));
    }

    private static AlertDialog latestDialog() {
        // Idling first lets the dialog a click opens be created and shown before the latest dialog
        // is fetched.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posts, such as the dismissal and any tasks it starts.
        shadowOf(getMainLooper()).idle();
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so a later toast would hide the one being waited for.
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The fields a monitoring record's page carries. */
    private static String describe(LaborMonitoringObservation o) {
        // HH:mm prints times on the 24-hour clock, so 05:10PM comes out as 17:10.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        return o.getDateTime() + " " + o.getHoursInActiveLabor() + " " + o.getHoursSinceRupturedMembranes() + " "
                + o.getRapidAssessments() + " " + o.getVaginalBleeding() + " " + o.getAmnioticFluid() + " "
                + o.getContractionsInTenMinutes() + " " + o.getFetalHeartRate() + " " + o.getCervicalDilation() + " "
                + o.getUrineVoided() + " " + o.getTemperature() + " " + o.getPulseRate() + " "
                + time.format(o.getOxytocinGiven()) + " " + time.format(o.getDeliveryOfPlacenta()) + " " + o.getProblemNote();
    }
}
