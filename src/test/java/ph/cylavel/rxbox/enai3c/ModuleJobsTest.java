/*
 * Runs MainActivity against a module that AppStart.attachRxbox builds from a Properties set of
 * readings. It checks what the screens show and which commands the module receives. Each test
 * picks its readings with attach and starts the activity with launch; the order of the two decides
 * whether a module is present when the activity starts. Tests then drive views and poll with
 * Wait.until, since the readings arrive asynchronously. The readings object stays shared with the
 * running module, so a test can change a value mid-run with setProperty or remove.
 * module.commands() accumulates what was sent, and tests compare its whole text or its end.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.SerialEndpoint;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import ph.cylavel.rxbox.Wait;
import ph.cylavel.rxbox.start.AppStart;
import rxbox.cylavel.ph.enai3c.R;
import stub.rxbox.RxboxModule;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that read the RxBox module, from MainActivity, with the stand-in module streaming the
 * readings each test chose. Closing the activity after each test runs cleanupModule, which must
 * not hang.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {

    /**
     * This is a single Properties instance for the whole test, so later setProperty and remove
     * calls reach the module that attach built from it.
     */
    private final Properties readings = new Properties();
    private RxboxModule module;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * The lines are joined into properties text, one key=value per line. With no lines, the module
     * is attached with no readings set at all.
     */
    private void attach(String... lines) throws Exception {
        readings.load(new StringReader(String.join("\n", lines)));
        module = AppStart.attachRxbox(readings);
    }

    private void launch() {
        // Starts MainActivity without an external EMR, the same extra StandaloneJobsTest passes.
        Intent intent = new Intent().putExtra(KeysIntentExtras.USE_EXTERNAL_EMR, false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    private void tab(int position) {
        // not smooth: the pages beyond the offscreen limit go at once, as after a finished swipe
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(position, false);
        // Idling the main looper runs the page's creation, so its views can be found right after
        // the call.
        shadowOf(getMainLooper()).idle();
    }

    private Dialog latestDialog() {
        // The dialog appears only after posted work has run, so this waits first. It returns
        // whichever dialog was shown last, so callers must open the one they want immediately
        // before calling it.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * The progress bar is looked up under the given root. The vital signs page, the blood pressure
     * pop-up and the new hour dialog each hold their own bar with this id.
     */
    private static int progress(View root) {
        return ((ProgressBar) root.findViewById(R.id.display_progress_blood_pressure)).getProgress();
    }

    private AlertDialog discardDialog(int discard) {
        // Clicks the discard button and returns the dialog it opens, which is either the
        // save-first warning or the plain discard confirmation.
        main.findViewById(discard).performClick();
        return (AlertDialog) latestDialog();
    }

    private static boolean asksToSaveFirst(AlertDialog discard) {
        // The save-first warning is told apart from the plain confirmation only by this message
        // text.
        return text(discard.getWindow().getDecorView(), android.R.id.message).contains("Please save the current tracing first");
    }

    /** A stopped trace asks to be saved before a discard until its export, then is discarded. */
    private void exportThenDiscard(int save, int discard, String filename) {
        AlertDialog unsaved = discardDialog(discard);
        assertTrue(asksToSaveFirst(unsaved));
        // The negative button closes the warning without discarding, so the trace is still there
        // to export.
        unsaved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main.findViewById(save).performClick();
        AlertDialog export = (AlertDialog) latestDialog();
        ((TextView) export.findViewById(R.id.edit_export_image_filename)).setText(filename);
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the only sign the export has finished. The second discard check below
        // relies on the export being done.
        Wait.until(() -> "Image exported".equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog saved = discardDialog(discard);
        assertFalse(asksToSaveFirst(saved));
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the discard's posted work clear the trace before the caller checks that it
        // is empty.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void close() {
        // Afterwards the endpoint for this device path is set back to null. This undoes the
        // failing endpoint one test installs, so the next test reads normally.
        controller.pause().stop().destroy();
        UsbSerialPort.setEndpoint("/dev/bus/usb/001/002", null);
    }

    @Test
    public void notDetectedUntilAttachedThenConnectsWithEcgDefaultsAndDetachDisconnects() throws Exception {
        // Launching before attach makes the activity start with no module, so it shows its
        // not-detected snackbar until the attach broadcast arrives.
        launch();
        // The snackbar is read by reflection from the activity's private field.
        Snackbar notDetected = ReflectionHelpers.getField(main, "rxboxNotDetected");
        assertTrue(notDetected.isShownOrQueued());

        attach();
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Wait.until(() -> !notDetected.isShownOrQueued());
        assertEquals("RxBox module connected", ShadowToast.getTextOfLatestToast());
        // The whole command text is compared, so any extra or reordered command on connect fails
        // here. The same text is expected again later, after the settings dialog's neutral button.
        Wait.until(() -> module.commands().equals("KjnHafJ"));
        assertEquals("10 mm/mV", text(R.id.display_ecg_gain));

        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // This trivially true wait only gives the detach broadcast a chance to be handled before
        // settings are sent.
        Wait.until(() -> true);
        // With the module detached, new settings produce the not-detected toast instead of
        // commands.
        main.setEcgNewSettings(3, 0, 0);
        assertEquals("RxBox module was not detected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPermissionGrantWhilePausedConnectsAndTheResumeKeepsTheConnection() throws Exception {
        launch();
        attach();
        UsbManager manager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        controller.pause();
        // The extras use the keys of UsbManager.EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, aimed
        // at the app's own permission action, and the grant arrives while the activity is paused.
        main.sendBroadcast(new Intent("rxbox.cylavel.ph.enai3c.USB_PERMISSION")
                .putExtra("device", manager.getDeviceList().values().iterator().next()).putExtra("permission", true));
        Wait.until(() -> module.commands().equals("KjnHafJ"));
        controller.resume();
        // These settings differ from the defaults, so the command tail after resume can only come
        // from a connection that is still open.
        main.setEcgNewSettings(3, 1, 0);
        Wait.until(() -> module.commands().endsWith("koIbeJ"));
    }

    @Test
    public void anUnpluggedModuleIsNotReadAgainAfterItsReadFails() throws Exception {
        // Attaching before launch means the module is connected from the start.
        attach();
        launch();
        UsbManager manager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // Removing the device from UsbManager and installing an endpoint whose read always throws
        // makes the module look unplugged.
        shadowOf(manager).removeUsbDevice(manager.getDeviceList().values().iterator().next());
        AtomicInteger reads = new AtomicInteger();
        UsbSerialPort.setEndpoint("/dev/bus/usb/001/002", new SerialEndpoint() {
            @Override
            public int read(byte[] dest, int timeoutMillis) throws IOException {
                reads.incrementAndGet();
                throw new IOException("device gone");
            }

            @Override
            public void write(byte[] data) {
            }
        });
        Wait.until(() -> reads.get() > 0);
        // The sleep gives a second read time to happen. Exactly one read means the reader stopped
        // after the first IOException instead of retrying.
        Thread.sleep(200);
        assertEquals(1, reads.get());
    }

    @Test
    public void liveSpo2PulseAndTemperatureShowPasteIntoTheFormAndDiscardClearsIt() throws Exception {
        attach("spo2=97", "pulse=150", "temperature=37.2");
        launch();
        // Pulse, SpO2 and temperature have to appear on the vital signs page, paste into its form,
        // and show in the partograph hour dialog.
        Wait.until(() -> text(R.id.display_pulse_rate).equals("150"));
        assertEquals("97 %", text(R.id.display_oxygen_saturation));
        Wait.until(() -> text(R.id.vital_signs_display_temperature).equals("37.2 C"));
        assertEquals("37.2 C", text(R.id.display_temperature));

        main.onPasteVitalSigns(null);
        assertEquals("150", text(R.id.form_pulse_rate));
        assertEquals("97", text(R.id.form_oxygen_saturation));
        assertEquals("37.2", text(R.id.form_temperature));
        // No bp reading was given, so pasting leaves systolic empty.
        assertEquals("", text(R.id.form_systolic_blood_pressure));
        main.onDiscardVitalSigns(null);
        main.onDiscardVitalSigns(null);
        assertEquals("", text(R.id.form_pulse_rate) + text(R.id.form_oxygen_saturation) + text(R.id.form_temperature));

        main.onAddNewPartograph(null);
        Dialog hour = latestDialog();
        // Opening the pulse panel shows live values in the dialog's own views. Those are looked up
        // under the dialog's decor view because they share ids with the main page.
        hour.findViewById(R.id.button_pulse_rate).performClick();
        Wait.until(() -> text(hour.getWindow().getDecorView(), R.id.display_pulse_rate).equals("150"));
        assertEquals("97 %", text(hour.getWindow().getDecorView(), R.id.display_oxygen_saturation));
        hour.findViewById(R.id.button_temperature).performClick();
        Wait.until(() -> text(hour.getWindow().getDecorView(), R.id.display_temperature).equals("37.2 C"));
    }

    @Test
    public void bloodPressureOnVitalSignsPageShowsCuffProgressThenAFailedReading() throws Exception {
        attach();
        launch();
        View page = main.getWindow().getDecorView();
        // a cuff pressure before any type 52 fragment has brought its digits
        module.packet(50, 0);
        main.findViewById(R.id.control_start_blood_pressure).performClick();
        // No bp property is set, so the cuff keeps inflating. The wait only returns once the
        // progress shown reaches 80.
        Wait.until(() -> progress(page) == 80);
        // Start sends a command whose tail is checked here, and the stop control must become
        // visible.
        assertTrue(module.commands().endsWith("ruD"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_stop_blood_pressure).getVisibility());
        // the display shows "/" while the cuff inflates: nothing to paste
        main.onPasteVitalSigns(null);
        assertEquals("", text(R.id.form_systolic_blood_pressure));

        // Setting bp.error mid-run makes the module report a failure. The page must then show -/-,
        // show the error label with the code, bring back start and reset progress to 0.
        readings.setProperty("bp.error", "5");
        Wait.until(() -> text(R.id.display_blood_pressure).equals("-/-"));
        assertEquals("Error M5", text(R.id.display_error_blood_pressure));
        assertEquals(View.VISIBLE, main.findViewById(R.id.display_error_blood_pressure).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_start_blood_pressure).getVisibility());
        assertEquals(0, progress(page));
    }

    @Test
    public void bloodPressurePopUpShowsTheResultThenStopGivesNoReadingEverywhere() throws Exception {
        attach("bp=120/80");
        launch();
        // On the ECG tab the result has to reach the pop-up, the ECG page's display and the vital
        // signs display together.
        tab(1);
        main.onBPDialog(main.findViewById(R.id.display_ecg_gain));
        View popUp = latestDialog().getWindow().getDecorView();
        popUp.findViewById(R.id.control_start_blood_pressure).performClick();
        Wait.until(() -> text(popUp, R.id.display_blood_pressure).equals("120/80"));
        assertEquals("120/80", text(R.id.display_blood_pressure_in_ecg));
        assertEquals("120/80", text(R.id.display_blood_pressure));

        // With bp removed, the second run never completes, so only stop ends it. Unlike an error,
        // stop leaves the error label GONE.
        readings.remove("bp");
        popUp.findViewById(R.id.control_start_blood_pressure).performClick();
        Wait.until(() -> progress(popUp) == 80);
        popUp.findViewById(R.id.control_stop_blood_pressure).performClick();
        Wait.until(() -> text(popUp, R.id.display_blood_pressure).equals("-/-"));
        assertEquals("-/-", text(R.id.display_blood_pressure_in_ecg));
        assertEquals("-/-", text(R.id.display_blood_pressure));
        assertEquals(View.GONE, popUp.findViewById(R.id.display_error_blood_pressure).getVisibility());
    }

    @Test
    public void bloodPressureFromTheNewHourDialogOnThePartographTab() throws Exception {
        attach();
        launch();
        tab(4);
        // The partograph page has no blood pressure panel of its own, so the only one is inside
        // the new hour dialog.
        assertNull(main.findViewById(R.id.display_progress_blood_pressure));
        main.onAddNewPartograph(null);
        Dialog hour = latestDialog();
        hour.findViewById(R.id.button_blood_pressure).performClick();
        View panel = hour.getWindow().getDecorView();
        panel.findViewById(R.id.control_start_blood_pressure).performClick();
        Wait.until(() -> progress(panel) == 80);

        // Setting bp while the cuff is inflating completes the reading, and progress drops back to
        // 0.
        readings.setProperty("bp", "118/76");
        Wait.until(() -> text(panel, R.id.display_blood_pressure).equals("118/76"));
        assertEquals(0, progress(panel));
    }

    @Test
    public void ecgTraceTakesTheSamplesAndTheRatesShow() throws Exception {
        // The four ecg values form one beat that the module streams. Waiting for at least 8
        // samples on lead 1 means the beat has come at least twice before the stop.
        attach("ecg=0,10,60,-20", "heart_rate=72", "respiration_rate=16");
        launch();
        tab(1);
        ECGtwelveLeadTrace trace = (ECGtwelveLeadTrace) ((ViewGroup) main.findViewById(R.id.frame_ecg)).getChildAt(0);
        main.onStartECG(main.findViewById(R.id.control_start_ecg));
        Wait.until(() -> text(R.id.display_ecg_heart_rate).equals("72"));
        assertEquals("16", text(R.id.display_ecg_respiration_rate));
        Wait.until(() -> trace.getEcg().get(1).size() >= 8);
        main.onStopECG(main.findViewById(R.id.control_stop_ecg));

        List<Float> beat = Arrays.asList(0f, 10f, 60f, -20f);
        // Copies are checked, so containsAll runs on a fixed snapshot rather than on the lists the
        // trace holds. Index 5 of getEcgV shows that the same beat reaches a chest lead as well.
        assertTrue(new ArrayList<>(trace.getEcg().get(1)).containsAll(beat));
        assertTrue(new ArrayList<>(trace.getEcgV().get(5)).containsAll(beat));

        exportThenDiscard(R.id.control_save_ecg, R.id.control_discard_ecg, "ecg");
        // After the discard, lead 1 holds no samples.
        assertTrue(trace.getEcg().get(1).isEmpty());
    }

    @Test
    public void ecgSettingsAndDefaultsAreSentAndShownAndTheModulesPacketsAnswered() throws Exception {
        attach();
        launch();
        tab(1);
        main.onECGSettings(null);
        AlertDialog settings = (AlertDialog) latestDialog();
        ((Spinner) settings.findViewById(R.id.spinner_gain)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spinner_filter)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_notch)).setSelection(0);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> module.commands().endsWith("koIbeJ"));
        assertEquals("20 mm/mV", text(R.id.display_ecg_gain));

        // A type 14 packet and a type 51 packet carrying four data bytes each draw an answer from
        // the app, seen as the tails the waits check.
        module.packet(14);
        Wait.until(() -> module.commands().endsWith("pkoIbeJ"));
        module.packet(51, '9', '9', '9', '9');
        Wait.until(() -> module.commands().endsWith("q"));

        main.onECGSettings(null);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Wait.until(() -> module.commands().endsWith("KjnHafJ"));
        assertEquals("10 mm/mV", text(R.id.display_ecg_gain));
    }

    @Test
    public void ctgTraceTakesFhrAndTocoTheDisplaysShowThemAndVolumeAndTocoZeroAreSent() throws Exception {
        attach("fhr=142", "toco=30");
        launch();
        // Tab 3 is the CTG page; the trace is the first child of its frame.
        tab(3);
        CTGtrace trace = (CTGtrace) ((ViewGroup) main.findViewById(R.id.frame_ctg)).getChildAt(0);
        // A CTG starts for an identified patient: one is added from the patient list.
        main.findViewById(R.id.control_patient_identity_labor_monitoring).performClick();
        latestDialog().findViewById(R.id.button_add_patient).performClick();
        AlertDialog add = (AlertDialog) latestDialog();
        ((TextView) add.findViewById(R.id.record_patient_name)).setText("Ana");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !add.isShowing());
        main.onStartCTG(main.findViewById(R.id.control_start_ctg));
        Wait.until(() -> text(R.id.display_fetal_heart_rate).equals("142"));
        assertEquals("30", text(R.id.display_uterine_contraction_pressure));
        // Both displays and the trace's first samples must carry the module's fhr and toco values.
        Wait.until(() -> trace.getSensedFhr().size() > 0);
        main.onStopCTG(main.findViewById(R.id.control_stop_ctg));
        assertEquals(142, (int) trace.getSensedFhr().get(0));
        assertEquals(30, (int) trace.getSensedPressure().get(0));

        ((SeekBar) main.findViewById(R.id.control_fetal_module_volume)).setProgress(6);
        main.resetTocoToZero(null);
        Wait.until(() -> module.commands().endsWith("SL"));

        // As with the ECG, the CTG trace is empty once it is exported and discarded.
        exportThenDiscard(R.id.control_save_ctg, R.id.control_discard_ctg, "ctg");
        assertTrue(trace.getSensedFhr().isEmpty());
    }
}
