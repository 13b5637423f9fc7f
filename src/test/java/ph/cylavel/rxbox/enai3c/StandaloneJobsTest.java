/*
 * Drives MainActivity in standalone mode end to end. It fills forms and dialogs through the UI and
 * saves them against patients added or picked in the patient list dialog. It then reads back the
 * SQLite rows with rows(), the exported PNG files, the day's usage report CSV, and what
 * ViewLocalRecords shows through showRecord. Each test gets a fresh activity from setUp. Most
 * helpers idle the main looper after acting, so posted dialog and fragment work has run before the
 * next step. dialog() always returns the last dialog shown, so the order of clicks decides which
 * dialog a helper acts on. The package-visible helpers are shared with LocalRecordsTest.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ph.cylavel.rxbox.Wait;
import ph.cylavel.rxbox.logging.UsageReportWriter;
import ph.cylavel.rxbox.model.RecordType;
import rxbox.cylavel.ph.enai3c.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Standalone mode (no EMR): the jobs of issue 5 through MainActivity, the dialogs it shows and
 * ViewLocalRecords, reading back what the screens and the local database hold.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneJobsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // As LoginActivity's standalone menu item starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(KeysIntentExtras.USE_EXTERNAL_EMR, false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    @Test
    public void newPatientNeedsANameAndIsPickedAgainForVitalSignsShownOnRecordsScreen() {
        // form and values are parallel arrays: the six vital signs fields and the text typed into
        // each.
        int[] form = {R.id.form_systolic_blood_pressure, R.id.form_diastolic_blood_pressure, R.id.form_pulse_rate,
                R.id.form_respiration_rate, R.id.form_oxygen_saturation, R.id.form_temperature};
        String[] values = {"120", "80", "72", "16", "98", "36.8"};
        for (int i = 0; i < form.length; i++) {
            ((TextView) main.findViewById(form[i])).setText(values[i]);
        }

        // With no patient chosen, saving opens the patient list, and its add button opens the new
        // patient dialog.
        click(R.id.control_save_vital_signs);
        AlertDialog add = openNewPatient();
        // OK with an empty name sets the required-field error and leaves the dialog open.
        ok(add);
        assertEquals(main.getString(R.string.error_required_field),
                ((EditText) add.findViewById(R.id.record_patient_name)).getError());
        assertTrue(add.isShowing());
        // Saving the patient also completes the pending vital signs save, which the Saved toast
        // confirms.
        savePatient(add, "Ana");
        Wait.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

        // The second save opens the list again, which now holds Ana.
        click(R.id.control_save_vital_signs);
        ListView listed = dialog().findViewById(R.id.list_patients);
        Wait.until(() -> listed.getAdapter().getCount() == 1);
        // A refresh empties the list at once, so no row of the last load is left to tap meanwhile.
        dialog().findViewById(R.id.button_refresh_patient_queue).performClick();
        assertEquals(0, listed.getAdapter().getCount());
        pickOnlyPatient("Ana");
        // rows returns one line per row, so "1\n2\n" has length 4, meaning two rows.
        Wait.until(() -> rows("SELECT _id FROM vital_signs").length() == 4);
        assertEquals("1|120|80|72|16|98|36.8\n1|120|80|72|16|98|36.8\n", rows("SELECT patient_id, systolic_bp,"
                + " diastolic_bp, pulse_rate, respiration_rate, oxygen_saturation, temperature FROM vital_signs"));

        // Both rows belong to patient 0, and record 0 is shown.
        String shown = showRecord(records(), 0, RecordType.VITAL_SIGNS, "2 records found", 0);
        assertTrue(shown, shown.endsWith("\n\nBlood Pressure: 120/80\nPulse Rate: 72\nRespiration Rate: 16"
                + "\nO2 Saturation: 98\nTemperature: 36.8"));
    }

    @Test
    public void prenatalCheckupSavedWithSupplementsShownOnRecordsScreenThenDiscarded() {
        fillPrenatal();
        // The date dialog writes the form date in long form.
        assertEquals("January 15, 2024", text(R.id.form_date));
        assertEquals("Fundic height: 28 cm\nFetal Heart Rate: 140 bpm\nFHR Location: Unknown\nFHR Presentation: Cephalic",
                text(R.id.prenatal_summary_obstetric));
        assertEquals("Fundal Grip: soft\nUmbilical Grip: back left\nPawlick's Grip: head\nPelvic Grip: engaged",
                text(R.id.prenatal_summary_leopolds));
        assertEquals("Fever, Edema", text(R.id.prenatal_summary_danger_signs));
        assertEquals("None", text(R.id.prenatal_summary_new_medical_conditions));
        assertEquals("Service Source: Private Donor\nDrug Formulary: Ferrous Sulfate 60mg\nQuantity: 30\nRemarks: daily",
                text(R.id.prenatal_summary_iron_supplement));
        assertEquals("Service Source: Special Activity\nRemarks: one dose", text(R.id.prenatal_summary_vitamin_a_supplement));

        click(R.id.control_save_prenatal);
        addPatient("Cara");
        Wait.until(() -> "Successfully saved".equals(ShadowToast.getTextOfLatestToast()));
        // Here fhr_presentation holds the full spinner text while the summary above shows
        // "Cephalic". new_medical_conditions is stored as "none" while the summary reads "None".
        // The unset physician flag comes back as "null".
        assertEquals("1|2024-01-15|Home|1|null|28|140|Unknown|Cephalic presentation|Fever, Edema|none|eats well\n",
                rows("SELECT patient_id, date, visit_type, nutritionally_at_risk, patient_needs_to_see_physician,"
                        + " fundic_height, fetal_heart_rate, fhr_location, fhr_presentation, danger_signs,"
                        + " new_medical_conditions, other_findings_and_remarks FROM prenatal"));
        // prenatal_id 1 ties each supplement row to the one prenatal row.
        assertEquals("1|1|Private Donor|Ferrous Sulfate 60mg|30|daily\n",
                rows("SELECT patient_id, prenatal_id, service_source, formulary, quantity, remarks FROM prenatal_iron"));
        assertEquals("1|1|Special Activity|one dose\n",
                rows("SELECT patient_id, prenatal_id, service_source, remarks FROM prenatal_vitamin_a"));

        assertEquals("Visit Date: January 15, 2024\nVisit Type: Home\nPatient is nutritionally at risk"
                        + "\n\nOBSTETRIC EXAMINATION\nFundic Height: 28\nFetal Heart Rate: 140\nFHR Location: Unknown"
                        + "\nFHR Presentation: Cephalic presentation"
                        + "\n\nLEOPOLD'S MANEUVER FINDINGS\nFundal Grip: soft\nUmbilical Grip: back left"
                        + "\nPawlick's Grip: head\nPelvic Grip: engaged"
                        + "\n\nDANGER SIGNS\nFever, Edema\n\nNEW MEDICAL CONDITIONS\nnone"
                        + "\n\nIRON SUPPLEMENTATION\nService Source: Private Donor\nDrug Formulary: Ferrous Sulfate 60mg"
                        + "\nQuantity: 30\nRemarks: daily"
                        + "\n\nVITAMIN A SUPPLEMENTATION\nService Source: Special Activity\nRemarks: one dose",
                showRecord(records(), 0, RecordType.PRENATAL, "One record found", 0));

        // The discard asks for confirmation, and OK resets every field and summary.
        click(R.id.control_discard_prenatal);
        ok(dialog());
        assertEquals(0, ((Spinner) main.findViewById(R.id.form_visit_type)).getSelectedItemPosition());
        assertEquals(false, ((CheckBox) main.findViewById(R.id.form_nutritionally_at_risk)).isChecked());
        assertEquals("", text(R.id.form_prenatal_other_findings_and_remarks));
        // After the reset, the obstetric and Leopold's summaries read "Not done" and the other
        // four read "None".
        assertEquals("Not done|Not done|None|None|None|None", text(R.id.prenatal_summary_obstetric) + "|"
                + text(R.id.prenatal_summary_leopolds) + "|" + text(R.id.prenatal_summary_danger_signs) + "|"
                + text(R.id.prenatal_summary_new_medical_conditions) + "|"
                + text(R.id.prenatal_summary_iron_supplement) + "|"
                + text(R.id.prenatal_summary_vitamin_a_supplement));
    }

    @Test
    public void prenatalDialogsReopenWithWhatTheFormHolds() {
        fillPrenatal();

        click(R.id.form_date);
        DatePicker date = ((DatePickerDialog) dialog()).getDatePicker();
        // DatePicker months count from 0, so January shows as 0.
        assertEquals("2024-0-15", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());
        cancel();

        AlertDialog obstetric = edit(R.id.prenatal_summary_obstetric);
        // Spinner positions are 0 for the location left unset and 1 for the presentation that
        // fillPrenatal picked.
        assertEquals("28|140|0|1", field(obstetric, R.id.form_fundic_height) + "|" + field(obstetric, R.id.form_fhr)
                + "|" + spinner(obstetric, R.id.form_fhr_location) + "|" + spinner(obstetric, R.id.form_fhr_presentation));
        cancel();

        AlertDialog leopolds = edit(R.id.prenatal_summary_leopolds);
        assertEquals("soft|back left|head|engaged", field(leopolds, R.id.form_fundal_grip) + "|"
                + field(leopolds, R.id.form_umbilical_grip) + "|" + field(leopolds, R.id.form_pawlicks_grip) + "|"
                + field(leopolds, R.id.form_pelvic_grip));
        cancel();

        AlertDialog danger = edit(R.id.prenatal_summary_danger_signs);
        String checked = "";
        for (int id : new int[]{R.id.form_severe_headache, R.id.form_dizziness, R.id.form_blurring_of_vision,
                R.id.form_vaginal_bleeding, R.id.form_fever, R.id.form_edema}) {
            checked += ((CheckBox) danger.findViewById(id)).isChecked() ? "x" : "-";
        }
        // The boxes are read in the order listed, so only the last two, fever and edema, are
        // ticked.
        assertEquals("----xx", checked);
        cancel();

        AlertDialog conditions = edit(R.id.prenatal_summary_new_medical_conditions);
        conditions.findViewById(R.id.form_diabetes).performClick();
        type(conditions, R.id.form_other_new_medical_condition, "Anemia");
        ok(conditions);
        assertEquals("Diabetes, Other: Anemia", text(R.id.prenatal_summary_new_medical_conditions));
        // Reopening after OK has to show the diabetes box ticked, hypertension still clear and the
        // other condition text kept.
        conditions = edit(R.id.prenatal_summary_new_medical_conditions);
        assertTrue(((CheckBox) conditions.findViewById(R.id.form_diabetes)).isChecked());
        assertEquals(false, ((CheckBox) conditions.findViewById(R.id.form_hypertension)).isChecked());
        assertEquals("Anemia", field(conditions, R.id.form_other_new_medical_condition));
        cancel();

        AlertDialog iron = edit(R.id.prenatal_summary_iron_supplement);
        // These are the positions and text fillPrenatal set: service source 2, formulary 1.
        assertEquals("2|1|30|daily", spinner(iron, R.id.form_service_source) + "|"
                + spinner(iron, R.id.form_iron_drug_formulary) + "|" + field(iron, R.id.form_quantity) + "|"
                + field(iron, R.id.form_remarks));
        cancel();

        AlertDialog vitaminA = edit(R.id.prenatal_summary_vitamin_a_supplement);
        assertEquals("4|one dose", spinner(vitaminA, R.id.form_service_source) + "|" + field(vitaminA, R.id.form_remarks));
    }

    @Test
    public void partographHoursFromEverySubFormAreSavedAndShownOnRecordsScreen() {
        tab(4);
        click(R.id.control_patient_identity_partograph);
        addPatient("Dana");
        // The patient button's label starts with the chosen patient's name.
        assertTrue(text(R.id.control_patient_identity_partograph).startsWith("Dana"));

        AlertDialog hour = newHour();
        // Every sub-form below is opened through panel and then filled in the same dialog.
        time(hour, R.id.time_picker_record_time, 9, 30);
        pick(panel(hour, R.id.button_record_hours_active), R.id.number_hours_active, 3);
        type(panel(hour, R.id.button_record_hours_since_ruptured), R.id.edit_hours_since_ruptured, "5");
        panel(hour, R.id.buton_rapid_assessment).findViewById(R.id.check_b3).performClick();
        // check_b5 is found on the same dialog, because panel returns the hour dialog and the
        // rapid assessment panel is still open.
        hour.findViewById(R.id.check_b5).performClick();
        ((ViewGroup) panel(hour, R.id.button_vaginal_bleeding).findViewById(R.id.radio_group_vaginal_bleeding))
                .getChildAt(1).performClick();
        ((ViewGroup) panel(hour, R.id.button_amniotic_fluid).findViewById(R.id.radio_group_amniotic_fluid))
                .getChildAt(3).performClick();
        type(panel(hour, R.id.button_contractions_in_ten_min), R.id.edit_contractions_in_ten, "3");
        type(panel(hour, R.id.button_fetal_heart_rate), R.id.edit_fetal_heart_rate, "140");
        type(panel(hour, R.id.button_urine_voided), R.id.edit_urine_voided, "200");
        type(panel(hour, R.id.button_temperature), R.id.edit_temperature, "37.2");
        type(panel(hour, R.id.button_pulse_rate), R.id.edit_pulse_rate, "88");
        type(panel(hour, R.id.button_blood_pressure), R.id.edit_systolic_bp, "120");
        // Diastolic sits in the blood pressure panel already opened for systolic, so no second
        // panel click is needed.
        type(hour, R.id.edit_diastolic_bp, "80");
        pick(panel(hour, R.id.button_cervical_dilation), R.id.number_cervical_dilation, 6);
        time(panel(hour, R.id.button_delivery_of_placenta), R.id.time_picker_delivery_of_placenta, 10, 5);
        time(panel(hour, R.id.button_oxytocin), R.id.time_picker_oxytocin_time, 9, 45);
        type(panel(hour, R.id.button_problem), R.id.edit_problem_note, "none");
        ok(hour);
        // The first hour has to be written before the second dialog opens.
        Wait.until(() -> rows("SELECT _id FROM labor_monitoring_records").equals("1\n"));

        // A second hour whose rapid assessment box was ticked and unticked.
        hour = newHour();
        time(hour, R.id.time_picker_record_time, 10, 30);
        pick(panel(hour, R.id.button_record_hours_active), R.id.number_hours_active, 4);
        panel(hour, R.id.buton_rapid_assessment).findViewById(R.id.check_b4).performClick();
        // Ticking B4 twice leaves rapid assessment as an empty string, while the sub-forms never
        // touched save null.
        hour.findViewById(R.id.check_b4).performClick();
        pick(panel(hour, R.id.button_cervical_dilation), R.id.number_cervical_dilation, 7);
        ok(hour);
        // Two rows produce "1\n2\n", which has length 4.
        Wait.until(() -> rows("SELECT _id FROM labor_monitoring_records").length() == 4);
        // substr(x, 12, 5) takes the five characters starting at the twelfth, which is the HH:mm
        // part of a "yyyy-MM-dd HH:mm:ss" value; for example "... 09:30:00" gives "09:30".
        assertEquals("1|09:30|3|5|B3, B5|+|M|3|140|200|37.2|88|120|80|6|10:05|09:45|none\n"
                        + "1|10:30|4|null||null|null|null|null|null|null|null|null|null|7|null|null|null\n",
                rows("SELECT patient_id, substr(save_datetime, 12, 5), hours_in_active_labor,"
                        + " hours_since_ruptured_membranes, rapid_assessment, vaginal_bleeding, amniotic_fluid,"
                        + " contractions_in_ten_min, fetal_heart_rate, urine_voided, temperature, pulse_rate,"
                        + " systolic_bp, diastolic_bp, cervical_dilation, substr(delivery_of_placenta, 12, 5),"
                        + " substr(oxytocin, 12, 5), problem_note FROM labor_monitoring_records"));

        ViewLocalRecords screen = records();
        // Record 1 is the first hour, because the list is newest first.
        String first = showRecord(screen, 0, RecordType.PARTOGRAPH, "2 records found", 1);
        // The screen shows times with no leading zero on the hour, so 09:30 appears as " 9:30:".
        assertTrue(first, first.contains(" 9:30:") && first.contains("\n\nHours in active labor: 3"
                + "\nRapid Assessment: B3, B5\nVaginal Bleeding: +\nAmniotic Fluid: M\nContractions in 10 minutes: 3"
                + "\nFetal Heart Rate: 140\nUrine Voided: 200\nT (axillary): 37.2\nPulse Rate: 88"
                + "\nBlood Pressure: 120/80\nCervical Dilation: 6\nDelivery of placenta: ")
                && first.contains(" 10:05:") && first.contains(" 9:45:") && first.endsWith("\nProblem note: none"));
        TextView shown = screen.findViewById(R.id.view_record);
        ((ListView) screen.findViewById(R.id.list_local_records)).performItemClick(null, 0, 0);
        Wait.until(() -> shown.getText().toString().contains("Hours in active labor: 4\nRapid Assessment: \n"));
        assertTrue(shown.getText().toString().contains("\nCervical Dilation: 7\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void partographChartShowsHourAndNoteThenExportsPngAndDiscards() {
        tab(4);
        click(R.id.control_patient_identity_partograph);
        addPatient("Dana");
        AlertDialog hour = newHour();
        pick(panel(hour, R.id.button_cervical_dilation), R.id.number_cervical_dilation, 6);
        ok(hour);
        Wait.until(() -> rows("SELECT cervical_dilation FROM labor_monitoring_records").equals("6\n"));

        click(R.id.control_add_note);
        AlertDialog note = dialog();
        // The note dialog opens with the admission stamp already filled in, starting with today's
        // date.
        String stamped = field(note, R.id.edit_chart_note);
        assertTrue(stamped, stamped.startsWith("Date/Time Admitted: "
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        ok(note);
        click(R.id.control_add_note);
        // After OK, reopening shows the kept note, equal to the stamp with surrounding whitespace
        // trimmed.
        assertEquals(stamped.trim(), field(dialog(), R.id.edit_chart_note));
        cancel();

        // The default export name ends with the patient's name after a space.
        Bitmap chart = png(export(R.id.control_export_partograph, " Dana", "partograph"));
        assertEquals("1802x2152", chart.getWidth() + "x" + chart.getHeight());
        // At the export's scale of 2 the hour's dilation cross (hour 1, 6 cm) has an arm through
        // (610, 460), and the note's lines stand left of the grid below the patient's name and age.
        assertTrue(dark(chart.getPixel(610, 460)));
        // This counts dark pixels in a box left of the grid. More than 100 shows that the note's
        // text was drawn there.
        int noteInk = 0;
        for (int x = 17; x < 480; x++) {
            for (int y = 125; y < 300; y++) {
                noteInk += dark(chart.getPixel(x, y)) ? 1 : 0;
            }
        }
        assertTrue(noteInk > 100);

        click(R.id.control_discard_partograph);
        ok(dialog());
        // The discard clears the patient and disables new hours until a patient is chosen again.
        assertEquals(main.getString(R.string.unidentified_patient), text(R.id.control_patient_identity_partograph));
        assertFalse(main.findViewById(R.id.control_new_monitoring_hour).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ecgAndCtgExportsWritePngsAndRowsListedOnRecordsScreen() {
        tab(1);
        click(R.id.control_patient_identity_ecg);
        addPatient("Eve");
        File ecg = export(R.id.control_save_ecg, " Eve", "ecg");
        tab(3);
        click(R.id.control_patient_identity_labor_monitoring);
        // On the CTG tab the patient added on the ECG tab is picked rather than added again, so
        // both files belong to patient 1.
        pickOnlyPatient("Eve");
        File ctg = export(R.id.control_save_ctg, " Eve", "ctg");
        Bitmap ecgImage = png(ecg);
        Bitmap ctgImage = png(ctg);
        // The two files are decoded to check their pixel sizes.
        assertEquals("3528x1766 2520x1574", ecgImage.getWidth() + "x" + ecgImage.getHeight() + " "
                + ctgImage.getWidth() + "x" + ctgImage.getHeight());
        // file_path holds the same path the export wrote.
        assertEquals("1|" + ecg.getPath() + "\n", rows("SELECT patient_id, file_path FROM ecg_images"));
        assertEquals("1|" + ctg.getPath() + "\n", rows("SELECT patient_id, file_path FROM ctg_images"));

        // The export dialog refuses a name already taken.
        click(R.id.control_save_ctg);
        AlertDialog again = dialog();
        type(again, R.id.edit_export_image_filename, "ctg");
        ok(again);
        assertTrue(again.isShowing());
        // The error is set on the filename field, and the dialog stays open.
        assertEquals("File already exists", ((EditText) again.findViewById(R.id.edit_export_image_filename)).getError());
        cancel();

        ViewLocalRecords screen = records();
        // The EFM record type lists the CTG export and shows its path.
        assertEquals(ctg.getPath(), showRecord(screen, 0, RecordType.EFM, "One record found", 0));
        assertEquals(ecg.getPath(), showRecord(screen, 0, RecordType.ECG, "One record found", 0));
    }

    @Test
    public void savesAndExportsUpdateTheDaysUsageReport() throws Exception {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File report = new File(Environment.getExternalStorageDirectory(), "UsageReport/" + day + ".csv");
        report.getParentFile().mkdirs();
        // This seeds today's report with zeros, so the counts checked below start from known
        // values.
        Files.write(report.toPath(), (day + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,\n").getBytes());

        click(R.id.control_save_vital_signs);
        addPatient("Fay");
        Wait.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Columns: date, male, female, six age brackets, prenatal, general, labor, ECG cases, devices.
        assertEquals(day + ",0,1,0,0,0,1,0,0,0,1,0,0,0,0,0,0,0,0,\n", new String(Files.readAllBytes(report.toPath())));

        tab(1);
        click(R.id.control_patient_identity_ecg);
        pickOnlyPatient("Fay");
        export(R.id.control_save_ecg, " Fay", "ecg");
        // The ECG export for the same patient counts her again as female and in her bracket, and
        // adds one ECG case, while general stays at 1.
        String totals = day + ",0,2,0,0,0,2,0,0,0,1,0,1,0,0,0,0,0,0,\n";
        assertEquals(totals, new String(Files.readAllBytes(report.toPath())));

        // The next day's report starts from zero; going back to this day reads its totals again.
        Date next = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        String nextDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(next);
        UsageReportWriter usage = new UsageReportWriter();
        usage.setDate(next);
        // Reading a day that has no file writes a zero row for it.
        usage.readCsvFile();
        assertEquals(nextDay + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,\n", new String(Files.readAllBytes(
                new File(report.getParentFile(), nextDay + ".csv").toPath())));
        // Reading today's file back and writing again must reproduce the totals, which shows the
        // writer reloads its counts from the file.
        usage.setDate(new Date());
        usage.readCsvFile();
        UsageReportWriter.writeCsvFile();
        assertEquals(totals, new String(Files.readAllBytes(report.toPath())));
    }

    @Test
    public void dialogsKeepTheUsersEditsWhenTheAppStopsAndStartsAgain() {
        tab(2);
        AlertDialog conditions = edit(R.id.prenatal_summary_new_medical_conditions);
        conditions.findViewById(R.id.form_diabetes).performClick();
        ok(conditions);
        conditions = edit(R.id.prenatal_summary_new_medical_conditions);
        conditions.findViewById(R.id.form_diabetes).performClick();
        type(conditions, R.id.form_other_new_medical_condition, "Anemia");
        // The restart happens with the dialog open and unsaved. The dialog must keep the edits,
        // with diabetes unticked again, rather than the last saved state.
        restart();
        assertFalse(((CheckBox) conditions.findViewById(R.id.form_diabetes)).isChecked());
        assertEquals("Anemia", field(conditions, R.id.form_other_new_medical_condition));
        cancel();

        AlertDialog obstetric = edit(R.id.prenatal_summary_obstetric);
        type(obstetric, R.id.form_fundic_height, "28");
        restart();
        assertEquals("28", field(obstetric, R.id.form_fundic_height));
        cancel();

        tab(4);
        click(R.id.control_patient_identity_partograph);
        addPatient("Dana");
        click(R.id.control_add_note);
        AlertDialog note = dialog();
        // The typed note ends at a colon, which matters for the stamp check at the end.
        type(note, R.id.edit_chart_note, "Date:");
        restart();
        assertEquals("Date:", field(note, R.id.edit_chart_note));
        ok(note);
        // A kept note whose first line ends at its colon gets the time stamped after it.
        click(R.id.control_add_note);
        // The date stamp is written straight after the colon, with no space.
        assertTrue(field(dialog(), R.id.edit_chart_note).startsWith("Date:"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
    }

    private AlertDialog newHour() {
        click(R.id.control_new_monitoring_hour);
        return dialog();
    }

    /** Opens one sub-form of the new hour dialog. */
    private static AlertDialog panel(AlertDialog hour, int button) {
        // Returns the same dialog, so each call can open a panel and then act on a field inside
        // it.
        hour.findViewById(button).performClick();
        return hour;
    }

    private static void time(Dialog dialog, int id, int hour, int minute) {
        TimePicker picker = dialog.findViewById(id);
        // A different minute first, so the picker reports a change even when it shows the time already.
        picker.setMinute(minute == 0 ? 1 : 0);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Sets a number picker as a scroll that ends on the value does, telling its listener. */
    private static void pick(Dialog dialog, int id, int value) {
        // NumberPicker's setValueInternal is not public API, so it is called by reflection; the
        // true argument asks it to notify the value change listener.
        ReflectionHelpers.callInstanceMethod(dialog.findViewById(id), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** Exports through the dialog a save or export button opens; returns the file written. */
    private File export(int button, String nameEnd, String name) {
        click(button);
        AlertDialog export = dialog();
        // The dialog's suggested name ends with nameEnd, a space and the patient's name.
        assertTrue(field(export, R.id.edit_export_image_filename).endsWith(nameEnd));
        type(export, R.id.edit_export_image_filename, name);
        ok(export);
        // The button is disabled while the export runs, so waiting for it to be enabled again
        // means the file is written.
        Wait.until(() -> main.findViewById(button).isEnabled());
        // Exports land in "RxBox Images" under external storage, named after what was typed plus
        // .png.
        File png = new File(Environment.getExternalStorageDirectory(), "RxBox Images/" + name + ".png");
        assertTrue(png.length() > 0);
        return png;
    }

    /**
     * A read failure becomes an AssertionError, so callers need no throws clause.
     */
    private static Bitmap png(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean dark(int pixel) {
        // A pixel counts as dark only if all three channels are below 128.
        return Color.red(pixel) < 128 && Color.green(pixel) < 128 && Color.blue(pixel) < 128;
    }

    /** Fills every part of the prenatal form, each sub-dialog through the button beside its summary. */
    private void fillPrenatal() {
        tab(2);
        click(R.id.form_date);
        AlertDialog date = dialog();
        ((DatePickerDialog) date).updateDate(2024, 0, 15);
        ok(date);
        ((Spinner) main.findViewById(R.id.form_visit_type)).setSelection(2);
        click(R.id.form_nutritionally_at_risk);
        ((TextView) main.findViewById(R.id.form_prenatal_other_findings_and_remarks)).setText("eats well");
        // Idling lets the remarks text reach the form before the sub-dialogs open.
        idle();

        AlertDialog obstetric = edit(R.id.prenatal_summary_obstetric);
        type(obstetric, R.id.form_fundic_height, "28");
        type(obstetric, R.id.form_fhr, "140");
        ((Spinner) obstetric.findViewById(R.id.form_fhr_presentation)).setSelection(1);
        ok(obstetric);

        AlertDialog leopolds = edit(R.id.prenatal_summary_leopolds);
        type(leopolds, R.id.form_fundal_grip, "soft");
        type(leopolds, R.id.form_umbilical_grip, "back left");
        type(leopolds, R.id.form_pawlicks_grip, "head");
        type(leopolds, R.id.form_pelvic_grip, "engaged");
        ok(leopolds);

        AlertDialog danger = edit(R.id.prenatal_summary_danger_signs);
        danger.findViewById(R.id.form_fever).performClick();
        danger.findViewById(R.id.form_edema).performClick();
        ok(danger);

        // OK with nothing ticked leaves the new medical conditions summary at "None".
        ok(edit(R.id.prenatal_summary_new_medical_conditions));

        AlertDialog iron = edit(R.id.prenatal_summary_iron_supplement);
        ((Spinner) iron.findViewById(R.id.form_service_source)).setSelection(2);
        ((Spinner) iron.findViewById(R.id.form_iron_drug_formulary)).setSelection(1);
        type(iron, R.id.form_quantity, "30");
        type(iron, R.id.form_remarks, "daily");
        ok(iron);

        AlertDialog vitaminA = edit(R.id.prenatal_summary_vitamin_a_supplement);
        ((Spinner) vitaminA.findViewById(R.id.form_service_source)).setSelection(4);
        type(vitaminA, R.id.form_remarks, "one dose");
        ok(vitaminA);
    }

    /** Clicks the edit button beside a prenatal summary and returns the dialog it opens. */
    private AlertDialog edit(int summary) {
        ((ViewGroup) main.findViewById(summary).getParent()).getChildAt(1).performClick();
        return dialog();
    }

    private static void cancel() {
        // Cancels the dialog shown last, so it must be called while the intended dialog is on top.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int spinner(Dialog dialog, int id) {
        return ((Spinner) dialog.findViewById(id)).getSelectedItemPosition();
    }

    // ---- helpers ----

    static void idle() {
        // Advancing the looper by 100 ms also runs work posted with a delay within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The dialog shown last, once its fragment transaction has run. */
    static AlertDialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Failing here stops a dismissed dialog from being returned and acted on.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private View click(int id) {
        View view = main.findViewById(id);
        // A disabled control fails the test right at the click instead of doing nothing.
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
        return view;
    }

    /** The app goes to the background and comes back, so the activity stops and starts again. */
    private void restart() {
        // This is the full background-and-back lifecycle, ending in resume, with open dialogs left
        // in place.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    private void tab(int position) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(position);
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses "add" in the patient list that MainActivity shows. */
    private AlertDialog openNewPatient() {
        dialog().findViewById(R.id.button_add_patient).performClick();
        return dialog();
    }

    /** Saves a female patient, thirty years old, from the new patient dialog. */
    private void savePatient(AlertDialog add, String name) {
        type(add, R.id.record_patient_name, name);
        ((DatePicker) add.findViewById(R.id.record_patient_birthdate))
                .updateDate(Calendar.getInstance().get(Calendar.YEAR) - 30, 0, 1);
        ok(add);
        // Waiting for the dialog to close shows the patient was saved, along with any save that
        // was waiting for a patient.
        Wait.until(() -> !add.isShowing());
    }

    private void addPatient(String name) {
        savePatient(openNewPatient(), name);
    }

    /** Picks the one patient in the patient list that MainActivity shows. */
    private void pickOnlyPatient(String name) {
        AlertDialog list = dialog();
        ListView patients = list.findViewById(R.id.list_patients);
        // The list loads after the dialog opens, so this waits for exactly one row.
        Wait.until(() -> patients.getAdapter().getCount() == 1);
        assertEquals(name, patients.getAdapter().getItem(0));
        patients.performItemClick(null, 0, 0);
        idle();
    }

    /** The local records screen, opened from MainActivity's menu. */
    private ViewLocalRecords records() {
        shadowOf(main).clickMenuItem(R.id.action_view_local);
        // The menu item only records the intent, so the test builds the records screen itself from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ViewLocalRecords.class, intent).setup().get();
    }

    /** On the records screen: picks a record type and a patient, checks the count, shows a record. */
    static String showRecord(ViewLocalRecords screen, int patient, RecordType type, String count, int record) {
        ListView patients = screen.findViewById(R.id.list_local_patients);
        TextView counted = screen.findViewById(R.id.view_record_count_message);
        TextView shown = screen.findViewById(R.id.view_record);
        // The patient list loads in the background, so the index can only be tapped once it
        // exists.
        Wait.until(() -> patients.getAdapter().getCount() > patient);
        ((Spinner) screen.findViewById(R.id.spin_search_record_type))
                .setSelection(LookupSpinnerRecordType.getPosition(type));
        idle();
        // A reload the type change started for a patient already picked ends first.
        Wait.until(() -> screen.findViewById(R.id.progressbar_load_records).getVisibility() == View.GONE);
        patients.performItemClick(null, patient, 0);
        Wait.until(() -> counted.getText().toString().equals(count));
        ((ListView) screen.findViewById(R.id.list_local_records)).performItemClick(null, record, 0);
        Wait.until(() -> shown.getText().length() > 0);
        return shown.getText().toString();
    }

    /** What a query gives: a line per row, its columns joined by "|". */
    static String rows(String sql) {
        // Each call opens a new helper on the application's database, so it sees what the app has
        // committed. A SQL NULL reaches StringBuilder.append as a null String and is written as
        // "null".
        Cursor cursor = new StandaloneRecordsContract.DbHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.append('\n');
        }
        cursor.close();
        return rows.toString();
    }
}
