/*
 * Runs a five-page screen for a USB serial measurement module: vital signs, ECG, prenatal checkup,
 * fetal monitoring (EFM) and partograph. Received bytes go from mListener.onNewData through a
 * PipedWriter/PipedReader pair to ModuleReceiverInterface on its own thread. That thread frames
 * packets, decodes readings and posts view updates with runOnUiThread. Commands go back through
 * mSerialIoManager.writeAsync only while serial_port_set is true, so setupModule on resume and
 * cleanupModule on pause or detach must bracket the link. Dialog callbacks fill the shared models
 * and views, and AsyncTasks save them to local SQLite tables or, when useExternalEmr is set,
 * through cylavelHelper and fhirClient.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.uhn.fhir.model.dstu2.resource.EpisodeOfCare;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ph.cylavel.rxbox.fhir.CustomClient;
import ph.cylavel.rxbox.logging.UsageReportWriter;
import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.DrugServiceSource;
import ph.cylavel.rxbox.model.FhrLocation;
import ph.cylavel.rxbox.model.FhrPresentation;
import ph.cylavel.rxbox.model.IronDrugFormulary;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalDangerSign;
import ph.cylavel.rxbox.model.PrenatalNewMedicalCondition;
import ph.cylavel.rxbox.model.PrenatalVisitType;
import ph.cylavel.rxbox.model.RecordType;
import ph.cylavel.rxbox.model.VitalSignsObservation;
import ph.cylavel.rxbox.partograph.RapidAssessmentsFormat;
import ph.cylavel.rxbox.prenatal.DangerSignsDialog;
import ph.cylavel.rxbox.prenatal.DangerSignsFormat;
import ph.cylavel.rxbox.prenatal.IronSupplementDialog;
import ph.cylavel.rxbox.prenatal.LeopoldsManeuverDialog;
import ph.cylavel.rxbox.prenatal.LookupSpinnerFhrLocation;
import ph.cylavel.rxbox.prenatal.LookupSpinnerFhrPresentation;
import ph.cylavel.rxbox.prenatal.LookupSpinnerIronDrugFormulary;
import ph.cylavel.rxbox.prenatal.LookupSpinnerPrenatalVisitType;
import ph.cylavel.rxbox.prenatal.LookupSpinnerServiceSource;
import ph.cylavel.rxbox.prenatal.NewMedicalConditionsDialog;
import ph.cylavel.rxbox.prenatal.NewMedicalConditionsFormat;
import ph.cylavel.rxbox.prenatal.ObstetricExamDialog;
import ph.cylavel.rxbox.prenatal.VitaminASupplementDialog;

import rxbox.cylavel.ph.enai3c.R;

public class MainActivity extends AppCompatActivity implements
        StandaloneNewPatientDialog.ResultListener,
        NewPartographDialog.ResultListener,
        EcgSettingsDialog.EcgSettingsDialogListener,
        DiscardPartographDialog.ResultListener,
        ExportImageDialog.ResultListener,
        DiscardCTGDialog.ResultListener,
        DiscardECGDialog.ResultListener,
        NewChartNoteDialog.ResultListener,
        PatientQueueDialog.ResultListener,
        BPDialog.ResultListener,
        ObstetricExamDialog.ResultListener,
        LeopoldsManeuverDialog.ResultListener,
        DangerSignsDialog.ResultListener,
        NewMedicalConditionsDialog.ResultListener,
        IronSupplementDialog.ResultListener,
        VitaminASupplementDialog.ResultListener,
        SetDateDialog.ResultListener,
        DiscardPrenatalDialog.ResultListener,
        StandalonePatientListDialog.ResultListener,
        FhirPatientQueueDialog.ResultListener {


    /**
     * Log tag for this activity; SavePrenatalStandalone appends its own simple class name to it.
     */
    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Page indexes used by SectionsPagerAdapter.getItem, by getPageTitle and by the page-change
     * listener in onCreate. Together they must cover 0 to 4 exactly, since getCount returns 5. The
     * EFM page (3) comes before the partograph page (4).
     */
    private static final int TAB_POSITION_VITAL_SIGNS = 0;
    private static final int TAB_POSITION_ECG = 1;
    private static final int TAB_POSITION_PRENATAL = 2;
    private static final int TAB_POSITION_EFM = 3;
    private static final int TAB_POSITION_PARTOGRAPH = 4;


    /**
     * Action string of the PendingIntent given to requestPermission in setupUsbSerial.
     * mUsbReceiver acts only on broadcasts carrying this same action, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "rxbox.cylavel.ph.enai3c.USB_PERMISSION";

    /**
     * Thread running moduleReceiver. setupModule creates and starts a new one for each opened
     * port, and cleanupModule interrupts and joins it.
     */
    private Thread moduleReceiverThread;
    /**
     * Decodes the bytes read from serialPipeReader into readings; its looping flag is the only
     * stop signal the thread checks.
     */
    private ModuleReceiverInterface moduleReceiver;

    /**
     * Runs each SerialInputOutputManager that startIoManager submits. With one worker thread, a
     * newly submitted manager begins reading only after the previous manager's run has returned,
     * so two managers never read the port at once.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * The three drawing views are created once in onCreate and moved between page frames by the
     * page-change listener. Their data therefore outlives the pager's fragments, which are
     * destroyed and rebuilt as pages go off screen.
     */
    private ECGtwelveLeadTrace ecgTrace;
    private PartographChart partographChart;
    private CTGtrace ctgTrace;

    /**
     * The pipe hands received bytes from the IO manager's thread, where mListener.onNewData
     * writes, to the receiver thread, which reads. setupModule makes both ends fresh and
     * cleanupModule closes them. Once the 100000-character buffer is full, writes block the serial
     * thread until the receiver catches up.
     */
    private PipedWriter serialPipeWriter;
    private PipedReader serialPipeReader;

    /**
     * Dialogs kept so the receiver thread can write live readings into them. Every such write
     * first checks isResumed(), so a dismissed or paused dialog is skipped.
     */
    private DialogFragment newBPDialog;
    private DialogFragment newObstetricExamDialog;
    private DialogFragment newPartographDialog;

    /**
     * Future of the delayed task that un-arms the vital-signs discard button; a second tap cancels
     * it before clearing the form.
     */
    ScheduledFuture disarm_discard_vital_signs;

    /**
     * Chooses the storage path for every save and the patient picker for every record type. False
     * means the local SQLite tables and StandalonePatientListDialog; true means the queue dialogs
     * with cylavelHelper and fhirClient. onCreate sets it from the launch intent.
     */
    public boolean useExternalEmr = false;
    /**
     * Base address from the launch intent. Both remote clients use it, and so does the options
     * menu, which appends a fixed path to it for the browser.
     */
    private String emrUri;

    /**
     * Remote clients built in onCreate from the same address and login cookies; background tasks
     * call them directly from doInBackground.
     */
    public CustomClient fhirClient;
    public CylavelInterfaceHelperOne cylavelHelper;

    /**
     * References to the most recent load and save tasks. They are kept only so
     * confirmSelectPatient and onSelectPatientPartograph can cancel one still running before
     * starting another.
     */
    private LoadPatientForPartographTask partographTask;
    private LoadPatientForCtgTask ctgTask;
    private SaveVitalSignsToCylavelTask vitalSignsToCylavelTask;

    /**
     * The one prenatal form being filled in. Dialog callbacks write into it, the update methods
     * render it, and the listeners from attachPrenatalInterfaceListeners edit it.
     * confirmDiscardPrenatal swaps in a new instance; the listeners read this field each time, so
     * they follow the swap.
     */
    private PrenatalCheckupObservation prenatalCheckupObservation;

    /**
     * Indefinite Snackbar that setupUsbSerial shows when no serial driver is found and dismisses
     * once one is.
     */
    private Snackbar rxboxNotDetected;


    /**
     * Wires the pager and its page listener, builds the three drawing views, and builds the two
     * remote clients from the launch extras. The launching intent must carry an extras bundle,
     * since getExtras() is dereferenced directly. Missing keys fall back to false or empty
     * strings, and cookie_array falls back to null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created once and reused, so repeated calls to setupUsbSerial show and dismiss this
        // single bar instead of stacking new ones.
        rxboxNotDetected = Snackbar.make(findViewById(R.id.toolbar), "RxBox Module was not detected", Snackbar.LENGTH_INDEFINITE);

        // Registered once, here rather than in setupUsbSerial (which runs on every resume), and
        // unregistered beside mUsbReceiver in onDestroy: registered twice, it would run
        // setupModule twice on one attach, and the second run closes the port the first opened.
        IntentFilter usbDeviceFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(deviceReceiver, usbDeviceFilter);


        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        final SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps one page on each side of the current one alive. FragmentStatePagerAdapter destroys
        // the views of pages further away, which is why code that looks up page views from
        // callbacks or other threads checks findViewById results for null.
        mViewPager.setOffscreenPageLimit(1);

        // Each branch first sends the stop command for any blood-pressure measurement, then
        // recolours the bars. The ECG, EFM and partograph branches also move their shared drawing
        // view into the frame of the page just shown and refresh that page's buttons from the
        // view's state.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.i(TAG, "onPageSelected: " + position);

                switch(position){
                    case TAB_POSITION_VITAL_SIGNS:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorBlue);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorBlue);
                        break;

                    case TAB_POSITION_ECG:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorGreen);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorGreen);
                        ViewGroup frame_ecg = (ViewGroup) findViewById(R.id.frame_ecg);

                        // A View may have only one parent; addView throws IllegalStateException
                        // otherwise. Clearing the old parent frame detaches the trace from the
                        // page it was last shown on.
                        if(ecgTrace.getParent() != null){
                            ((ViewGroup)ecgTrace.getParent()).removeAllViews();
                        }
                        frame_ecg.addView(ecgTrace);

                        // Passes isLooping() so that a trace still drawing while another page was
                        // shown comes back with Stop visible and Save and Discard disabled.
                        setECGcontrols(ecgTrace.isLooping());

                        break;

                    case TAB_POSITION_PRENATAL:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorPink);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorPink);
                        // attachPrenatalInterfaceListeners runs on every selection of this page
                        // and resets the visit date to the current time. A date picked earlier
                        // through SetDateDialog is therefore replaced whenever the page is
                        // selected again. updatePrenatal then redraws every section from the
                        // model.
                        attachPrenatalInterfaceListeners();
                        updatePrenatal();
                        break;

                    case TAB_POSITION_PARTOGRAPH:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorDeepOrange);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorDeepOrange);
                        ViewGroup frame_partograph = (ViewGroup) findViewById(R.id.frame_partograph);

                        if(partographChart.getParent() != null){
                            ((ViewGroup)partographChart.getParent()).removeAllViews();
                        }
                        frame_partograph.addView(partographChart);

                        // setPartographControls enables the note, new-hour, export and discard
                        // buttons only once a patient name is set.
                        setPartographControls();
                        break;

                    case TAB_POSITION_EFM:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorDeepOrange);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorDeepOrange);
                        ViewGroup frame_ctg = (ViewGroup) findViewById(R.id.frame_ctg);

                        if(ctgTrace.getParent() != null){
                            ((ViewGroup)ctgTrace.getParent()).removeAllViews();
                        }
                        frame_ctg.addView(ctgTrace);

                        //default fhr volume
                        control_value_fhr_volume = 4;
                        // Sends 'Q', the byte the slider listener sends for position 4. The module
                        // then matches the slider even when setProgress below leaves the position
                        // unchanged and the listener does not fire.
                        setFHRvolumeDefault();
                        SeekBar volume = (SeekBar) findViewById(R.id.control_fetal_module_volume);
                        // The listener is set again on each visit. setOnSeekBarChangeListener
                        // replaces any earlier listener, so only one listener sends volume bytes.
                        setFHRvolumeController(volume);

                        volume.setProgress(control_value_fhr_volume);

                        // setEfmControls enables Start, Save and Discard only when the trace has a
                        // patient name.
                        setEfmControls();

                        break;

                    default:
                        stopBPmeasurement();
                        findViewById(R.id.appbar).setBackgroundResource(R.color.colorPrimary);
                        findViewById(R.id.toolbar).setBackgroundResource(R.color.colorPrimary);
                        break;
                }
            }
        });

        mViewPager.setCurrentItem(TAB_POSITION_VITAL_SIGNS);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // The ECG view must exist before setupModule runs in onResume, because
        // setDefaultECGSettings writes gain, filter and notch into it.
        ecgTrace = new ECGtwelveLeadTrace(this);
        // The font is loaded from the app's assets for the trace's markings. EcgExportUtils later
        // receives the same typeface through getMarkingTypeFace.
        Typeface monospace_face = Typeface.createFromAsset(getAssets(), "fonts/MonospaceBold.ttf");
        ecgTrace.setMarkingTypeFace(monospace_face);

        partographChart = new PartographChart(this);
        // Screen density scales the partograph and CTG drawing; the CTG reuses the value read
        // here.
        partographChart.screenDensity = getResources().getDisplayMetrics().density;

        ctgTrace = new CTGtrace(this);
        ctgTrace.screenDensity = partographChart.screenDensity;


        // Starts with an empty form; visit date and type are filled in when the prenatal page is
        // first selected.
        prenatalCheckupObservation = new PrenatalCheckupObservation();

        Bundle extras = getIntent().getExtras();

        // Read once here. onCreateOptionsMenu reads the same key again from the intent instead of
        // using this field.
        useExternalEmr = extras.getBoolean("use_external_emr", false);
        emrUri = extras.getString("emr_uri", "");
        String emrPassword = extras.getString("password", "");
        String emrUsername = extras.getString("username", "");
        String[] loginCookies = extras.getStringArray("cookie_array");

        // The helper is given the username, password and cookie array from the launch extras; its
        // getCookieManager() is then handed to fhirClient.
        cylavelHelper = new CylavelInterfaceHelperOne(emrUri, emrUsername, emrPassword, loginCookies);
        // Shares cylavelHelper's cookie manager, so both clients use the same login cookies.
        fhirClient = new CustomClient(emrUri, cylavelHelper.getCookieManager());
    }

    /**
     * Each resume tries to open the module. setupModule returns at once when a port is already
     * open, for example after a permission grant has opened it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupModule();
    }

    /**
     * The stop command must go out before cleanupModule. That call clears serial_port_set and
     * discards the IO manager that stopBPmeasurement writes through, so afterwards the command
     * would be skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopBPmeasurement();
        cleanupModule();
    }

    /**
     * Builds the pipe from the serial callback to the receiver thread, opens the port, and starts
     * the receiver. A port that is already open is kept as it is: a permission grant and the
     * resume after it both call this. If no port is opened now — no device or permission still
     * pending — everything is torn down again. A later permission grant calls this again through
     * mUsbReceiver.
     */
    private void setupModule(){
        if(sPort != null){
            return;
        }

        // A new pipe is made for each setup, because cleanupModule closes both ends and a closed
        // PipedReader cannot be reconnected.
        serialPipeReader = new PipedReader(100000);

        try {
            // The pipe must be connected before setupUsbSerial runs. A successful open starts the
            // IO manager at once, and its onNewData writes into serialPipeWriter.
            serialPipeWriter = new PipedWriter(serialPipeReader);

            if(setupUsbSerial()) {
                moduleReceiver = new ModuleReceiverInterface(serialPipeReader);
                // Set before start() so that the thread's first isLooping() check sees true
                // instead of exiting at once.
                moduleReceiver.setLooping(true);
                moduleReceiverThread = new Thread(moduleReceiver);

                moduleReceiverThread.start();

                // Raised only after the IO manager and receiver are running. Every command write
                // checks this flag, and setDefaultECGSettings on the next line does nothing
                // without it.
                serial_port_set = true;
                setDefaultECGSettings();

            }else{
                // No port was opened, so the fresh pipe is closed again. Any receiver thread that
                // cleanupModule finds here was already joined by an earlier cleanupModule, so its
                // join returns at once.
                cleanupModule();
            }
        }catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Undoes setupModule in dependency order: the flag first so no command is written, then the IO
     * manager so no more bytes enter the pipe, then the receiver thread, the pipe ends, and last
     * the port. Only sPort and mSerialIoManager are nulled. A repeat call, such as onPause
     * followed by a detach, therefore joins an ended thread and closes the pipes again;
     * PipedReader and PipedWriter accept a second close.
     */
    private void cleanupModule(){
        serial_port_set = false;
        stopIoManager();
        try {
            if(serialPipeReader != null){
                if(moduleReceiver != null) {
                    // The receiver checks the cleared flag only after its current read returns;
                    // no byte comes once the IO manager has stopped, so the interrupt ends that
                    // read, and join waits until the receiver has seen the flag.
                    moduleReceiver.setLooping(false);
                    moduleReceiverThread.interrupt();
                    moduleReceiverThread.join();
                }
                // Closed after the join, so the receiver is never mid-read on a closed pipe; when
                // no receiver exists the reader is closed directly.
                serialPipeReader.close();
            }

            if(serialPipeWriter != null){
                // With the reader closed first, any late write from onNewData fails with
                // IOException instead of blocking on a full buffer.
                serialPipeWriter.close();
            }
        } catch (IOException | InterruptedException e){
            e.printStackTrace();
        }
        // The port goes last, once nothing reads it. Nulling sPort is what lets the next
        // setupModule open a port again.
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            sPort = null;
        }
    }

    /**
     * Removes both receivers: deviceReceiver, registered in onCreate, and mUsbReceiver, registered
     * in setupUsbSerial.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(deviceReceiver);
    }

    /**
     * Without the external record system, the item that opens it in a browser moves into the
     * overflow menu. The local-records item moves up to the action bar, shown with its text when
     * there is room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean use_emr = extras.getBoolean("use_external_emr", false);

        if (!use_emr) {
            MenuItem go_to_emr = menu.findItem(R.id.action_go_to_emr);
            go_to_emr.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_view_local).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * Items that return false fall through to super.onOptionsItemSelected. The view-local item
     * starts its activity and still returns false, so super sees that item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean ret_value;


        switch (id){
            case R.id.action_settings:
                ret_value = true;
                break;
            case R.id.action_go_to_emr:
                // Opens the record system's web interface in a browser, at a fixed path appended
                // to emrUri.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(emrUri+"/openmrs"));
                startActivity(browserIntent);
                ret_value = true;
                break;
            case R.id.action_view_local:
                final ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
                Intent intent = new Intent(this, ViewLocalRecords.class);
                // Passes the current page index, 0 to 4 as in the TAB_POSITION constants, under
                // the "page" key.
                intent.putExtra("page", mViewPager.getCurrentItem());
                startActivity(intent);
                ret_value = false;
                break;

            default:
                ret_value = false;
                break;
        }

        if(ret_value) {
            return ret_value;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new, stateless fragment each time the pager needs a page. All data lives in
         * the activity, and the page-change listener re-attaches the drawing views when a page is
         * selected.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;

            switch(position){
                case TAB_POSITION_PRENATAL:
                    fragment = PrenatalFragment.newInstance();
                    break;
                case TAB_POSITION_EFM:
                    fragment = FetalMonitorFragment.newInstance();
                    break;
                case TAB_POSITION_ECG:
                    fragment = ECGfragment.newInstance();
                    break;
                case TAB_POSITION_PARTOGRAPH:
                    fragment = PartographFragment.newInstance();
                    break;
                case TAB_POSITION_VITAL_SIGNS:
                    fragment = VitalSignsFragment.newInstance();
                    break;
                default:
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;

            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of TAB_POSITION constants. A larger value would send the extra
            // positions to PlaceholderFragment and give them a null title.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // Titles are fixed upper-case strings; a position outside 0 to 4 gets null.
            switch (position){
                case TAB_POSITION_ECG:
                    title = "ECG MONITOR";
                    break;
                case TAB_POSITION_PRENATAL:
                    title = "PRENATAL";
                    break;
                case TAB_POSITION_EFM:
                    title = "EFM";
                    break;
                case TAB_POSITION_PARTOGRAPH:
                    title = "PARTOGRAPH";
                    break;

                case TAB_POSITION_VITAL_SIGNS:
                    title = "VITAL SIGNS";
                    break;
                default:
                    title = null;
                    break;
            }

            return title;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // The label shows the section number stored by newInstance, which getItem sets to the
            // position plus one.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Stateless page fragment that only inflates the ECG layout. The activity finds that layout's
     * views by id, since the pager's fragments share the activity's view hierarchy.
     */
    public static class ECGfragment extends Fragment {
        public static ECGfragment newInstance() {
            Bundle args = new Bundle();
            ECGfragment fragment = new ECGfragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ecg_monitor, container, false);
        }
    }

    /**
     * Only inflates the partograph layout; the chart itself is a single activity-owned view that
     * the page listener adds to it.
     */
    public static class PartographFragment extends Fragment {
        public static PartographFragment newInstance() {
            Bundle args = new Bundle();
            PartographFragment fragment = new PartographFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_partograph, container, false);
        }
    }

    /**
     * Inflates the EFM page; its controls are looked up by id from the activity, for example in
     * setEfmControls.
     */
    public static class FetalMonitorFragment extends Fragment {
        public static FetalMonitorFragment newInstance() {
            Bundle args = new Bundle();
            FetalMonitorFragment fragment = new FetalMonitorFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_labor_monitor, container, false);
        }
    }

    /**
     * Inflates the prenatal form; attachPrenatalInterfaceListeners and the update methods reach
     * its widgets by id.
     */
    public static class PrenatalFragment extends Fragment {
        public static PrenatalFragment newInstance() {
            Bundle args = new Bundle();
            PrenatalFragment fragment = new PrenatalFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_prenatal, container, false);
        }
    }

    /**
     * Inflates the vital-signs page. The receiver thread fills its displays, and the save methods
     * read its form.
     */
    public static class VitalSignsFragment extends Fragment {
        public static VitalSignsFragment newInstance() {
            Bundle args = new Bundle();
            VitalSignsFragment fragment = new VitalSignsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_vital_signs, container, false);
        }
    }

    /**
     * True only between a successful setupModule and the next cleanupModule. Each write to
     * mSerialIoManager in this class checks it first, since mSerialIoManager is null whenever no
     * port is open.
     */
    private boolean serial_port_set = false;



    /////////////////////////////////////////////////////////
    // Fetal Monitor
    /////////////////////////////////////////////////////////

    private int control_value_fhr_volume = 0;

    /**
     * Sends the volume byte that the slider uses for position 4; nothing is sent while no port is
     * open.
     */
    @Override
    public void setFHRvolumeDefault(){
        if(serial_port_set){
            mSerialIoManager.writeAsync(String.valueOf('Q').getBytes());
        }
    }

    /**
     * Positions 0 to 7 send the consecutive letters 'M' to 'T', one byte per change; for example,
     * position 2 sends 'O'. Any other position sends 'Q', the same as position 4. The byte goes
     * out on every change, whether made by the user or by setProgress, since fromUser is not
     * checked.
     */
    @Override
    public void setFHRvolumeController(SeekBar seekBar){

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if(serial_port_set) {
                            switch (progress) {
                                case 0:
                                    mSerialIoManager.writeAsync(String.valueOf('M').getBytes());
                                    break;
                                case 1:
                                    mSerialIoManager.writeAsync(String.valueOf('N').getBytes());
                                    break;
                                case 2:
                                    mSerialIoManager.writeAsync(String.valueOf('O').getBytes());
                                    break;
                                case 3:
                                    mSerialIoManager.writeAsync(String.valueOf('P').getBytes());
                                    break;
                                case 4:
                                    mSerialIoManager.writeAsync(String.valueOf('Q').getBytes());
                                    break;
                                case 5:
                                    mSerialIoManager.writeAsync(String.valueOf('R').getBytes());
                                    break;
                                case 6:
                                    mSerialIoManager.writeAsync(String.valueOf('S').getBytes());
                                    break;
                                case 7:
                                    mSerialIoManager.writeAsync(String.valueOf('T').getBytes());
                                    break;
                                default:
                                    mSerialIoManager.writeAsync(String.valueOf('Q').getBytes());
                                    break;
                            }
                        }
                    }
                }
        );

    }


    /////////////////////////////////////////////////////////
    // Blood Pressure
    /////////////////////////////////////////////////////////

    public void onBPDialog(View view){
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Kept in newBPDialog so the receiver thread can update the dialog's cuff progress and
        // result while it is resumed.
        newBPDialog = new BPDialog();
        newBPDialog.show(getFragmentManager(), null);
    }

    /**
     * Swaps Start for Stop, disables Save and Discard while the trace draws, counts one tocometer
     * use, then lets the trace draw. The receiver thread adds CTG samples only while
     * ctgTrace.isLooping() is true.
     */
    public void onStartCTG(View view){
        if(ctgTrace != null){
            Button start = (Button) findViewById(R.id.control_start_ctg);
            start.setVisibility(View.GONE);

            Button stop = (Button) findViewById(R.id.control_stop_ctg);
            stop.setVisibility(View.VISIBLE);

            Button save = (Button) findViewById(R.id.control_save_ctg);
            save.setEnabled(false);

            Button discard = (Button) findViewById(R.id.control_discard_ctg);
            discard.setEnabled(false);

            // Usage counting follows the same steps wherever it appears: set the date, read the
            // CSV for it, increment one counter, then write the CSV back with the static
            // writeCsvFile.
            UsageReportWriter usage = new UsageReportWriter();
            Calendar calendar = Calendar.getInstance();
            usage.setDate(calendar.getTime());
            usage.readCsvFile();
            usage.incrementTocometeruse();
            UsageReportWriter.writeCsvFile();

            ctgTrace.continueDrawing();
        }
    }

    /**
     * Undoes onStartCTG's button state so the stopped trace can be saved or discarded.
     */
    public void onStopCTG(View view){
        if(ctgTrace != null){
            Button start = (Button) findViewById(R.id.control_start_ctg);
            start.setVisibility(View.VISIBLE);

            Button stop = (Button) findViewById(R.id.control_stop_ctg);
            stop.setVisibility(View.GONE);

            Button save = (Button) findViewById(R.id.control_save_ctg);
            save.setEnabled(true);

            Button discard = (Button) findViewById(R.id.control_discard_ctg);
            discard.setEnabled(true);

            ctgTrace.stopDrawing();
        }
    }



    /**
     * Derives the ECG buttons from two facts: whether a patient is named, and whether the trace is
     * drawing. With no name, Start, Save and Discard are disabled. With a name, Start is enabled,
     * and Save and Discard are enabled only while stopped. getPatientName must not return null,
     * since equals is called on it; an empty string means no patient.
     */
    private void setECGcontrols(boolean drawing){
        if(ecgTrace != null){
            Button patient = (Button) findViewById(R.id.control_patient_identity_ecg);
            String patient_string = ecgTrace.getPatientName();

            Button start = (Button) findViewById(R.id.control_start_ecg);
            Button stop = (Button) findViewById(R.id.control_stop_ecg);
            Button save = (Button) findViewById(R.id.control_save_ecg);
            Button discard = (Button) findViewById(R.id.control_discard_ecg);

            if(patient_string.equals("")){
                patient.setText(R.string.unidentified_patient);

                start.setEnabled(false);
                save.setEnabled(false);
                discard.setEnabled(false);

            }else{
                patient.setText(patient_string);

                start.setEnabled(true);

                if(drawing) {
                    start.setVisibility(View.GONE);
                    stop.setVisibility(View.VISIBLE);

                    save.setEnabled(false);
                    discard.setEnabled(false);
                }else{

                    start.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);

                    save.setEnabled(true);
                    discard.setEnabled(true);
                }
            }
        }
    }


    /**
     * In practice needs a named patient, since setECGcontrols keeps Start disabled without one. It
     * counts one ECG use before drawing starts.
     */
    public void onStartECG(View view){

        if(ecgTrace != null){
            setECGcontrols(true);

            UsageReportWriter usage = new UsageReportWriter();
            Calendar calendar = Calendar.getInstance();
            usage.setDate(calendar.getTime());
            usage.readCsvFile();
            usage.incrementECGuse();
            UsageReportWriter.writeCsvFile();
            ecgTrace.continueDrawing();
        }
    }

    public void onStopECG(View view){
        if(ecgTrace != null){
            setECGcontrols(false);

            ecgTrace.stopDrawing();
        }
    }

    /**
     * Opens the export dialog with the ECG type and the patient name. The result returns through
     * confirmExportImage, which runs ExportImageTask with the dialog's bundle.
     */
    public void onSaveECG(View view){
        DialogFragment exportImage = new ExportImageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ExportImageDialog.KEY_EXPORT_TYPE, ExportImageDialog.EXPORT_ECG);
        bundle.putString("save_patient_name", ecgTrace.getPatientName());
        exportImage.setArguments(bundle);
        exportImage.show(getFragmentManager(), null);
    }

    /**
     * Same as onSaveECG for the CTG trace; the bundle's type selects the CTG branch of
     * ExportImageTask.
     */
    public void onSaveCTG(View view){
        DialogFragment exportImage = new ExportImageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("save_patient_name", ctgTrace.getPatientName());
        bundle.putInt(ExportImageDialog.KEY_EXPORT_TYPE, ExportImageDialog.EXPORT_CTG);
        exportImage.setArguments(bundle);
        exportImage.show(getFragmentManager(), null);
    }


    /////////////////////////////////
    // PRENATAL FORM
    /////////////////////////////////


    private void attachPrenatalInterfaceListeners(){
        // Runs on every selection of the prenatal page: the visit date is reset to now and shown
        // in long US form. The listeners below copy every widget change straight into
        // prenatalCheckupObservation.
        Button date = (Button) findViewById(R.id.form_date);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
        prenatalCheckupObservation.setVisitDate(Calendar.getInstance().getTime());
        date.setText(df.format(prenatalCheckupObservation.getVisitDate()));

        Spinner visitType = (Spinner) findViewById(R.id.form_visit_type);
        // Copies the spinner's current position into the model at once, so the visit type is set
        // even if the user never touches the spinner.
        prenatalCheckupObservation.setVisitType(LookupSpinnerPrenatalVisitType.getEnum(visitType.getSelectedItemPosition()));



        visitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions map to PrenatalVisitType through LookupSpinnerPrenatalVisitType, so
                // its order must match the spinner's entries.
                prenatalCheckupObservation.setVisitType(LookupSpinnerPrenatalVisitType.getEnum(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Checkbox listeners store the new state as soon as it changes; setChecked calls from
        // updatePrenatalGeneral pass through them as well.
        CheckBox nutritionallyAtRisk = (CheckBox) findViewById(R.id.form_nutritionally_at_risk);
        nutritionallyAtRisk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prenatalCheckupObservation.setNutritionallyAtRisk(isChecked);
            }
        });

        CheckBox seePhysician = (CheckBox) findViewById(R.id.form_patient_needs_to_see_physician);
        seePhysician.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prenatalCheckupObservation.setPatientNeedsToSeePhysician(isChecked);
            }
        });

        // Stores the whole text after every edit, including edits made by setText in
        // updatePrenatalGeneral.
        EditText otherFindings = (EditText) findViewById(R.id.form_prenatal_other_findings_and_remarks);
        otherFindings.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                prenatalCheckupObservation.setOtherFindingsAndRemarks(editable.toString());
            }
        });

    }

    /**
     * Passes the current visit date to SetDateDialog under "date" as a short US-locale date
     * string; without a date the dialog gets no arguments. The chosen date comes back through
     * confirmDate.
     */
    public void onEditPrenatalVisitDate(View view){
        DialogFragment setDate = new SetDateDialog();
        if(prenatalCheckupObservation.getVisitDate() != null) {
            Bundle bundle = new Bundle();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            String current_date_string = dateFormat.format(prenatalCheckupObservation.getVisitDate());

            bundle.putString("date", current_date_string);
            setDate.setArguments(bundle);
        }
        setDate.show(getFragmentManager(), null);
    }

    /**
     * Prefills the dialog only when a vitamin A entry exists: the service source goes as its
     * spinner position, and the remarks go if set. The answer comes back through
     * confirmVitaminASupplement.
     */
    public void onEditPrenatalVitaminASupplement(View view){
        DialogFragment vitaminA = new VitaminASupplementDialog();
        PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = prenatalCheckupObservation.getVitaminASupplement();
        if(vitaminASupplement != null){
            Bundle bundle = new Bundle();
            bundle.putInt("servicesource", LookupSpinnerServiceSource.getPosition(vitaminASupplement.getServiceSource()));
            if(vitaminASupplement.getRemarks() != null){
                bundle.putString("remarks", vitaminASupplement.getRemarks());
            }
            vitaminA.setArguments(bundle);
        }
        vitaminA.show(getFragmentManager(), null);
    }

    /**
     * Same pattern for iron: service source and formulary go as spinner positions, quantity as
     * text, and remarks if set. confirmIronSupplement receives the result.
     */
    public void onEditPrenatalIronSupplement(View view){
        DialogFragment ironDialog = new IronSupplementDialog();
        PrenatalCheckupObservation.IronSupplement ironSupplement = prenatalCheckupObservation.getIronSupplement();
        if(ironSupplement != null){
            Bundle bundle = new Bundle();
            bundle.putInt("servicesource", LookupSpinnerServiceSource.getPosition(ironSupplement.getServiceSource()));
            bundle.putInt("drugformulary",  LookupSpinnerIronDrugFormulary.getPosition(ironSupplement.getFormulary()));
            if(ironSupplement.getQuantity() != null){
                bundle.putString("quantity", ironSupplement.getQuantity().toString());
            }
            if(ironSupplement.getRemarks() != null){
                bundle.putString("remarks", ironSupplement.getRemarks());
            }
            ironDialog.setArguments(bundle);
        }
        ironDialog.show(getFragmentManager(), null);
    }

    /**
     * Each selected condition becomes a true boolean under its own key, and unselected conditions
     * are absent from the bundle. OTHER carries its free text under "other". With no list at all,
     * the dialog is shown without arguments.
     */
    public void onEditPrenatalNewMedicalConditions(View view){
        DialogFragment newMedicalConditionsDialog = new NewMedicalConditionsDialog();
        if(prenatalCheckupObservation.getNewMedicalConditions() != null){
            Bundle bundle = new Bundle();
            for(PrenatalNewMedicalCondition condition:prenatalCheckupObservation.getNewMedicalConditions()){
                if(condition == PrenatalNewMedicalCondition.HYPERTENSION){
                    bundle.putBoolean("hypertension", true);
                }else if(condition == PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA){
                    bundle.putBoolean("bronhialasthma", true);
                }else if(condition == PrenatalNewMedicalCondition.DIABETES){
                    bundle.putBoolean("diabetes", true);
                }else if(condition == PrenatalNewMedicalCondition.TUBERCULOSIS){
                    bundle.putBoolean("tuberculosis", true);
                }else if(condition == PrenatalNewMedicalCondition.HEART_DISEASE){
                    bundle.putBoolean("heartdisease", true);
                }else if(condition == PrenatalNewMedicalCondition.ALLERGY){
                    bundle.putBoolean("allergy", true);
                }else if(condition == PrenatalNewMedicalCondition.STI){
                    bundle.putBoolean("sti", true);
                }else if(condition == PrenatalNewMedicalCondition.BLEEDING_DISORDER){
                    bundle.putBoolean("bleedingdisorder", true);
                }else if(condition == PrenatalNewMedicalCondition.THYROID_GOITER){
                    bundle.putBoolean("thyroidgoiter", true);
                }else if(condition == PrenatalNewMedicalCondition.OTHER){
                    bundle.putString("other", prenatalCheckupObservation.getOtherNewMedicalCondition());
                }
            }
            newMedicalConditionsDialog.setArguments(bundle);
        }
        newMedicalConditionsDialog.show(getFragmentManager(), null);
    }

    /**
     * Builds the same kind of bundle for danger signs, one true boolean per sign in the list;
     * confirmDangerSigns receives the new list.
     */
    public void onEditPrenatalDangerSigns(View view){
        DialogFragment dangerSigns = new DangerSignsDialog();
        if(prenatalCheckupObservation.getDangerSigns() != null){
            Bundle bundle = new Bundle();
            for(PrenatalDangerSign dangerSign:prenatalCheckupObservation.getDangerSigns()){
                if(dangerSign == PrenatalDangerSign.SEVERE_HEADACHE){
                    bundle.putBoolean("severeheadache", true);
                }else if(dangerSign == PrenatalDangerSign.DIZZINESS){
                    bundle.putBoolean("dizziness", true);
                }else if(dangerSign == PrenatalDangerSign.BLURRING_OF_VISION){
                    bundle.putBoolean("blurringofvision", true);
                }else if(dangerSign == PrenatalDangerSign.VAGINAL_BLEEDING){
                    bundle.putBoolean("vaginalbleeding", true);
                }else if(dangerSign == PrenatalDangerSign.FEVER){
                    bundle.putBoolean("fever", true);
                }else if(dangerSign == PrenatalDangerSign.EDEMA){
                    bundle.putBoolean("edema", true);
                }
            }
            dangerSigns.setArguments(bundle);
        }
        dangerSigns.show(getFragmentManager(), null);
    }

    /**
     * Always passes all four grips, any of which may be null before the manoeuvre is recorded;
     * confirmLeopoldsManeuver writes the answers back.
     */
    public void onEditPrenatalLeopolds(View view){
        DialogFragment leopolds = new LeopoldsManeuverDialog();
        Bundle bundle = new Bundle();
        bundle.putString("fundal", prenatalCheckupObservation.getFundalGrip());
        bundle.putString("umbilical", prenatalCheckupObservation.getUmbilicalGrip());
        bundle.putString("pawlicks", prenatalCheckupObservation.getPawlicksGrip());
        bundle.putString("pelvic", prenatalCheckupObservation.getPelvicGrip());
        leopolds.setArguments(bundle);
        leopolds.show(getFragmentManager(), null);
    }

    /**
     * Stored in newObstetricExamDialog so the receiver thread can show the live fetal heart rate
     * in it. Heart rate and fundic height go as text only when set; location and presentation
     * always go as spinner positions.
     */
    public void onEditPrenatalObstetricExam(View view){
        newObstetricExamDialog = new ObstetricExamDialog();
        Bundle bundle = new Bundle();
        if(prenatalCheckupObservation.getFetalHeartRate() != null){
            bundle.putString("fetalheartrate", prenatalCheckupObservation.getFetalHeartRate().toString());
        }
        if(prenatalCheckupObservation.getFundicHeight() != null){
            bundle.putString("fundicheight", prenatalCheckupObservation.getFundicHeight().toString());
        }

        bundle.putInt("fhrlocation", LookupSpinnerFhrLocation.getPosition(prenatalCheckupObservation.getFhrLocation()));
        bundle.putInt("fhrpresentation", LookupSpinnerFhrPresentation.getPosition(prenatalCheckupObservation.getFhrPresentation()));

        newObstetricExamDialog.setArguments(bundle);
        newObstetricExamDialog.show(getFragmentManager(), null);
    }

    /**
     * Partograph export uses the same dialog and ExportImageTask as ECG and CTG, selected by
     * EXPORT_PARTOGRAPH.
     */
    public void onExportPartograph(View view){
        DialogFragment exportDialog = new ExportImageDialog();

        Bundle bundle = new Bundle();
        bundle.putString("save_patient_name", partographChart.getPatientName());
        bundle.putInt(ExportImageDialog.KEY_EXPORT_TYPE, ExportImageDialog.EXPORT_PARTOGRAPH);
        exportDialog.setArguments(bundle);

        exportDialog.show(getFragmentManager(), null);
    }

    /**
     * confirmDiscardPrenatal resets the form once the dialog confirms.
     */
    public void onDiscardPrenatal(View view){
        DialogFragment dialogFragment = new DiscardPrenatalDialog();
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * partograph_saved is false only when the chart holds observations but no patient id, the case
     * in which confirmNewRecord saved nothing; for example, two hours recorded with no patient
     * gives false. ctg_saved is passed as well, because confirming this dialog also clears the CTG
     * through confirmDiscardCTG.
     */
    public void onDiscardPartograph(View view){
        DialogFragment dialogFragment = new DiscardPartographDialog();
        Bundle bundle = new Bundle();
        if(partographChart.getPatientId().isEmpty() && partographChart.getLaborMonitoringObservations().size() > 0){
            bundle.putBoolean("partograph_saved", false);
        }else{
            bundle.putBoolean("partograph_saved", true);
        }
        bundle.putBoolean("ctg_saved", ctgTrace.getWasSaved());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Sends the same two flags as onDiscardPartograph, since confirmDiscardCTG clears the
     * partograph and the CTG together.
     */
    public void onDiscardCTG(View view){
        DialogFragment dialogFragment = new DiscardCTGDialog();
        Bundle bundle = new Bundle();
        if(partographChart.getPatientId().isEmpty() && partographChart.getLaborMonitoringObservations().size() > 0){
            bundle.putBoolean("partograph_saved", false);
        }else{
            bundle.putBoolean("partograph_saved", true);
        }
        bundle.putBoolean("ctg_saved", ctgTrace.getWasSaved());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), null);
    }
    /**
     * ecg_saved comes from the trace, which ExportImageTask marks after writing an ECG image.
     */
    public void onDiscardECG(View view){
        DialogFragment dialogFragment = new DiscardECGDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ecg_saved", ecgTrace.getWasSaved());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * The context passed as "from" must match the receiving callback. Plain strings such as "ecg"
     * go to confirmSelectPatient for the queue dialog, and RecordType names go to
     * confirmSelectLocalPatient.
     */
    public void onSelectPatientECG(View view){
        //select patient
        if(useExternalEmr) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ecg");
            DialogFragment patientQueue = new PatientQueueDialog();
            patientQueue.setArguments(bundle);
            patientQueue.show(getFragmentManager(), null);
        }else{
            DialogFragment standalonePatientList = new StandalonePatientListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("from", RecordType.ECG.name());
            standalonePatientList.setArguments(bundle);
            standalonePatientList.show(getFragmentManager(), null);
        }


    }

    /**
     * Cancels a partograph load still running before a new patient is picked. The "partograph"
     * case of confirmSelectPatient then loads the chosen patient.
     */
    public void onSelectPatientPartograph(View view){
        if(useExternalEmr) {
            if (partographTask != null) {
                partographTask.cancel(true);
            }
            Bundle bundle = new Bundle();
            bundle.putString("from", "partograph");
            DialogFragment fhirPatientList = new FhirPatientQueueDialog();
            fhirPatientList.setArguments(bundle);
            fhirPatientList.show(getFragmentManager(), null);

        }else {
            DialogFragment standalonePatientList = new StandalonePatientListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("from", RecordType.PARTOGRAPH.name());
            standalonePatientList.setArguments(bundle);
            standalonePatientList.show(getFragmentManager(), null);
        }
    }


    /**
     * The "labormonitor" context makes confirmSelectPatient run LoadPatientForCtgTask, which loads
     * the patient for the EFM page.
     */
    public void onSelectPatientLaborMonitoring(View view){
        if(useExternalEmr) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "labormonitor");
            DialogFragment patientQueue = new PatientQueueDialog();
            patientQueue.setArguments(bundle);
            patientQueue.show(getFragmentManager(), null);
        }else{
            DialogFragment standalonePatientList = new StandalonePatientListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("from", RecordType.EFM.name());
            standalonePatientList.setArguments(bundle);
            standalonePatientList.show(getFragmentManager(), null);
        }
    }

    /**
     * Picking the patient is the save: the selection callback sets the patient id on
     * prenatalCheckupObservation and starts the matching save task.
     */
    public void onSavePrenatal(View view){
        //select patient
        if(useExternalEmr) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "prenatal");
            DialogFragment patientQueue = new PatientQueueDialog();
            patientQueue.setArguments(bundle);
            patientQueue.show(getFragmentManager(), null);
        }else{
            DialogFragment standalonePatientList = new StandalonePatientListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("from", RecordType.PRENATAL.name());
            standalonePatientList.setArguments(bundle);
            standalonePatientList.show(getFragmentManager(), null);
        }
    }

    /**
     * Same as onSavePrenatal. The vital-signs form is read into a VitalSignsObservation only once
     * the patient has been picked.
     */
    public void onSaveVitalSigns(View view){
        if(useExternalEmr) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "vitalsigns");
            DialogFragment patientQueue = new PatientQueueDialog();
            patientQueue.setArguments(bundle);
            patientQueue.show(getFragmentManager(), null);
        }else{
            DialogFragment standalonePatientList = new StandalonePatientListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("from", RecordType.VITAL_SIGNS.name());
            standalonePatientList.setArguments(bundle);
            standalonePatientList.show(getFragmentManager(), null);
        }
    }

    /**
     * Copies the live readings shown on the page into the form fields, skipping any display that
     * holds its error text.
     */
    public void onPasteVitalSigns(View view){
        TextView display_bp = (TextView) findViewById(R.id.display_blood_pressure);
        EditText form_sys_bp = (EditText) findViewById(R.id.form_systolic_blood_pressure);
        EditText form_dia_bp = (EditText) findViewById(R.id.form_diastolic_blood_pressure);
        if(!display_bp.getText().equals(getString(R.string.error_blood_pressure_value))){
            // Splits "systolic/diastolic", so a display of 120/80 fills the two fields with 120
            // and 80.
            String[] bp_array = display_bp.getText().toString().split("/");
            // A running measurement shows only "/", which has no values to paste.
            if(bp_array.length == 2) {
                form_sys_bp.setText(bp_array[0]);
                form_dia_bp.setText(bp_array[1]);
            }
        }

        String general_error_value = getString(R.string.error_general_value);

        TextView display_prate = (TextView) findViewById(R.id.display_pulse_rate);
        if(!display_prate.getText().equals(general_error_value)) {
            String display_prate_string = display_prate.getText().toString();
            // Keeps the text before the first space; the pulse display holds just the number, so
            // it is taken whole.
            String prate_string = display_prate_string.split(" ")[0];
            EditText form_pr = (EditText) findViewById(R.id.form_pulse_rate);
            form_pr.setText(prate_string);
        }

        TextView display_osat = (TextView) findViewById(R.id.display_oxygen_saturation);
        if(!display_osat.getText().equals(general_error_value)) {
            String display_osat_string = display_osat.getText().toString();
            // The saturation display carries a unit, so "98 %" gives "98".
            String osat_string = display_osat_string.split(" ")[0];
            EditText form_os = (EditText) findViewById(R.id.form_oxygen_saturation);
            form_os.setText(osat_string);
        }

        TextView display_temp = (TextView) findViewById(R.id.display_temperature);
        if(!display_temp.getText().equals(general_error_value)) {
            String display_temp_string = display_temp.getText().toString();
            // For example, "36.5 C" gives "36.5".
            String temp_string = display_temp_string.split(" ")[0];
            EditText form_temp = (EditText) findViewById(R.id.form_temperature);
            form_temp.setText(temp_string);
        }
    }

    /**
     * A two-tap guard on clearing the six vital-signs fields. The armed state lives in
     * armed_discard_vital_signs, and the red icon shows it.
     */
    public void onDiscardVitalSigns(View view){

        // first tap arms the discard button for two seconds, a second tap clears the form
        if(!armed_discard_vital_signs){

            armed_discard_vital_signs = true;
            ((ImageView)findViewById(R.id.control_form_discard)).setImageResource(R.drawable.ic_action_discard_red);

            // A new single-thread scheduler is created each time the button is armed, and shut
            // down once the disarm is scheduled, which still runs after the shutdown.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

            // The delayed task runs on the scheduler's own thread, so it posts the flag reset and
            // icon change to the UI thread, where the flag is otherwise read and written.
            disarm_discard_vital_signs = scheduler.schedule(new Runnable() {
                public void run() {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            armed_discard_vital_signs = false;
                            ImageView discard_vs = (ImageView) findViewById(R.id.control_form_discard);
                            // The pager may have destroyed the vital-signs page within the two
                            // seconds, leaving no icon to reset.
                            if (discard_vs != null) {
                                discard_vs.setImageResource(R.drawable.ic_action_discard);
                            }
                        }
                    });

                }
            }, 2, TimeUnit.SECONDS);
            scheduler.shutdown();


        }else{

            armed_discard_vital_signs = false;
            // Cancels the pending disarm, which would otherwise still fire within the two seconds;
            // false means a disarm already running is not interrupted.
            disarm_discard_vital_signs.cancel(false);
            ((ImageView)findViewById(R.id.control_form_discard)).setImageResource(R.drawable.ic_action_discard);

            EditText form_sys_bp = (EditText) findViewById(R.id.form_systolic_blood_pressure);
            form_sys_bp.setText("");

            EditText form_dia_bp = (EditText) findViewById(R.id.form_diastolic_blood_pressure);
            form_dia_bp.setText("");

            EditText form_pr = (EditText) findViewById(R.id.form_pulse_rate);
            form_pr.setText("");

            EditText form_rr = (EditText) findViewById(R.id.form_respiration_rate);
            form_rr.setText("");

            EditText form_os = (EditText) findViewById(R.id.form_oxygen_saturation);
            form_os.setText("");

            EditText form_temp = (EditText) findViewById(R.id.form_temperature);
            form_temp.setText("");

        }

    }

    /**
     * Sends the single byte 'L', only while a port is open.
     */
    public void resetTocoToZero(View view){
        if(serial_port_set){
            mSerialIoManager.writeAsync(String.valueOf('L').getBytes());
        }
    }

    public void stopBPmeasurement(View view){
        stopBPmeasurement();
    }


    /**
     * Sends the single byte 'E'. The page listener and onPause call it, and so do the receiver
     * thread's progress updates, which run it on the UI thread through runOnUiThread.
     */
    @Override
    public void stopBPmeasurement(){

        if(serial_port_set) {
            mSerialIoManager.writeAsync(String.valueOf('E').getBytes());
        }
    }

    /**
     * Builds a three-byte command: 'r', then one letter for the chosen starting cuff pressure,
     * then 'D'. Spinner positions 0 to 5 pick 'u' to 'z', and 6 to 8 pick 'A' to 'C'; anything
     * else picks 'z', as position 5 does. For example, position 2 sends "rwD". The dialog then
     * shows "/" and swaps Start for Stop until the receiver handles the result.
     */
    @Override
    public void startBPfromDialog(Dialog dialog){

        if(serial_port_set) {

            Spinner spinner = (Spinner) dialog.findViewById(R.id.control_cuff_pressure_blood_pressure);

            // starting cuff pressure selection followed by the start command
            String instruction = String.valueOf('r');
            switch (spinner.getSelectedItemPosition()) {
                case 0:
                    instruction += "u";
                    break;
                case 1:
                    instruction += "v";
                    break;
                case 2:
                    instruction += "w";
                    break;
                case 3:
                    instruction += "x";
                    break;
                case 4:
                    instruction += "y";
                    break;
                case 5:
                    instruction += "z";
                    break;
                case 6:
                    instruction += "A";
                    break;
                case 7:
                    instruction += "B";
                    break;
                case 8:
                    instruction += "C";
                    break;
                default:
                    instruction += "z";
                    break;
            }

            instruction += "D";

            mSerialIoManager.writeAsync(instruction.getBytes());

            // The placeholder stays until a type 57 packet replaces it with a reading or "-/-".
            TextView bp = (TextView) dialog.findViewById(R.id.display_blood_pressure);
            bp.setText("/");


            TextView error_bp = (TextView) dialog.findViewById(R.id.display_error_blood_pressure);
            error_bp.setVisibility(View.GONE);

            Button start_bp = (Button) dialog.findViewById(R.id.control_start_blood_pressure);
            start_bp.setVisibility(View.GONE);

            Button stop_bp = (Button) dialog.findViewById(R.id.control_stop_blood_pressure);
            stop_bp.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Same command and view changes as startBPfromDialog, applied to the views on the activity's
     * page instead of a dialog; the two letter tables must stay identical.
     */
    public void startBPmeasurement(View view){

        if(serial_port_set) {

            Spinner spinner = (Spinner) findViewById(R.id.control_cuff_pressure_blood_pressure);

            // starting cuff pressure selection followed by the start command
            String instruction = String.valueOf('r');
            switch (spinner.getSelectedItemPosition()) {
                case 0:
                    instruction += "u";
                    break;
                case 1:
                    instruction += "v";
                    break;
                case 2:
                    instruction += "w";
                    break;
                case 3:
                    instruction += "x";
                    break;
                case 4:
                    instruction += "y";
                    break;
                case 5:
                    instruction += "z";
                    break;
                case 6:
                    instruction += "A";
                    break;
                case 7:
                    instruction += "B";
                    break;
                case 8:
                    instruction += "C";
                    break;
                default:
                    instruction += "z";
                    break;
            }

            instruction += "D";

            mSerialIoManager.writeAsync(instruction.getBytes());

            TextView bp = (TextView) findViewById(R.id.display_blood_pressure);
            bp.setText("/");


            TextView error_bp = (TextView) findViewById(R.id.display_error_blood_pressure);
            error_bp.setVisibility(View.GONE);

            Button start_bp = (Button) findViewById(R.id.control_start_blood_pressure);
            start_bp.setVisibility(View.GONE);

            Button stop_bp = (Button) findViewById(R.id.control_stop_blood_pressure);
            stop_bp.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Redraws every prenatal section from prenatalCheckupObservation. It is called when the page
     * is selected and after a discard; single confirm callbacks refresh only their own section.
     */
    public void updatePrenatal(){
        updatePrenatalGeneral();
        updatePrenatalObstetricSubsection();
        updatePrenatalLeopolds();
        updatePrenatalDangerSigns();
        updatePrenatalNewMedicalConditions();
        updateIronSupplement();
        updateVitaminASupplement();

    }

    /**
     * Shows the obstetric summary once isObstetricExamDone() is true. Location and presentation
     * are turned back into spinner positions and used as indexes into the fhr_location and
     * fhr_presentation arrays, so those arrays must list entries in the lookup classes' order.
     */
    public void updatePrenatalObstetricSubsection(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_obstetric);
        if(prenatalCheckupObservation.isObstetricExamDone()){

            StringBuilder displayText = new StringBuilder();
            displayText.append("Fundic height: ");
            // A missing number leaves its label with an empty value; a fundic height of 24 shows
            // as "Fundic height: 24 cm".
            displayText.append(prenatalCheckupObservation.getFundicHeight() != null ? prenatalCheckupObservation.getFundicHeight().toString() + " cm" : "");
            displayText.append("\nFetal Heart Rate: ");
            displayText.append(prenatalCheckupObservation.getFetalHeartRate() != null ? prenatalCheckupObservation.getFetalHeartRate().toString() + " bpm" : "");

            displayText.append("\nFHR Location: ");
            int locationPosition = LookupSpinnerFhrLocation.getPosition(prenatalCheckupObservation.getFhrLocation());
            displayText.append(this.getResources().getStringArray(R.array.fhr_location)[locationPosition]);

            displayText.append("\nFHR Presentation: ");
            int presentationPosition = LookupSpinnerFhrPresentation.getPosition(prenatalCheckupObservation.getFhrPresentation());
            displayText.append(this.getResources().getStringArray(R.array.fhr_presentation)[presentationPosition]);

            summary.setText(displayText);
        }else{
            summary.setText(R.string.prenatal_not_done);
        }
    }

    public void updatePrenatalLeopolds(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_leopolds);
        // Each unset grip shows as an empty value after its label.
        if (prenatalCheckupObservation.isLeopoldsManeuverDone()){
            StringBuilder displayText = new StringBuilder();
            displayText.append("Fundal Grip: ");
            displayText.append(prenatalCheckupObservation.getFundalGrip() != null ? prenatalCheckupObservation.getFundalGrip() : "");

            displayText.append("\nUmbilical Grip: ");
            displayText.append(prenatalCheckupObservation.getUmbilicalGrip() != null ? prenatalCheckupObservation.getUmbilicalGrip() : "");

            displayText.append("\nPawlick's Grip: ");
            displayText.append(prenatalCheckupObservation.getPawlicksGrip() != null ? prenatalCheckupObservation.getPawlicksGrip() : "");

            displayText.append("\nPelvic Grip: ");
            displayText.append(prenatalCheckupObservation.getPelvicGrip() != null ? prenatalCheckupObservation.getPelvicGrip() : "");

            summary.setText(displayText);
        }else{
            summary.setText(R.string.prenatal_not_done);
        }
    }

    /**
     * Lists the signs comma-separated in list order; for example, [FEVER, EDEMA] gives "Fever,
     * Edema". A null or empty list shows the none text.
     */
    public void updatePrenatalDangerSigns(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_danger_signs);
        if(prenatalCheckupObservation.getDangerSigns() == null || prenatalCheckupObservation.getDangerSigns().size() == 0){
            summary.setText(R.string.prenatal_none);
        }else{
            StringBuilder displayText = new StringBuilder();
            for(PrenatalDangerSign dangerSign:prenatalCheckupObservation.getDangerSigns()){
                // A separator goes before every item but the first; a sign outside the six handled
                // adds only the separator.
                if(displayText.length() > 0){
                    displayText.append(", ");
                }
                if(dangerSign == PrenatalDangerSign.SEVERE_HEADACHE){
                    displayText.append("Severe Headache");
                }else if(dangerSign == PrenatalDangerSign.DIZZINESS){
                    displayText.append("Dizziness");
                }else if(dangerSign == PrenatalDangerSign.BLURRING_OF_VISION){
                    displayText.append("Blurring of Vision");
                }else if(dangerSign == PrenatalDangerSign.VAGINAL_BLEEDING){
                    displayText.append("Vaginal Bleeding");
                }else if(dangerSign == PrenatalDangerSign.FEVER){
                    displayText.append("Fever");
                }else if(dangerSign == PrenatalDangerSign.EDEMA){
                    displayText.append("Edema");
                }
            }
            summary.setText(displayText);
        }
    }

    /**
     * Works like the danger signs, except that OTHER also shows its free text: [HYPERTENSION,
     * OTHER] with the text "x" gives "Hypertension, Other: x".
     */
    public void updatePrenatalNewMedicalConditions(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_new_medical_conditions);
        if(prenatalCheckupObservation.getNewMedicalConditions() == null || prenatalCheckupObservation.getNewMedicalConditions().size() == 0){
            summary.setText(R.string.prenatal_none);
        }else{
            StringBuilder displayText = new StringBuilder();
            for(PrenatalNewMedicalCondition condition:prenatalCheckupObservation.getNewMedicalConditions()){
                if(displayText.length() > 0){
                    displayText.append(", ");
                }
                if(condition == PrenatalNewMedicalCondition.HYPERTENSION){
                    displayText.append("Hypertension");
                }else if(condition == PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA){
                    displayText.append("Bronchial Asthma");
                }else if(condition == PrenatalNewMedicalCondition.DIABETES){
                    displayText.append("Diabetes");
                }else if(condition == PrenatalNewMedicalCondition.TUBERCULOSIS){
                    displayText.append("Tuberculosis");
                }else if(condition == PrenatalNewMedicalCondition.HEART_DISEASE){
                    displayText.append("Heart Disease");
                }else if(condition == PrenatalNewMedicalCondition.ALLERGY){
                    displayText.append("Allergy");
                }else if(condition == PrenatalNewMedicalCondition.STI){
                    displayText.append("STI");
                }else if(condition == PrenatalNewMedicalCondition.BLEEDING_DISORDER){
                    displayText.append("Bleeding Disorders");
                }else if(condition == PrenatalNewMedicalCondition.THYROID_GOITER){
                    displayText.append("Thyroid (goiter)");
                }else if(condition == PrenatalNewMedicalCondition.OTHER){
                    displayText.append("Other");
                    displayText.append(prenatalCheckupObservation.getOtherNewMedicalCondition() != null ? ": " + prenatalCheckupObservation.getOtherNewMedicalCondition() : "");
                }
            }
            summary.setText(displayText);
        }
    }

    /**
     * Shows every iron field after its label. A service source outside the five listed leaves its
     * label empty, and the formulary is looked up in iron_drug_formulary by its spinner position.
     */
    public void updateIronSupplement(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_iron_supplement);
        PrenatalCheckupObservation.IronSupplement ironSupplement = prenatalCheckupObservation.getIronSupplement();
        if(ironSupplement == null){
            summary.setText(R.string.prenatal_none);
            Log.d(TAG, "empty iron supplement");
        }else{
            StringBuilder displayText = new StringBuilder();
            displayText.append("Service Source: ");
            if(ironSupplement.getServiceSource() == DrugServiceSource.LOCAL_HEALTH_CENTER){
                displayText.append("Local Health Center");
            }else if(ironSupplement.getServiceSource() == DrugServiceSource.OTHER_GOVERNMENT_FACILITY){
                displayText.append("Other Government Facility");
            }else if(ironSupplement.getServiceSource() == DrugServiceSource.PRIVATE_DONOR){
                displayText.append("Private Donor");
            }else if(ironSupplement.getServiceSource() == DrugServiceSource.BUYING_AT_OWN_EXPENSE){
                displayText.append("Buying at Own Expense");
            }else if(ironSupplement.getServiceSource() == DrugServiceSource.SPECIAL_ACTIVITY){
                displayText.append("Special Activity");
            }

            displayText.append("\nDrug Formulary: ");
            if(ironSupplement.getFormulary() != null) {
                int formulary_position = LookupSpinnerIronDrugFormulary.getPosition(ironSupplement.getFormulary());
                displayText.append(this.getResources().getStringArray(R.array.iron_drug_formulary)[formulary_position]);
            }

            displayText.append("\nQuantity: ");
            displayText.append(ironSupplement.getQuantity() != null ? ironSupplement.getQuantity() : "");

            displayText.append("\nRemarks: ");
            displayText.append(ironSupplement.getRemarks() != null ? ironSupplement.getRemarks() : "");
            summary.setText(displayText);
        }
    }

    /**
     * Same layout as the iron summary, with only service source and remarks.
     */
    public void updateVitaminASupplement(){
        TextView summary = (TextView) findViewById(R.id.prenatal_summary_vitamin_a_supplement);
        PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = prenatalCheckupObservation.getVitaminASupplement();
        if(vitaminASupplement == null ){
            summary.setText(R.string.prenatal_none);
        }else{
            StringBuilder displayText = new StringBuilder();
            displayText.append("Service Source: ");
            if(vitaminASupplement.getServiceSource() == DrugServiceSource.LOCAL_HEALTH_CENTER){
                displayText.append("Local Health Center");
            }else if(vitaminASupplement.getServiceSource() == DrugServiceSource.OTHER_GOVERNMENT_FACILITY){
                displayText.append("Other Government Facility");
            }else if(vitaminASupplement.getServiceSource() == DrugServiceSource.PRIVATE_DONOR){
                displayText.append("Private Donor");
            }else if(vitaminASupplement.getServiceSource() == DrugServiceSource.BUYING_AT_OWN_EXPENSE){
                displayText.append("Buying at Own Expense");
            }else if(vitaminASupplement.getServiceSource() == DrugServiceSource.SPECIAL_ACTIVITY){
                displayText.append("Special Activity");
            }

            displayText.append("\nRemarks: ");
            displayText.append(vitaminASupplement.getRemarks() != null ? vitaminASupplement.getRemarks() : "");
            summary.setText(displayText);
        }
    }

    /**
     * The date and visit type are left alone when null, but the checkboxes and remarks are always
     * written. Once attachPrenatalInterfaceListeners has run, these setters feed back through its
     * listeners. setText stores the text again, so a null remark becomes an empty string in the
     * model, and a checkbox that changes state stores false for a null flag.
     */
    public void updatePrenatalGeneral(){
        if(prenatalCheckupObservation.getVisitDate() != null) {
            Button date = (Button) findViewById(R.id.form_date);
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
            date.setText(df.format(prenatalCheckupObservation.getVisitDate()));
        }
        if(prenatalCheckupObservation.getVisitType() != null) {
            Spinner visitTypeSpinner = (Spinner) findViewById(R.id.form_visit_type);

            int position = LookupSpinnerPrenatalVisitType.getPosition(prenatalCheckupObservation.getVisitType());
            visitTypeSpinner.setSelection(position);
        }

        CheckBox nutritionalStatus = (CheckBox) findViewById(R.id.form_nutritionally_at_risk);
        if(prenatalCheckupObservation.isNutritionallyAtRisk() != null){
            nutritionalStatus.setChecked(prenatalCheckupObservation.isNutritionallyAtRisk());
        }else{
            nutritionalStatus.setChecked(false);
        }

        CheckBox seePhysician = (CheckBox) findViewById(R.id.form_patient_needs_to_see_physician);
        if(prenatalCheckupObservation.isPatientNeedsToSeePhysician() != null){
            seePhysician.setChecked(prenatalCheckupObservation.isPatientNeedsToSeePhysician());
        }else{
            seePhysician.setChecked(false);
        }

        EditText otherFindings = (EditText) findViewById(R.id.form_prenatal_other_findings_and_remarks);
        if(prenatalCheckupObservation.getOtherFindingsAndRemarks() != null){
            otherFindings.setText(prenatalCheckupObservation.getOtherFindingsAndRemarks());
        }else{
            otherFindings.setText("");
        }
    }

    /**
     * Opens the local new-patient dialog with the asking record type's enum name under
     * "record_type".
     */
    @Override
    public void onNewPatientStandalone(RecordType recordType){
        DialogFragment newPatientDialog = new StandaloneNewPatientDialog();
        Bundle bundle = new Bundle();
        bundle.putString("record_type", recordType.name());
        Log.i(TAG, "new local patient for record type: " + recordType.name());
        newPatientDialog.setArguments(bundle);
        newPatientDialog.show(getFragmentManager(), null);
    }

    /**
     * selected.first is the local patient id and selected.second the name. Vital signs and
     * prenatal are saved at once with that id; ECG, EFM and partograph only attach the patient to
     * the view and refresh its buttons. Local ids must parse as integers, since the save tasks use
     * them as row positions in the patients query.
     */
    @Override
    public void confirmSelectLocalPatient(Pair<String, String> selected, RecordType from){
        Log.i(TAG, "selected local patient: " + selected.first + "," + selected.second + " for record type:" + from.name());
        if(from == RecordType.VITAL_SIGNS){
            // Reads the vital-signs form from the page through UiToModel and stamps it with the
            // current time as its save time.
            VitalSignsObservation vitalSigns = UiToModel.VitalSignsForm(this);
            vitalSigns.setPatientId(selected.first);
            Calendar calendar = Calendar.getInstance();
            vitalSigns.setDate(calendar.getTime());

            new SaveVitalSignsStandalone().execute(vitalSigns);
        }else if(from == RecordType.PRENATAL){
            prenatalCheckupObservation.setPatientId(selected.first);
            new SavePrenatalStandalone().execute(prenatalCheckupObservation);
        }else if(from == RecordType.ECG){
            ecgTrace.setPatientId(selected.first);
            ecgTrace.setPatientName(selected.second);
            setECGcontrols(ecgTrace.isLooping());
        }else if(from == RecordType.EFM) {
            ctgTrace.setPatientId(selected.first);
            ctgTrace.setPatientName(selected.second);
            setEfmControls();
        }else if(from == RecordType.PARTOGRAPH){
            partographChart.setPatientId(selected.first);
            partographChart.setPatientName(selected.second);
            setPartographControls();
        }
    }

    /**
     * Stores the date picked in SetDateDialog and shows it in the same long US form that
     * attachPrenatalInterfaceListeners uses.
     */
    @Override
    public void confirmDate(Date date){
        prenatalCheckupObservation.setVisitDate(date);
        Button button = (Button) findViewById(R.id.form_date);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
        button.setText(df.format(date));
    }

    /**
     * Starts a fresh form dated now with visit type CLINIC_PRIMARY_CARE, then redraws.
     * updatePrenatal moves the spinner to that type and clears the checkboxes and remarks.
     */
    @Override
    public void confirmDiscardPrenatal(){
        prenatalCheckupObservation = new PrenatalCheckupObservation();
        prenatalCheckupObservation.setVisitDate(Calendar.getInstance().getTime());
        prenatalCheckupObservation.setVisitType(PrenatalVisitType.CLINIC_PRIMARY_CARE);
        updatePrenatal();
    }

    /**
     * Creates the vitamin A entry on its first confirmation, then overwrites both fields on each
     * one.
     */
    @Override
    public void confirmVitaminASupplement(DrugServiceSource serviceSource, String remarks){
        PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = prenatalCheckupObservation.getVitaminASupplement();
        if(vitaminASupplement == null){
            vitaminASupplement = new PrenatalCheckupObservation.VitaminASupplement();
            prenatalCheckupObservation.setVitaminASupplement(vitaminASupplement);
        }

        vitaminASupplement.setServiceSource(serviceSource);
        vitaminASupplement.setRemarks(remarks);
        updateVitaminASupplement();
    }

    /**
     * Same for iron: the entry is created once, and all four fields are replaced on each
     * confirmation.
     */
    @Override
    public void confirmIronSupplement(DrugServiceSource serviceSource, IronDrugFormulary ironDrugFormulary, Integer quantity, String remarks){
        PrenatalCheckupObservation.IronSupplement ironSupplement = prenatalCheckupObservation.getIronSupplement();
        if(ironSupplement == null){
            ironSupplement = new PrenatalCheckupObservation.IronSupplement();
            prenatalCheckupObservation.setIronSupplement(ironSupplement);
        }

        ironSupplement.setServiceSource(serviceSource);
        ironSupplement.setFormulary(ironDrugFormulary);
        ironSupplement.setQuantity(quantity);
        ironSupplement.setRemarks(remarks);
        updateIronSupplement();
    }

    /**
     * The other-condition text is updated only when OTHER is in the new list. Otherwise the old
     * text stays in the model, though neither the summary nor onEditPrenatalNewMedicalConditions
     * shows it without OTHER.
     */
    @Override
    public void confirmNewMedicalConditions(List<PrenatalNewMedicalCondition> newMedicalConditions, String other){
        prenatalCheckupObservation.setNewMedicalConditions(newMedicalConditions);
        if(newMedicalConditions.contains(PrenatalNewMedicalCondition.OTHER)){
            prenatalCheckupObservation.setOtherNewMedicalCondition(other);
        }
        updatePrenatalNewMedicalConditions();
    }

    /**
     * Replaces the whole list, which may be empty; updatePrenatalDangerSigns shows the none text
     * for an empty list.
     */
    @Override
    public void confirmDangerSigns(List<PrenatalDangerSign> dangerSigns){
        prenatalCheckupObservation.setDangerSigns(dangerSigns);
        updatePrenatalDangerSigns();
    }

    /**
     * All four grips are replaced together, possibly with null, then redrawn.
     */
    @Override
    public void confirmLeopoldsManeuver(String fundal, String umbilical, String pawlicks, String pelvic){
        prenatalCheckupObservation.setFundalGrip(fundal);
        prenatalCheckupObservation.setUmbilicalGrip(umbilical);
        prenatalCheckupObservation.setPawlicksGrip(pawlicks);
        prenatalCheckupObservation.setPelvicGrip(pelvic);
        updatePrenatalLeopolds();
    }

    /**
     * Replaces the obstetric fields and redraws only that section.
     */
    @Override
    public void confirmObstetricExam(Integer fundic_height, Integer fhr, FhrLocation location, FhrPresentation presentation){
        prenatalCheckupObservation.setFundicHeight(fundic_height);
        prenatalCheckupObservation.setFetalHeartRate(fhr);
        prenatalCheckupObservation.setFhrLocation(location);
        prenatalCheckupObservation.setFhrPresentation(presentation);
        updatePrenatalObstetricSubsection();
    }

    /**
     * Handles picks from the remote queue dialogs, keyed by the context string set when each
     * dialog was opened. Queue ids are split on "=" and the part after it is used, so an id "x=42"
     * gives "42"; the id must contain "=" for index 1 to exist. The partograph case passes the id
     * unsplit to LoadPatientForPartographTask, and the labor-monitor case leaves the split to
     * LoadPatientForCtgTask.
     */
    @Override
    public void confirmSelectPatient(Pair<String, String> selected, String context){
        switch (context){
            case "labormonitor":
                Bundle bundle = new Bundle();
                bundle.putString("patient_id", selected.first);
                bundle.putString("patient_name", selected.second);
                // A previous CTG load still running is cancelled so that its result cannot arrive
                // after this one's.
                if(ctgTask != null && !ctgTask.isCancelled()){
                    ctgTask.cancel(true);
                }
                ctgTask = new LoadPatientForCtgTask();
                ctgTask.execute(bundle);
                break;
            case "partograph":
                Bundle bundle2 = new Bundle();
                bundle2.putString("patient_id", selected.first);
                bundle2.putString("patient_name", selected.second);
                if(partographTask != null && !partographTask.isCancelled()){
                    partographTask.cancel(true);
                }
                partographTask = new LoadPatientForPartographTask();
                partographTask.execute(bundle2);
                break;
            case "prenatal":
                prenatalCheckupObservation.setPatientId(selected.first.split("=")[1]);
                new SavePrenatalToCylavelTask().execute(prenatalCheckupObservation);
                break;
            case "vitalsigns":
                // The form is read now, after the patient is picked, so values edited while the
                // dialog was open are included.
                VitalSignsObservation vitalSignsObservation = UiToModel.VitalSignsForm(this);
                vitalSignsObservation.setPatientId(selected.first.split("=")[1]);
                Calendar calendar = Calendar.getInstance();
                vitalSignsObservation.setDate(calendar.getTime());
                if(vitalSignsToCylavelTask != null){
                    vitalSignsToCylavelTask.cancel(true);
                }
                vitalSignsToCylavelTask = new SaveVitalSignsToCylavelTask();
                vitalSignsToCylavelTask.execute(vitalSignsObservation);
                break;
            case "ecg":
                ecgTrace.setPatientId(selected.first.split("=")[1]);
                ecgTrace.setPatientName(selected.second);
                setECGcontrols(ecgTrace.isLooping());
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the chart note with the dialog's "edit_note" text, empty when absent, and redraws.
     */
    @Override
    public void confirmNewChartNoteDialog(Bundle bundle){
        String partograph_chart_note = bundle.getString("edit_note", "");

        partographChart.setPatientNote(partograph_chart_note);
        partographChart.update();
    }

    /**
     * Drawing, file writing and database updates for the export run off the UI thread in
     * ExportImageTask.
     */
    @Override
    public void confirmExportImage(Bundle bundle){
        new ExportImageTask().execute(bundle);
    }

    /**
     * Discarding the partograph does exactly what discarding the CTG does: both are cleared.
     */
    @Override
    public void confirmDiscardPartograph(){
        confirmDiscardCTG();
    }

    /**
     * Clears the chart and the trace, redraws each once, and refreshes both pages' buttons. Both
     * discard dialogs lead here, so partograph and CTG data are always dropped together.
     */
    @Override public void confirmDiscardCTG() {
        partographChart.clear();
        partographChart.update();
        setPartographControls();

        ctgTrace.clearAll();
        ctgTrace.updateOnce();
        setEfmControls();
    }

    /**
     * Clears the ECG data and redraws it once; the buttons are then set from the trace's patient
     * name and looping state.
     */
    @Override public void confirmDiscardECG() {
        ecgTrace.clearAll();
        ecgTrace.updateOnce();
        setECGcontrols(ecgTrace.isLooping());
    }

    /**
     * The new hour is added to the chart and drawn before any save, so it stays visible even when
     * no patient is set. With a patient, the external path sends just this record. The local path
     * sends a bundle with KEY_SAVE_ALL false, so SavePartographStandalone inserts only the last
     * observation, the one added here.
     */
    @Override
    public void confirmNewRecord(LaborMonitoringObservation record){
        partographChart.getLaborMonitoringObservations().add(record);
        partographChart.update();

        if(!partographChart.getPatientId().isEmpty()){
            Bundle bundle = new Bundle();
            bundle.putBoolean(SavePartographStandalone.KEY_SAVE_ALL, false);
            if(useExternalEmr) {
                record.setPatientId(partographChart.getPatientId());
                new SavePartographToCylavel().execute(record);
            }else {
                new SavePartographStandalone().execute(bundle);
            }
        }else {
            Toast.makeText(getApplicationContext(), "Record not saved. Please identify the patient first.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A named patient shows as "name / age / sex" and enables the note, new-hour, export and
     * discard buttons. An empty name shows the unidentified label and disables them.
     * getPatientName must not be null here.
     */
    private void setPartographControls(){

        if(partographChart != null){
            Button patient = (Button) findViewById(R.id.control_patient_identity_partograph);
            String patient_string = partographChart.getPatientName();
            Button addnote = (Button) findViewById(R.id.control_add_note);
            Button newMonitoringHour = (Button) findViewById(R.id.control_new_monitoring_hour);
            Button exportImage = (Button) findViewById(R.id.control_export_partograph);
            Button discard = (Button) findViewById(R.id.control_discard_partograph);

            if(patient_string.equals("")){
                patient.setText(R.string.unidentified_patient);
                addnote.setEnabled(false);
                newMonitoringHour.setEnabled(false);
                exportImage.setEnabled(false);
                discard.setEnabled(false);

            }else{
                patient_string += " / " + partographChart.getPatientAge();
                patient_string += " / " + partographChart.getPatientSex();
                patient.setText(patient_string);
                addnote.setEnabled(true);
                newMonitoringHour.setEnabled(true);
                exportImage.setEnabled(true);
                discard.setEnabled(true);
            }

        }

    }

    /**
     * Same as setPartographControls for the EFM page, except that a null name also counts as
     * unidentified.
     */
    private void setEfmControls(){
        if(ctgTrace != null) {
            Button patient = (Button) findViewById(R.id.control_patient_identity_labor_monitoring);
            String patient_string = ctgTrace.getPatientName();
            Button start = (Button) findViewById(R.id.control_start_ctg);
            Button save = (Button) findViewById(R.id.control_save_ctg);
            Button discard = (Button) findViewById(R.id.control_discard_ctg);

            if (patient_string != null && !patient_string.equals("")) {
                patient_string += " / " + ctgTrace.getPatientAge();
                patient_string += " / " + ctgTrace.getPatientSex();
                patient.setText(patient_string);
                start.setEnabled(true);
                save.setEnabled(true);
                discard.setEnabled(true);

            } else {
                patient.setText(R.string.unidentified_patient);
                start.setEnabled(false);
                save.setEnabled(false);
                discard.setEnabled(false);
            }
        }
    }

    /////////////////////////////////////////////////////////
    // Partograph
    /////////////////////////////////////////////////////////

    public void onAddPartographNote(View view){
        // The note dialog starts from the template string, or from the existing note when there is
        // one; confirmNewChartNoteDialog stores the edit.
        DialogFragment chartNote = new NewChartNoteDialog();
        Bundle bundle = new Bundle();
        bundle.putString("template", getString(R.string.template_partograph_chart_note));

        if(!partographChart.getPatientNote().isEmpty()){
            bundle.putString("template", partographChart.getPatientNote());
        }

        chartNote.setArguments(bundle);
        chartNote.show(getFragmentManager(), null);

    }

    /**
     * Tells the dialog the date of the first observation and the hours in active labor of the last
     * one, or an empty string and 0 when there are none. The dialog is kept in newPartographDialog
     * so the receiver thread can fill its live readings.
     */
    public void onAddNewPartograph(View view){
        newPartographDialog = new NewPartographDialog();
        Bundle bundle = new Bundle();
        int size = partographChart.getLaborMonitoringObservations().size();
        String first_record = "";
        Integer latest_hour = 0;
        if(size > 0){
            // Formatted in the device's default locale, unlike the prenatal dates, which use the
            // US locale.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            first_record = dateFormat.format(partographChart.getLaborMonitoringObservations().get(0).getDateTime());
            latest_hour = partographChart.getLaborMonitoringObservations().get(size-1).getHoursInActiveLabor();
        }
        bundle.putString("first", first_record);
        bundle.putInt("latest_hr", latest_hour);
        newPartographDialog.setArguments(bundle);
        newPartographDialog.show(getFragmentManager(), null);
    }

    /**
     * Exports one view as a PNG in three steps. onPreExecute disables whichever of the three
     * export buttons exist. doInBackground draws the chosen view into a bitmap, writes it to a
     * fixed folder on external storage and, in local mode, records it and updates usage.
     * onPostExecute restores the buttons, posts a notification and may start an upload. AsyncTask
     * makes the fields set in doInBackground visible to onPostExecute.
     */
    public class ExportImageTask extends AsyncTask<Bundle, Void, Boolean>{

        private Bitmap image;
        private String filenameComplete;
        private File savedFile;
        private String patientId;
        private CylavelInterfaceHelperOne.ImageType imageType;
        private boolean uploadImage = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only buttons on pages the pager keeps alive are found; the others are null and
            // skipped.
            Button exportPartographButton = (Button) findViewById(R.id.control_export_partograph);
            if(exportPartographButton != null) {
                exportPartographButton.setEnabled(false);
                exportPartographButton.setText(R.string.image_exporting);
            }
            Button saveCtgButton = (Button) findViewById(R.id.control_save_ctg);
            if(saveCtgButton != null) {
                saveCtgButton.setEnabled(false);
                saveCtgButton.setText(R.string.image_saving);
            }
            Button saveEcgButton = (Button) findViewById(R.id.control_save_ecg);
            if(saveEcgButton != null) {
                saveEcgButton.setEnabled(false);
                saveEcgButton.setText(R.string.image_saving);
            }

        }

        @Override
        protected Boolean doInBackground(Bundle... bundles) {
            // A missing filename becomes "untitled"; KEY_UPLOAD decides later whether
            // onPostExecute uploads the image.
            String filename = bundles[0].getString(ExportImageDialog.KEY_FILENAME, "untitled");
            uploadImage = bundles[0].getBoolean(ExportImageDialog.KEY_UPLOAD, false);

            switch (bundles[0].getInt(ExportImageDialog.KEY_EXPORT_TYPE, 0)){
                case ExportImageDialog.EXPORT_PARTOGRAPH:
                    imageType = CylavelInterfaceHelperOne.ImageType.PARTOGRAPH;
                    // At four bytes per pixel, the 1802 by 2152 bitmap takes 1802 × 2152 × 4 =
                    // 15,511,616 bytes, about 15.5 MB. It stays in the image field for a possible
                    // upload. The chart is drawn into it at scale 2.0.
                    image = Bitmap.createBitmap(1802, 2152, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(image);


                    patientId = partographChart.getPatientId();
                    StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());

                    UsageReportWriter usage = new UsageReportWriter();
                    Calendar calendar = Calendar.getInstance();
                    usage.setDate(calendar.getTime());
                    usage.readCsvFile();
                    usage.incrementCaseLM();


                    // The patient id is used as a 1-based row position in the patients query. Id 5
                    // reads the fifth row returned, and columns 2 and 3 are passed as age and sex.
                    // For the partograph, usage is written only when a local patient is set.
                    if(!useExternalEmr && !patientId.isEmpty()) {
                        SQLiteDatabase dbReader = mDbHelper.getReadableDatabase();
                        String selectQuery = "SELECT  * FROM patients";
                        Cursor c = dbReader.rawQuery(selectQuery, null);
                        c.moveToPosition(Integer.parseInt(patientId)-1);
                        usage.setAge(c.getString(2));
                        usage.updateSexStat(c.getString(3));
                        c.close();
                        UsageReportWriter.writeCsvFile();
                    }


                    partographChart.drawChart(canvas, 2.0F);


                    // mkdir's result is not checked; it returns false when the folder already
                    // exists. An existing file with the same name is overwritten, because
                    // FileOutputStream truncates it.
                    File folder = new File(Environment.getExternalStorageDirectory(), "RxBox Images");
                    folder.mkdir();
                    filenameComplete = filename + ".png";
                    savedFile = new File(folder, filenameComplete);
                    // try-with-resources closes the stream on both paths. PNG is lossless, so the
                    // quality argument 100 has no effect.
                    try (FileOutputStream out = new FileOutputStream(savedFile)) {
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write failure ends the task with false, which onPostExecute turns into
                        // the failure toast.
                        return false;
                    }
                    return true;

                case ExportImageDialog.EXPORT_CTG:
                    imageType = CylavelInterfaceHelperOne.ImageType.CTG;
                    // 2520 × 1574 × 4 = 15,865,920 bytes, about 15.9 MB for the CTG bitmap.
                    image = Bitmap.createBitmap(2520, 1574, Bitmap.Config.ARGB_8888);
                    Canvas canvas2 = new Canvas(image);

                    patientId = ctgTrace.getPatientId();

                    ctgTrace.drawChartOnPaper(canvas2, 2.0F, filename);

                    File folder2 = new File(Environment.getExternalStorageDirectory(), "RxBox Images");
                    folder2.mkdir();
                    filenameComplete = filename + ".png";
                    savedFile = new File(folder2, filenameComplete);
                    try (FileOutputStream out = new FileOutputStream(savedFile)) {
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // Marked saved as soon as the PNG is written, before the database row; the
                        // discard dialogs read this flag as ctg_saved.
                        ctgTrace.setWasSaved(true);
                        if(!useExternalEmr) {
                            StandaloneRecordsContract.DbHelper mDbHelper2 = new StandaloneRecordsContract.DbHelper(getApplicationContext());
                            SQLiteDatabase db2 = mDbHelper2.getWritableDatabase();

                            ContentValues ctg = new ContentValues();
                            // The local row stores the patient id, the save time in the contract's
                            // format, and the path of the file just written.
                            ctg.put("patient_id", ctgTrace.getPatientId());
                            SimpleDateFormat sdf = StandaloneRecordsContract.getDateTimeFormat();
                            Calendar cal = Calendar.getInstance();
                            ctg.put("date_time", sdf.format(cal.getTime()));
                            Log.d(TAG, "saved file: " + Uri.fromFile(savedFile).getPath());
                            ctg.put("file_path", Uri.fromFile(savedFile).getPath());
                            // insert returns the new row id, or -1 on failure; the value is only
                            // logged.
                            long new_ctg_id = db2.insert("ctg_images", "null", ctg);
                            Log.i(TAG, "inserted ctg id: " + new_ctg_id);
                            UsageReportWriter usage2 = new UsageReportWriter();
                            Calendar calendar2 = Calendar.getInstance();
                            usage2.setDate(calendar2.getTime());
                            usage2.readCsvFile();
                            usage2.incrementCaseLM();
                            // In this branch the CSV is written only when a patient is set, so
                            // without one the case increment is not stored. The ECG branch below
                            // writes it in both cases.
                            if(!patientId.isEmpty()) {
                                SQLiteDatabase dbReader2 = mDbHelper2.getReadableDatabase();
                                String selectQuery2 = "SELECT  * FROM patients";
                                Cursor c2 = dbReader2.rawQuery(selectQuery2, null);
                                // Same 1-based row lookup as in the partograph branch.
                                c2.moveToPosition(Integer.parseInt(patientId) - 1);
                                usage2.setAge(c2.getString(2));
                                usage2.updateSexStat(c2.getString(3));
                                c2.close();
                                UsageReportWriter.writeCsvFile();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;

                case ExportImageDialog.EXPORT_ECG:
                    imageType = CylavelInterfaceHelperOne.ImageType.ECG;
                    // Bitmap dimensions are doubled to 3528 × 1766 pixels, which take 3528 × 1766
                    // × 4 = 24,921,792 bytes, about 24.9 MB. The same multiplier goes to
                    // EcgExportUtils.
                    int density_multiplier = 2;
                    image = Bitmap.createBitmap(1764 * density_multiplier, 883 * density_multiplier, Bitmap.Config.ARGB_8888);
                    Canvas canvas3 = new Canvas(image);

                    patientId = ecgTrace.getPatientId();

                    // EcgExportUtils receives the trace's lead data, marking typeface and gain;
                    // drawForPrinting then draws everything onto canvas3.
                    EcgExportUtils ecgExportUtils = new EcgExportUtils(ecgTrace.getEcg(),
                                                                       ecgTrace.getEcgV(),
                                                                       ecgTrace.getEcgaVR(),
                                                                       ecgTrace.getEcgaVL(),
                                                                       ecgTrace.getEcgaVF(),
                                                                       ecgTrace.getMarkingTypeFace(),
                                                                       ecgTrace.getGain(),
                                                                       density_multiplier,
                                                                       filename);

                    ecgExportUtils.drawForPrinting(canvas3);

                    File folder3 = new File(Environment.getExternalStorageDirectory(), "RxBox Images");
                    folder3.mkdir();
                    filenameComplete = filename + ".png";
                    savedFile = new File(folder3, filenameComplete);

                    try (FileOutputStream out = new FileOutputStream(savedFile)) {
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // Marked saved before the database row, as in the CTG branch; onDiscardECG
                        // reads this flag.
                        ecgTrace.setWasSaved(true);
                        if(!useExternalEmr) {

                            StandaloneRecordsContract.DbHelper mDbHelper2 = new StandaloneRecordsContract.DbHelper(getApplicationContext());
                            SQLiteDatabase db2 = mDbHelper2.getWritableDatabase();

                            ContentValues ecg2 = new ContentValues();
                            ecg2.put("patient_id", ecgTrace.getPatientId());

                            SimpleDateFormat sdf2 = StandaloneRecordsContract.getDateTimeFormat();
                            Calendar cal2 = Calendar.getInstance();
                            ecg2.put("date_time", sdf2.format(cal2.getTime()));
                            Log.d(TAG, "saved file: " + Uri.fromFile(savedFile).getPath());
                            ecg2.put("file_path", Uri.fromFile(savedFile).getPath());

                            long new_ecg_id2 = db2.insert("ecg_images", "null", ecg2);
                            Log.i(TAG, "inserted ecg id: " + new_ecg_id2);

                            UsageReportWriter usage3 = new UsageReportWriter();
                            Calendar calendar3 = Calendar.getInstance();
                            usage3.setDate(calendar3.getTime());
                            usage3.readCsvFile();
                            usage3.incrementCaseECG();
                            if(!patientId.isEmpty()) {
                                SQLiteDatabase dbReader3 = mDbHelper2.getReadableDatabase();
                                String selectQuery3 = "SELECT  * FROM patients";
                                Cursor c3 = dbReader3.rawQuery(selectQuery3, null);
                                c3.moveToPosition(Integer.parseInt(patientId) - 1);
                                usage3.setAge(c3.getString(2));
                                usage3.updateSexStat(c3.getString(3));
                                c3.close();
                            }
                            // Written whether or not a patient was set, unlike the CTG branch.
                            UsageReportWriter.writeCsvFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
            }
            // An unknown export type draws nothing and reports failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Restores all three buttons that exist, whichever page started the export, using
            // fixed labels in place of the texts shown during export.
            super.onPostExecute(aBoolean);
            Button exportPartographButton = (Button) findViewById(R.id.control_export_partograph);
            if(exportPartographButton != null) {
                exportPartographButton.setEnabled(true);
                exportPartographButton.setText("Export Image");
            }
            Button saveCtgButton = (Button) findViewById(R.id.control_save_ctg);
            if(saveCtgButton != null) {
                saveCtgButton.setEnabled(true);
                saveCtgButton.setText("Save");
            }
            Button saveEcgButton = (Button) findViewById(R.id.control_save_ecg);
            if(saveEcgButton != null) {
                saveEcgButton.setEnabled(true);
                saveEcgButton.setText("Save");
            }

            if(aBoolean){
                Toast.makeText(getApplicationContext(), "Image exported", Toast.LENGTH_LONG).show();
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.ic_action_collection)
                                .setContentTitle("RxBox Image Exported")
                                .setContentText(filenameComplete);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(savedFile), "image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(),
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent( resultPendingIntent );
                mBuilder.setAutoCancel(true);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // mId allows you to update the notification later on.
                int mNotificationId = 1;
                // The fixed id 1 means each export replaces the previous export's notification.
                // Request code 0 with FLAG_UPDATE_CURRENT makes the earlier PendingIntent carry
                // the new file.
                mNotificationManager.notify(mNotificationId , mBuilder.build());

                // Uploads happen only in external mode and only when the dialog asked for one; the
                // bitmap and patient id kept in fields are handed to the upload task.
                if(useExternalEmr && uploadImage) {
                    UploadImageToCylavelTask task = new UploadImageToCylavelTask(patientId, imageType);
                    task.execute(image);
                }

            }else{
                Toast.makeText(getApplicationContext(), "Failed to export image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads one bitmap for the patient and image type captured at construction. The boolean from
     * cylavelHelper.createImage goes straight to the success or failure toast.
     */
    private class UploadImageToCylavelTask extends AsyncTask<Bitmap, Void, Boolean>{
        CylavelInterfaceHelperOne.ImageType imageType;
        String patientId;

        public UploadImageToCylavelTask(String patientId, CylavelInterfaceHelperOne.ImageType imageType){
            this.imageType = imageType;
            this.patientId = patientId;
        }
        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            return cylavelHelper.createImage(bitmaps[0], patientId, imageType);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(aBoolean){
                Toast.makeText(getApplicationContext(), "Successfully Uploaded", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to Upload", Toast.LENGTH_LONG).show();
            }
        }
    }

    /////////////////////////////////////////////////////////
    // ECG
    /////////////////////////////////////////////////////////
    public void onECGSettings(View view){
        // The dialog starts from the trace's current gain, filter and notch indexes; the chosen
        // values return through setEcgNewSettings.
        DialogFragment ecgSettingsDialog = new EcgSettingsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("gain", ecgTrace.getGain());
        bundle.putInt("filter", ecgTrace.getFilter());
        bundle.putInt("notch", ecgTrace.getNotch());

        ecgSettingsDialog.setArguments(bundle);
        ecgSettingsDialog.show(getFragmentManager(), null);
    }

    /**
     * Runs after each port opens. It sends the SET_ECG_DEFAULTS byte, stores gain 2, filter 0 and
     * notch 1 in the trace, then sends those settings explicitly through sendEcgBoardSettings.
     * Gain index 2 selects the third entry of the ecg_gain array for the label.
     */
    @Override
    public void setDefaultECGSettings(){
        if(serial_port_set) {


            byte[] message = String.valueOf(RxboxProtocol.SET_ECG_DEFAULTS).getBytes();
            mSerialIoManager.writeAsync(message);

            ecgTrace.setGain(2);
            ecgTrace.setFilter(0);
            ecgTrace.setNotch(1);

            TextView display_ecg_gain = (TextView) findViewById(R.id.display_ecg_gain);
            if(display_ecg_gain != null) {
                display_ecg_gain.setText(getResources().getStringArray(R.array.ecg_gain)[2]);
            }

            sendEcgBoardSettings();
        }
    }

    /**
     * Settings are stored in the trace and sent only while a port is open; otherwise the trace
     * keeps its old values and a toast is shown.
     */
    @Override
    public void setEcgNewSettings(int gain, int filter, int notch){
        if(serial_port_set) {
            ecgTrace.setGain(gain);
            ecgTrace.setFilter(filter);
            ecgTrace.setNotch(notch);

            sendEcgBoardSettings();
        }else{
            Toast.makeText(getApplicationContext(), "RxBox module was not detected", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends 'p'. The receiver thread calls it, through the UI thread, for each type 14 packet
     * before resending the settings.
     */
    private void sendEcgBoardResetAcknowledgement(){

        if(serial_port_set) {
            byte[] message = String.valueOf('p').getBytes();
            mSerialIoManager.writeAsync(message);
        }
    }

    /**
     * Encodes the trace's gain, filter and notch into one command string. Gain 0 to 3 adds three
     * letters, for example "hlF" for gain 0; filter 0 to 3 adds 'a' to 'd'; notch 0 to 2 adds 'e'
     * to 'g'; 'J' ends the string. The defaults 2, 0 and 1 give "jnHafJ". Out-of-range values fall
     * back to those same letters, but the label lookup needs the gain within ecg_gain's bounds. It
     * must run on the UI thread, since it updates a TextView.
     */
    private void sendEcgBoardSettings(){

        if(serial_port_set) {

            TextView display_ecg_gain = (TextView) findViewById(R.id.display_ecg_gain);
            if(display_ecg_gain != null) {
                display_ecg_gain.setText(getResources().getStringArray(R.array.ecg_gain)[ecgTrace.getGain()]);
            }

            String instruction = "";
            switch (ecgTrace.getGain()) {
                case 0:
                    instruction += String.valueOf('h') + String.valueOf('l') + String.valueOf('F');
                    break;
                case 1:
                    instruction += String.valueOf('i') + String.valueOf('m') + String.valueOf('G');
                    break;
                case 2:
                    instruction += String.valueOf('j') + String.valueOf('n') + String.valueOf('H');
                    break;
                case 3:
                    instruction += String.valueOf('k') + String.valueOf('o') + String.valueOf('I');
                    break;
                default:
                    instruction += String.valueOf('j') + String.valueOf('n') + String.valueOf('H');
                    break;
            }

            switch (ecgTrace.getFilter()) {
                case 0:
                    instruction += String.valueOf('a');
                    break;
                case 1:
                    instruction += String.valueOf('b');
                    break;
                case 2:
                    instruction += String.valueOf('c');
                    break;
                case 3:
                    instruction += String.valueOf('d');
                    break;
                default:
                    instruction += String.valueOf('a');
                    break;
            }

            switch (ecgTrace.getNotch()) {
                case 0:
                    instruction += String.valueOf('e');
                    break;
                case 1:
                    instruction += String.valueOf('f');
                    break;
                case 2:
                    instruction += String.valueOf('g');
                    break;
                default:
                    instruction += String.valueOf('f');
                    break;
            }

            instruction += String.valueOf('J');

            mSerialIoManager.writeAsync(instruction.getBytes());
        }
    }


    /////////////////////////////////////////////////////////
    // Module receiver service
    /////////////////////////////////////////////////////////

    private class ModuleReceiverInterface implements Runnable{

        /**
         * Read on the receiver thread and written from the UI thread; the synchronized accessors
         * make cleanupModule's false visible to the loop.
         */
        private boolean looping = false;
        /**
         * The read end of the pipe that mListener.onNewData fills.
         */
        private PipedReader reader;



        public ModuleReceiverInterface(PipedReader pipe){
            this.reader = pipe;
        }

        public synchronized boolean isLooping() {
            return looping;
        }

        public synchronized void setLooping(boolean running){
            this.looping = running;
        }

        /**
         * Frames the byte stream into packets and dispatches them by type. A byte with bit 7 clear
         * starts a packet, and RxboxProtocol.lengthOfPacket gives its full length. Following bytes
         * with bit 7 set fill it; when it is full, restoreBitSeven rebuilds it and packet[0]
         * selects the handler. All UI work is posted with runOnUiThread. The loop ends when
         * looping is false and the current read returns, normally through the
         * InterruptedIOException caught below.
         */
        @Override
        public void run() {

            int data_read = 0;

            // At most ten bytes are kept, so lengthOfPacket must return no more than ten for any
            // header.
            int[] packet = new int[10];
            int packet_max_length = 0;
            int packet_length = 0;
            // Holds one blood-pressure message assembled from packet types 52 to 57, seven bytes
            // each at offsets 0, 7, 14, 21, 28 and 35, for 6 × 7 = 42 bytes. It persists across
            // packets until type 57 parses it, and type 50 reads from it too.
            int[] message_bp = new int[42];
            // The throttle clocks start at thread start. The first pulse-oximeter display
            // therefore waits one second, the first fetal display half a second, and the first
            // fetal usage check two seconds.
            long lastSPO2 = System.currentTimeMillis();
            long lastFM = System.currentTimeMillis();
            long lastFHRUsage = System.currentTimeMillis();
            // Previous sensor states start at 0, so a sensor already connected when the thread
            // starts counts as one use on its first packet.
            int pulsePreviousState = 0;
            int tempPreviousState = 0;
            int fhrPreviousState = 0;

            while (isLooping()) {
                try {
                    do {
                        // read() blocks until a character arrives. A -1 would only mean the write
                        // end has closed, and the loop then reads again.
                        data_read = reader.read();
                    } while (data_read == -1);

                    // Keeps the value in 0 to 255, the range onNewData writes into the pipe.
                    data_read = data_read & 0xFF;

                    if(!RxboxProtocol.readBit(data_read, 7)) {
                        // bit 7 cleared marks the first byte of a new packet
                        packet_max_length = RxboxProtocol.lengthOfPacket(data_read);
                        packet[0] = data_read;
                        packet_length = 1;

                    }else{

                        if(packet_length < packet_max_length) {
                            // Continuation bytes beyond the expected length are ignored.
                            packet[packet_length] = data_read;
                            packet_length++;
                        }
                    }

                    // A packet is dispatched once packet_length reaches the expected length; a
                    // header whose length comes back as 0 never dispatches.
                    if(packet_length >= packet_max_length && packet_max_length > 0){
                        // Fields are read only from the array restoreBitSeven returns.
                        packet = RxboxProtocol.restoreBitSeven(packet);

                        switch (packet[0]){
                            case 1: {
                                float read_lead_i = packet[3] - 127;
                                float read_lead_ii = packet[2] - 127;
                                float read_lead_v1 = packet[4] - 127;

                                if(ecgTrace.isLooping()) {
                                    ecgTrace.addECGP1(read_lead_i, read_lead_ii, read_lead_v1);
                                }

                                break;
                            }
                            case 2: {
                                float ecg_i = packet[3] - 127;
                                float ecg_ii = packet[2] - 127;
                                float ecg_v1 = packet[4] - 127;

                                if(ecgTrace.isLooping()) {
                                    ecgTrace.addECGP1(ecg_i, ecg_ii, ecg_v1);
                                }

                                break;
                            }
                            case 4: {
                                // Heart rate and respiration rate are 16-bit values with the high
                                // byte second. For example, packet[2] = 72 and packet[3] = 0 give
                                // 72, while packet[3] = 1 would add 256.
                                final int heart_rate = packet[3] << 8 | packet[2];
                                final int respiration_rate = packet[5] << 8 | packet[4];

                                if(ecgTrace.isLooping()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            TextView display_hr = (TextView) findViewById(R.id.display_ecg_heart_rate);
                                            TextView display_rr = (TextView) findViewById(R.id.display_ecg_respiration_rate);
                                            if (display_hr != null) {
                                                // A heart rate above 300 or a respiration rate above
                                                // 120 shows "--". Only the heart-rate view is
                                                // null-checked before both are written.
                                                if (heart_rate > 300) {
                                                    display_hr.setText("--");
                                                } else {
                                                    display_hr.setText(String.valueOf(heart_rate));
                                                }
                                                if (respiration_rate > 120) {
                                                    display_rr.setText("--");
                                                } else {
                                                    display_rr.setText(String.valueOf(respiration_rate));
                                                }
                                            }
                                        }
                                    });
                                }

                                break;
                            }
                            case 9: {
                                int cm_proc = packet[2];
                                break;
                            }
                            // Type 14 only acknowledges and resends the current ECG settings. Both
                            // steps are posted to the UI thread because sendEcgBoardSettings
                            // updates a TextView, and the acknowledgement goes first.
                            case 14:

                                runOnUiThread(new Runnable(){
                                    public void run()
                                    {

                                        sendEcgBoardResetAcknowledgement();
                                        sendEcgBoardSettings();

                                    }
                                });

                                break;
                            case 17: {
                                int msb_temp = packet[4];
                                int lsb_temp = packet[3];
                                int data_status = packet[2];

                                //reconstruct temperature
                                msb_temp = msb_temp << 8 | lsb_temp;
                                // Tenths of a degree: packet[4] = 1 and packet[3] = 109 give 256 +
                                // 109 = 365, shown as 36.5.
                                final float temp_final = ((float) msb_temp) / 10;

                                //bit 0 cleared: sensor connected
                                boolean connectedTemp;
                                if(!RxboxProtocol.readBit(data_status, 0)){
                                    connectedTemp = true;
                                }else{
                                    connectedTemp = false;
                                }

                                int temp_current_state = 0;

                                final boolean connected_t = connectedTemp;
                                if(connectedTemp)
                                    temp_current_state = 1;

                                // Counts a use only on a change from disconnected to connected: 1
                                // - 0 = 1 counts, while 1 - 1, 0 - 1 and 0 - 0 do not.
                                if(temp_current_state - tempPreviousState > 0){
                                    UsageReportWriter usage = new UsageReportWriter();
                                    Calendar calendar = Calendar.getInstance();
                                    usage.setDate(calendar.getTime());
                                    usage.readCsvFile();
                                    usage.incrementTempuse();
                                    UsageReportWriter.writeCsvFile();
                                }
                                tempPreviousState = temp_current_state;

                                // The same reading goes to the vital-signs page, to the second
                                // temperature display, and to the new-hour dialog when it is
                                // resumed.
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        TextView temp_display_1 = (TextView) findViewById(R.id.display_temperature);
                                        if(temp_display_1 != null) {
                                            if(connected_t) {
                                                temp_display_1.setText(temp_final+" C");
                                            }else{
                                                temp_display_1.setText("--");
                                            }
                                        }
                                        TextView temp_display_2 = (TextView) findViewById(R.id.vital_signs_display_temperature);
                                        if(temp_display_2 != null) {
                                            if (connected_t) {
                                                temp_display_2.setText(temp_final+" C");
                                            } else {
                                                temp_display_2.setText("--");
                                            }
                                        }

                                        if(newPartographDialog != null && newPartographDialog.isResumed()) {
                                            temp_display_2 = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_temperature);

                                            if (temp_display_2 != null) {
                                                if (connected_t) {
                                                    temp_display_2.setText(temp_final+" C");
                                                } else {
                                                    temp_display_2.setText("--");
                                                }
                                            }

                                        }
                                    }
                                });

                                break;
                            }
                            case 18: {
                                // Five further ECG samples, centred at 127 like types 1 and 2 and
                                // added only while the trace loops.
                                float ecg_v2 = packet[2] - 127;
                                float ecg_v3 = packet[3] - 127;
                                float ecg_v4 = packet[4] - 127;
                                float ecg_v5 = packet[5] - 127;
                                float ecg_v6 = packet[6] - 127;

                                if(ecgTrace.isLooping()) {
                                    ecgTrace.addECGP2(ecg_v2, ecg_v3, ecg_v4, ecg_v5, ecg_v6);
                                }
                                break;
                            }
                            case 19: {
                                int hl_lead = packet[2];
                                break;
                            }
                            case 33: {
                                boolean connectedSpO2;

                                int read_connection = packet[4];
                                // Holds only the low seven bits. The step below moves bit 6 of the
                                // connection byte (0x40) up to 0x80 and ORs it in, so a connection
                                // byte of 0x40 with packet[5] = 16 gives 128 + 16 = 144.
                                int read_pulse_rate = packet[5];
                                int read_oxygen_saturation = packet[6];

                                //bit 4 cleared: finger or probe detected
                                if(!RxboxProtocol.readBit(read_connection, 4)){
                                    connectedSpO2 = true;
                                }else{
                                    connectedSpO2 = false;
                                }

                                //reconstruct pulse rate
                                read_pulse_rate = ((read_connection & 0x40) << 1) | read_pulse_rate;

                                int pulseCurrentState = 0;

                                if(connectedSpO2)
                                    pulseCurrentState = 1;

                                // The usage edge is checked on every type 33 packet; only the
                                // display below is throttled.
                                if (pulseCurrentState-pulsePreviousState>0){
                                    UsageReportWriter usage = new UsageReportWriter();
                                    Calendar calendar = Calendar.getInstance();
                                    usage.setDate(calendar.getTime());
                                    usage.readCsvFile();
                                    usage.incrementPulseOxuse();
                                    UsageReportWriter.writeCsvFile();
                                }
                                pulsePreviousState = pulseCurrentState;

                                // Shows at most one reading per second; packets in between only
                                // update the usage state.
                                if(System.currentTimeMillis() - lastSPO2 >= 1000) {

                                    lastSPO2 = System.currentTimeMillis();

                                    final int pulseRate = read_pulse_rate;
                                    final int oximeter = read_oxygen_saturation;
                                    final boolean fingerDetected = connectedSpO2;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            TextView display_pulse_rate = (TextView) findViewById(R.id.display_pulse_rate);
                                            TextView display_oxygen_saturation = (TextView) findViewById(R.id.display_oxygen_saturation);
                                            if (display_pulse_rate != null) {
                                                if (fingerDetected) {
                                                    display_pulse_rate.setText(String.valueOf(pulseRate));
                                                    display_oxygen_saturation.setText(oximeter + " %");
                                                } else {
                                                    display_pulse_rate.setText("--");
                                                    display_oxygen_saturation.setText("--");
                                                }
                                            }

                                            // The vital-signs page holds a second oximeter panel
                                            // under vital_signs_pulse_oximeter with the same view
                                            // ids, so the ids are searched inside it separately.
                                            if (findViewById(R.id.vital_signs_pulse_oximeter) != null){
                                                display_pulse_rate = (TextView) findViewById(R.id.vital_signs_pulse_oximeter).findViewById(R.id.display_pulse_rate);
                                                display_oxygen_saturation = (TextView) findViewById(R.id.vital_signs_pulse_oximeter).findViewById(R.id.display_oxygen_saturation);

                                                if (display_pulse_rate != null) {
                                                    if (fingerDetected) {
                                                        display_pulse_rate.setText(String.valueOf(pulseRate));
                                                        display_oxygen_saturation.setText(oximeter + " %");
                                                    } else {
                                                        display_pulse_rate.setText("--");
                                                        display_oxygen_saturation.setText("--");
                                                    }
                                                }
                                            }

                                            // In the new-hour dialog each view is null-checked on
                                            // its own.
                                            if (newPartographDialog != null && newPartographDialog.isResumed()) {
                                                display_pulse_rate = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_pulse_rate);
                                                display_oxygen_saturation = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_oxygen_saturation);
                                                if (display_pulse_rate != null) {
                                                    if (fingerDetected) {
                                                        display_pulse_rate.setText(String.valueOf(pulseRate));
                                                    } else {
                                                        display_pulse_rate.setText("--");
                                                    }
                                                }
                                                if (display_oxygen_saturation != null) {

                                                    if (fingerDetected) {
                                                        display_oxygen_saturation.setText(oximeter + " %");
                                                    } else {
                                                        display_oxygen_saturation.setText("--");
                                                    }

                                                }
                                            }
                                        }
                                    });
                                }

                                break;
                            }
                            // Cuff pressure is taken from message_bp[1..3], three ASCII chars left
                            // there by the latest type 52 fragment, not from this packet.
                            // Integer.valueOf requires them to be digits, so nothing is shown
                            // before a type 52 fragment has filled them.
                            case 50: {
                                if(message_bp[1] == 0) {
                                    break;
                                }
                                // For example, '0', '8' and '5' in message_bp[1..3] build "085",
                                // which Integer.valueOf reads as 85 on the UI thread.
                                String current_cuff_pressure = "" + (char) message_bp[1];
                                current_cuff_pressure = current_cuff_pressure + (char) message_bp[2];
                                current_cuff_pressure = current_cuff_pressure + (char) message_bp[3];

                                String cp_string = "" + (char) message_bp[5];
                                String cp_string_2 = "" + (char) packet[2];

                                final String final_p = current_cuff_pressure;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ProgressBar bp = (ProgressBar) findViewById(R.id.display_progress_blood_pressure);
                                        if(bp != null) {
                                            bp.setProgress(Integer.valueOf(final_p));
                                        }

                                        if(newPartographDialog != null && newPartographDialog.isResumed()) {
                                            ProgressBar bp_new_partograph = (ProgressBar) newPartographDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                            if(bp_new_partograph != null) {
                                                bp_new_partograph.setProgress(Integer.valueOf(final_p));
                                            }else{
                                                // A resumed dialog that has no progress bar stops
                                                // the measurement instead.
                                                stopBPmeasurement();
                                            }
                                        }

                                        if(newBPDialog != null && newBPDialog.isResumed()) {
                                            ProgressBar bp_dialog = (ProgressBar) newBPDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                            if(bp_dialog != null) {
                                                bp_dialog.setProgress(Integer.valueOf(final_p));
                                            }else{
                                                stopBPmeasurement();
                                            }

                                        }

                                    }
                                });

                                break;
                            }
                            case 51: {
                                String nines = "" + (char) packet[3];
                                nines = nines + (char) packet[4];
                                nines = nines + (char) packet[5];

                                // Each type 51 packet is answered with the single byte 'q' while a
                                // port is open.
                                if(serial_port_set) {
                                    mSerialIoManager.writeAsync(String.valueOf('q').getBytes());
                                }

                                break;
                            }
                            case 52:
                                // Types 52 to 56 copy bytes 2 to 8 of the packet into their
                                // seven-byte slot; type 54, for example, fills message_bp[14..20].
                                // Packets of these types must be at least nine bytes long.
                                System.arraycopy(packet, 2, message_bp, 0, 7);
                                break;
                            case 53:
                                System.arraycopy(packet, 2, message_bp, 7, 7);
                                break;
                            case 54:
                                System.arraycopy(packet, 2, message_bp, 14, 7);
                                break;
                            case 55:
                                System.arraycopy(packet, 2, message_bp, 21, 7);
                                break;
                            case 56:
                                System.arraycopy(packet, 2, message_bp, 28, 7);
                                break;
                            case 57: {
                                // The last fragment completes the message, which is then read as
                                // ASCII characters at fixed offsets. Fields can cross fragment
                                // boundaries: the diastolic digits at 19 to 21 span the type 54
                                // and type 55 fragments. Earlier fragments are not cleared, so a
                                // missing fragment leaves the previous message's bytes in place.
                                System.arraycopy(packet, 2, message_bp, 35, 7);

                                String cp_string = "" + (char) message_bp[2];
                                String cp_string_2 = "" + (char) message_bp[5];

                                String cycle_period = "" + (char) message_bp[8];
                                cycle_period = cycle_period + (char) message_bp[9];

                                //error messages
                                String error_message = "" + (char) message_bp[12];
                                error_message += (char) message_bp[13];

                                //bp:systolic
                                String p_systole = "" + (char) message_bp[16];
                                p_systole = p_systole + (char) message_bp[17];
                                p_systole = p_systole + (char) message_bp[18];

                                //bp:diastolic
                                String p_diastole = "" + (char) message_bp[19];
                                p_diastole = p_diastole + (char) message_bp[20];
                                p_diastole = p_diastole + (char) message_bp[21];

                                //bp:meanpressure
                                String final_mean_pressure = "" + (char) message_bp[22];
                                final_mean_pressure = final_mean_pressure + (char) message_bp[23];
                                final_mean_pressure = final_mean_pressure + (char) message_bp[24];

                                //bp:heartrate
                                String final_hr_rate = "" + (char) message_bp[27];
                                final_hr_rate = final_hr_rate + (char) message_bp[28];
                                final_hr_rate = final_hr_rate + (char) message_bp[29];

                                //bp:time to next measurement
                                String time_to_next_cycle = "" + (char) message_bp[32];
                                time_to_next_cycle = time_to_next_cycle + (char) message_bp[33];
                                time_to_next_cycle = time_to_next_cycle + (char) message_bp[34];
                                time_to_next_cycle = time_to_next_cycle + (char) message_bp[35];

                                // The two error characters must be digits; "03" gives 3. The loop
                                // catches only IOException, so any other text ends the receiver
                                // thread.
                                final int error_no = Integer.valueOf(error_message);

                                // A systolic field of "---" means no reading. Every blood-pressure
                                // display shows "-/-", Start returns and the progress bar resets.
                                // The error label appears as "Error M" plus the number, for
                                // example "Error M5", unless the number is 0 or 3.
                                if(p_systole.equals("---")) {

                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {

                                            TextView bp_ecg = (TextView) findViewById(R.id.display_blood_pressure_in_ecg);
                                            if(bp_ecg != null)
                                            {
                                                bp_ecg.setText("-/-");
                                            }

                                            TextView display_blood_pressure = (TextView) findViewById(R.id.display_blood_pressure);
                                            TextView display_error_bp;
                                            if(newBPDialog != null && newBPDialog.isResumed()) {
                                                TextView bp_dialog = (TextView) newBPDialog.getDialog().findViewById(R.id.display_blood_pressure);
                                                if(bp_dialog != null) {
                                                    bp_dialog.setText("-/-");
                                                    Button start_bp = (Button) newBPDialog.getDialog().findViewById(R.id.control_start_blood_pressure);
                                                    start_bp.setVisibility(View.VISIBLE);
                                                    Button stop_bp = (Button) newBPDialog.getDialog().findViewById(R.id.control_stop_blood_pressure);
                                                    stop_bp.setVisibility(View.GONE);

                                                    ProgressBar bp = (ProgressBar) newBPDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                                    bp.setProgress(0);

                                                    display_error_bp = (TextView) newBPDialog.getDialog().findViewById(R.id.display_error_blood_pressure);
                                                    if (error_no == 3 || error_no == 0) {
                                                        display_error_bp.setVisibility(View.GONE);
                                                    } else {
                                                        display_error_bp.setText("Error M" + error_no);
                                                        display_error_bp.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                            if(display_blood_pressure != null) {
                                                display_blood_pressure.setText("-/-");
                                                Button start_bp = (Button) findViewById(R.id.control_start_blood_pressure);
                                                start_bp.setVisibility(View.VISIBLE);
                                                Button stop_bp = (Button) findViewById(R.id.control_stop_blood_pressure);
                                                stop_bp.setVisibility(View.GONE);

                                                ProgressBar bp = (ProgressBar) findViewById(R.id.display_progress_blood_pressure);
                                                bp.setProgress(0);

                                                display_error_bp = (TextView) findViewById(R.id.display_error_blood_pressure);
                                                if (error_no == 3 || error_no == 0) {
                                                    display_error_bp.setVisibility(View.GONE);
                                                } else {
                                                    display_error_bp.setText("Error M" + error_no);
                                                    display_error_bp.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            if(newPartographDialog != null && newPartographDialog.isResumed()) {
                                                TextView bp_new_partograph = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_blood_pressure);
                                                if (bp_new_partograph != null) {
                                                    bp_new_partograph.setText("-/-");
                                                    Button start_bp = (Button) newPartographDialog.getDialog().findViewById(R.id.control_start_blood_pressure);
                                                    start_bp.setVisibility(View.VISIBLE);
                                                    Button stop_bp = (Button) newPartographDialog.getDialog().findViewById(R.id.control_stop_blood_pressure);
                                                    stop_bp.setVisibility(View.GONE);

                                                    ProgressBar bp = (ProgressBar) newPartographDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                                    bp.setProgress(0);

                                                    display_error_bp = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_error_blood_pressure);
                                                    if (error_no == 3 || error_no == 0) {
                                                        display_error_bp.setVisibility(View.GONE);
                                                    } else {
                                                        display_error_bp.setText("Error M" + error_no);
                                                        display_error_bp.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                        }
                                    });


                                }else{
                                    // Otherwise the systolic and diastolic fields must be three
                                    // digits each; "120" and "080" give 120/80.
                                    final int systole = Integer.valueOf(p_systole);
                                    final int diastole = Integer.valueOf(p_diastole);
                                    Integer.valueOf(final_mean_pressure);
                                    Integer.valueOf(final_hr_rate);

                                    // One blood-pressure use is counted per completed reading, not
                                    // per attempt.
                                    UsageReportWriter usage = new UsageReportWriter();
                                    Calendar calendar = Calendar.getInstance();
                                    usage.setDate(calendar.getTime());
                                    usage.readCsvFile();
                                    usage.incrementBPuse();
                                    UsageReportWriter.writeCsvFile();

                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            TextView bp_ecg = (TextView) findViewById(R.id.display_blood_pressure_in_ecg);
                                            if(bp_ecg != null) {
                                                bp_ecg.setText(systole + "/" + diastole);
                                            }

                                            TextView display_blood_pressure = (TextView) findViewById(R.id.display_blood_pressure);
                                            Button start_bp = (Button) findViewById(R.id.control_start_blood_pressure);
                                            Button stop_bp = (Button) findViewById(R.id.control_stop_blood_pressure);
                                            ProgressBar bp = (ProgressBar) findViewById(R.id.display_progress_blood_pressure);
                                            TextView display_error_bp = (TextView) findViewById(R.id.display_error_blood_pressure);
                                            // Only display_blood_pressure is null-checked; the
                                            // buttons, progress bar and error label are looked up
                                            // by id alongside it.
                                            if(display_blood_pressure != null) {
                                                display_blood_pressure.setText(systole + "/" + diastole);
                                                start_bp.setVisibility(View.VISIBLE);
                                                stop_bp.setVisibility(View.GONE);
                                                bp.setProgress(0);
                                                if (error_no == 3 || error_no == 0) {
                                                    display_error_bp.setVisibility(View.GONE);
                                                } else {
                                                    display_error_bp.setText("Error M" + error_no);
                                                    display_error_bp.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            if(newBPDialog != null && newBPDialog.isResumed()) {
                                                TextView bp_dialog = (TextView) newBPDialog.getDialog().findViewById(R.id.display_blood_pressure);
                                                if(bp_dialog != null) {
                                                    bp_dialog.setText(systole + "/" + diastole);

                                                    start_bp = (Button) newBPDialog.getDialog().findViewById(R.id.control_start_blood_pressure);
                                                    start_bp.setVisibility(View.VISIBLE);
                                                    stop_bp = (Button) newBPDialog.getDialog().findViewById(R.id.control_stop_blood_pressure);
                                                    stop_bp.setVisibility(View.GONE);

                                                    bp = (ProgressBar) newBPDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                                    bp.setProgress(0);

                                                    display_error_bp = (TextView) newBPDialog.getDialog().findViewById(R.id.display_error_blood_pressure);
                                                    if (error_no == 3 || error_no == 0) {
                                                        display_error_bp.setVisibility(View.GONE);
                                                    } else {
                                                        display_error_bp.setText("Error M" + error_no);
                                                        display_error_bp.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                            if(newPartographDialog != null && newPartographDialog.isResumed()) {
                                                TextView bp_new_partograph = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_blood_pressure);
                                                if(bp_new_partograph != null) {
                                                    bp_new_partograph.setText(systole + "/" + diastole);

                                                    start_bp = (Button) newPartographDialog.getDialog().findViewById(R.id.control_start_blood_pressure);
                                                    start_bp.setVisibility(View.VISIBLE);
                                                    stop_bp = (Button) newPartographDialog.getDialog().findViewById(R.id.control_stop_blood_pressure);
                                                    stop_bp.setVisibility(View.GONE);

                                                    bp = (ProgressBar) newPartographDialog.getDialog().findViewById(R.id.display_progress_blood_pressure);
                                                    bp.setProgress(0);

                                                    display_error_bp = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_error_blood_pressure);
                                                    if (error_no == 3 || error_no == 0) {
                                                        display_error_bp.setVisibility(View.GONE);
                                                    } else {
                                                        display_error_bp.setText("Error M" + error_no);
                                                        display_error_bp.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                                break;
                            }
                            case 64: {
                                // The & 0xFF masks keep each byte in 0 to 255. Bit 4 (0x10) of the
                                // status byte marks an event that is passed to the trace; bit 2
                                // (0x04) set makes every display show "--". For example, a status
                                // of 0x14 is both marked and shown as "--".
                                final int fetal_heart_rate = packet[2] & 0xFF;
                                final int pressure = packet[4] & 0xFF;
                                final int fm_board_status = packet[6] & 0xFF;

                                boolean marked = false;
                                if((fm_board_status&0x10) == 0x10){
                                    marked = true;
                                }
                                // Every sample goes to the trace while it loops; only usage
                                // counting and the display are throttled.
                                if(ctgTrace.isLooping()) {
                                    ctgTrace.addSensedAll(fetal_heart_rate, pressure, marked);
                                }

                                //update usage every 2 secs
                                if (System.currentTimeMillis()-lastFHRUsage >= 2000){
                                    lastFHRUsage = System.currentTimeMillis();

                                    int fhrCurrentState = 0;
                                    //bit 2 cleared and a reading present: probe is in use
                                    if(((fm_board_status&0x04) != 0x04) && (fetal_heart_rate > 0))
                                        fhrCurrentState = 1;

                                    // Counted only on a change from not in use to in use, sampled
                                    // at most every two seconds, so a probe applied and removed
                                    // within one interval may not be counted.
                                    if(fhrCurrentState - fhrPreviousState > 0){
                                        UsageReportWriter usage = new UsageReportWriter();
                                        Calendar calendar = Calendar.getInstance();
                                        usage.setDate(calendar.getTime());
                                        usage.readCsvFile();
                                        usage.incrementFetalDoppleruse();
                                        UsageReportWriter.writeCsvFile();
                                    }
                                    fhrPreviousState = fhrCurrentState;
                                }

                                // The display updates at most about twice a second, 499 ms or more
                                // apart.
                                if (System.currentTimeMillis()-lastFM >= 499) {

                                    lastFM = System.currentTimeMillis();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            TextView fetal_hr = (TextView) findViewById(R.id.display_fetal_heart_rate);
                                            TextView uterine_contraction_pressure = (TextView) findViewById(R.id.display_uterine_contraction_pressure);
                                            if (fetal_hr != null) {
                                                if ((fm_board_status & 0x04) == 0x04) {
                                                    fetal_hr.setText("--");
                                                    uterine_contraction_pressure.setText("--");
                                                } else {
                                                    fetal_hr.setText(String.valueOf(fetal_heart_rate));
                                                    uterine_contraction_pressure.setText(String.valueOf(pressure));
                                                }
                                            }

                                            if(newPartographDialog != null && newPartographDialog.isResumed()) {
                                                fetal_hr = (TextView) newPartographDialog.getDialog().findViewById(R.id.display_fetal_heart_rate);
                                                if (fetal_hr != null) {
                                                    if((fm_board_status&0x04) == 0x04) {
                                                        fetal_hr.setText("--");
                                                    }else{
                                                        fetal_hr.setText(String.valueOf(fetal_heart_rate));
                                                    }
                                                }
                                            }

                                            // The obstetric-exam dialog also gets the live fetal
                                            // heart rate while it is resumed.
                                            if(newObstetricExamDialog != null && newObstetricExamDialog.isResumed()){
                                                fetal_hr = (TextView) newObstetricExamDialog.getDialog().findViewById(R.id.display_fetal_heart_rate);
                                                if (fetal_hr != null){
                                                    if((fm_board_status&0x04) == 0x04) {
                                                        fetal_hr.setText("--");
                                                    }else{
                                                        fetal_hr.setText(String.valueOf(fetal_heart_rate));
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                                break;
                            }
                            default:
                                break;
                        }
                        // Dispatched once: continuation bytes after a complete packet are dropped
                        // until the next header, as before the first one.
                        packet_max_length = 0;
                    }

                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /////////////////////////////////////////////////////////
    // Vital Signs
    /////////////////////////////////////////////////////////

    private boolean armed_discard_vital_signs = false;

    /**
     * Saves one local vital-signs row and counts the case. Readings that are null are left out of
     * the insert, and blood pressure goes in only as a pair. After the insert, the patient's age
     * and sex for the usage report come from the patients query at row position id minus one, as
     * in ExportImageTask.
     */
    private class SaveVitalSignsStandalone extends AsyncTask<VitalSignsObservation, Void, Boolean> {
        ProgressBar saveProgress;
        Button saveButton;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The views are looked up in onPreExecute on the UI thread and reused in
            // onPostExecute.
            saveProgress = (ProgressBar) findViewById(R.id.display_progress_patient);
            saveButton = (Button) findViewById(R.id.control_save_vital_signs);
            saveProgress.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(VitalSignsObservation... vitalSignsObservations) {
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            VitalSignsObservation observation = vitalSignsObservations[0];

            ContentValues values = new ContentValues();
            values.put("patient_id", observation.getPatientId());
            SimpleDateFormat sdf = StandaloneRecordsContract.getDateTimeFormat();
            // The observation's date, set in confirmSelectLocalPatient, is stored in the
            // contract's date-time format and also dates the usage entry.
            values.put("save_datetime", sdf.format(observation.getDate()));
            BloodPressure bloodPressure = observation.getBloodPressure();
            if(bloodPressure != null){
                values.put("systolic_bp", bloodPressure.getSystolic());
                values.put("diastolic_bp", bloodPressure.getDiastolic());
            }

            if(observation.getPulseRate() != null){
                values.put("pulse_rate", observation.getPulseRate());
            }

            if(observation.getRespirationRate() != null){
                values.put("respiration_rate", observation.getRespirationRate());
            }

            if(observation.getOxygenSaturation() != null){
                values.put("oxygen_saturation", observation.getOxygenSaturation());
            }

            if(observation.getTemperature() != null){
                values.put("temperature", observation.getTemperature());
            }

            db.insert("vital_signs", "null", values);

            UsageReportWriter usage = new UsageReportWriter();
            usage.setDate(observation.getDate());
            usage.readCsvFile();
            usage.incrementCaseGC();
            SQLiteDatabase dbRead = mDbHelper.getReadableDatabase();
            String selectQuery = "SELECT  * FROM patients";
            Cursor c = dbRead.rawQuery(selectQuery, null);
            c.moveToPosition(Integer.parseInt(observation.getPatientId())-1);
            usage.setAge(c.getString(2));
            usage.updateSexStat(c.getString(3));
            c.close();
            UsageReportWriter.writeCsvFile();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            saveProgress.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            if(aBoolean) {
                Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one vital-signs observation through cylavelHelper, with the Save button hidden while
     * it runs. onPostExecute restores the button; after a cancel from confirmSelectPatient,
     * onCancelled does, since AsyncTask calls it in place of onPostExecute. An empty or null
     * patient id fails without a request.
     */
    private class SaveVitalSignsToCylavelTask extends AsyncTask<VitalSignsObservation, Void, Boolean>{
        ProgressBar progressBar;
        Button save;
        private String patientId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.display_progress_saving_vital_signs);
            save = (Button) findViewById(R.id.control_save_vital_signs);
            save.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(VitalSignsObservation... vitalSignsObservations) {
            patientId = vitalSignsObservations[0].getPatientId();
            Log.d(TAG, "patientID="+patientId);
            if(patientId != null && !patientId.equals("")) {
                return cylavelHelper.createVitalSigns(vitalSignsObservations[0], patientId);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            save.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if(aBoolean){
                Toast.makeText(getApplicationContext(), "Successfully saved", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            save.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////
    // Serial
    /////////////////////////////////////////////////////////

    private UsbSerialPort sPort;

    /**
     * Replaced by each startIoManager and nulled by stopIoManager; command writes go through
     * writeAsync on it.
     */
    private SerialInputOutputManager mSerialIoManager;

    /**
     * Both callbacks run on mExecutor's thread, inside the current manager's run.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                // A failed read loop is restarted on the same port for as long as sPort is set and
                // the module is still attached; an unplugged port would fail every read again.
                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                    // findAllDrivers lists the supported devices attached right now; an empty list
                    // means the module is gone, and no restart is made.
                    if(!UsbSerialProber.getDefaultProber().findAllDrivers((UsbManager) getSystemService(Context.USB_SERVICE)).isEmpty()) {
                        // The new manager is queued on the single-thread executor. It starts only
                        // after the failed manager's run, which called this, returns.
                        startIoManager();
                    }
                }

                @Override
                public void onNewData(final byte[] data) {

                    // forward the received bytes to the module receiver thread
                    try {
                        for (byte aData : data) {
                            // Each byte is masked to 0 to 255 and written as one character. After
                            // cleanupModule closes the pipe the write throws, and the rest of that
                            // chunk is dropped.
                            serialPipeWriter.write(aData & 0xFF);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
    };

    /**
     * Handles the answer to the permission request made in setupUsbSerial. On a grant,
     * setupModule runs again, and openDevice can now succeed.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // A grant without a device object is ignored. Otherwise setupModule
                            // repeats the open, and openDevice now succeeds.
                            setupModule();
                        }
                    } else {
                        // After a denial, no new request is made until setupModule runs again, on
                        // the next resume or attach.
                        Log.d(TAG, "permission denied for device " + device);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Permission denied for device", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Reacts to any USB device, not only the module. An attach runs setupModule, which returns at
     * once if a port is already open. A detach runs cleanupModule even when another device was
     * removed, leaving the module closed until the next resume or attach.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                setupModule();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                cleanupModule();
            }
        }
    };

    /**
     * Returns true only when a port was opened by this call. setupModule calls it only while no
     * port is set.
     */
    private boolean setupUsbSerial(){
        boolean connected = false;
        if(sPort == null) {
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            // The permission answer arrives as a broadcast with ACTION_USB_PERMISSION at
            // mUsbReceiver, which this call registers.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered on every call made while no port is open, before it is known whether
            // permission will be needed.
            registerReceiver(mUsbReceiver, filter);
            if(availableDrivers.isEmpty()){
                rxboxNotDetected.show();
            }else{
                rxboxNotDetected.dismiss();
                // Only the first supported device and its first port are used.
                UsbSerialDriver driver = availableDrivers.get(0);
                UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
                // openDevice returns null when the app has no permission for the device yet.
                if(connection == null){
                    // no access yet; mUsbReceiver sets up the module once permission is granted
                    manager.requestPermission(driver.getDevice(), mPermissionIntent);
                }else{
                    sPort = driver.getPorts().get(0);
                    try {
                        sPort.open(connection);
                        // 250000 baud, 8 data bits, 1 stop bit and no parity (0).
                        sPort.setParameters(250000, 8, 1, 0);
                    } catch (IOException e) {
                        Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                        Toast.makeText(getApplicationContext(), "Error setting up the device", Toast.LENGTH_LONG).show();
                        try {
                            // A failed open or setup closes the port and clears sPort, so the next
                            // setupModule can try again.
                            sPort.close();
                        } catch (IOException e2) {
                            // Ignore.
                        }
                        sPort = null;
                        return false;
                    }
                    Toast.makeText(getApplicationContext(), "RxBox module connected", Toast.LENGTH_LONG).show();
                    // Starts the IO manager; data begins flowing into the pipe that setupModule
                    // connected beforehand.
                    onDeviceStateChange();
                    connected = true;
                }
            }
        }
        return connected;
    }

    /**
     * stop() asks the manager's run loop to end; nulling the field means no later write goes to a
     * stopped manager.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.d(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Does nothing without an open port, so an onRunError after cleanupModule starts no manager.
     */
    private void startIoManager() {
        if (sPort != null) {
            Log.d(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Stops any running manager before starting a new one on the freshly opened port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Loads a remote patient for the partograph through fhirClient, using the id exactly as
     * picked, without splitting on "=". When an active lying-in episode exists, the chart gets the
     * patient, and its observations are replaced by the search result. Otherwise, including for an
     * empty id, onPostExecute shows the not-enrolled toast. The chart is changed in doInBackground
     * and redrawn in onPostExecute.
     */
    private class LoadPatientForPartographTask extends AsyncTask<Bundle, Void, Void> {
        /**
         * The key names equal the literal keys that confirmSelectPatient puts in the bundle.
         */
        public static final String KEY_PATIENT_ID = "patient_id";
        public static final String KEY_PATIENT_NAME = "patient_name";
        EpisodeOfCare lyingIn;
        CylavelInterfaceHelperOne.MaternalCareResult maternalCareResult;
        CylavelInterfaceHelperOne.LyingInResult lyingInResult;
        CylavelInterfaceHelperOne.MonitoringResult monitoringResult;
        ProgressBar progressBarPartograph;
        ProgressBar progressBarLaborMonitoring;
        private String patientId;
        private String patientName;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarPartograph = (ProgressBar) findViewById(R.id.display_progress_patient_partograph);
            if(progressBarPartograph != null){
                progressBarPartograph.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Bundle... bundles) {

            patientId = bundles[0].getString(KEY_PATIENT_ID, "");
            if(!patientId.equals("")) {
                patientName = bundles[0].getString(KEY_PATIENT_NAME, "");

                lyingIn = fhirClient.readActiveLyingInEpisode(patientId);

                if (lyingIn != null) {
                    partographChart.setPatientId(patientId);
                    partographChart.setPatientName(patientName);

                    partographChart.setLaborMonitoringObservations(fhirClient.searchLaborMonitoring(patientId));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(progressBarPartograph != null){
                progressBarPartograph.setVisibility(View.GONE);
            }

            if(lyingIn == null){
                Toast.makeText(getApplicationContext(), "Patient is not enrolled to Lying-in Program.", Toast.LENGTH_LONG).show();
            }else{
                partographChart.update();
                setPartographControls();
            }


        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(progressBarPartograph != null){
                progressBarPartograph.setVisibility(View.GONE);
            }
            if(progressBarLaborMonitoring != null){
                progressBarLaborMonitoring.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads a remote patient for the EFM page. The id is split on "=" and looked up with
     * cylavelHelper.readLyingIn. When the patient is enrolled, the trace gets the id, the name,
     * the returned age and sex "F", and onPostExecute refreshes the EFM buttons.
     */
    private class LoadPatientForCtgTask extends AsyncTask<Bundle, Void, Void> {
        public static final String KEY_PATIENT_ID = "patient_id";
        public static final String KEY_PATIENT_NAME = "patient_name";

        CylavelInterfaceHelperOne.LyingInResult lyingInResult;

        ProgressBar progressBarPartograph;
        ProgressBar progressBarLaborMonitoring;
        private String patientId;
        private String patientName;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarLaborMonitoring = (ProgressBar) findViewById(R.id.display_progress_patient_labor_monitoring);
            if(progressBarLaborMonitoring != null){
                progressBarLaborMonitoring.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Bundle... bundles) {

            patientId = bundles[0].getString(KEY_PATIENT_ID, "");
            if(!patientId.equals("")) {
                patientId = patientId.split("=")[1];
                patientName = bundles[0].getString(KEY_PATIENT_NAME, "");

                Log.d(TAG, "loading patient for ctg: "+ patientId);
                lyingInResult = cylavelHelper.readLyingIn(patientId);

                if (lyingInResult.enrolled) {
                    ctgTrace.setPatientId(patientId);
                    ctgTrace.setPatientName(patientName);
                    ctgTrace.setPatientAge(lyingInResult.patient_age);
                    ctgTrace.setPatientSex("F");

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(progressBarLaborMonitoring != null){
                progressBarLaborMonitoring.setVisibility(View.GONE);
            }

            if(!lyingInResult.enrolled){
                Toast.makeText(getApplicationContext(), "Patient is not enrolled to Lying-in Program.", Toast.LENGTH_LONG).show();
            }else{
                setEfmControls();
            }


        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(progressBarPartograph != null){
                progressBarPartograph.setVisibility(View.GONE);
            }
            if(progressBarLaborMonitoring != null){
                progressBarLaborMonitoring.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Sends each observation given to execute through fhirClient, for the patient id of the first
     * one. The result is true only if every call succeeds, and an empty id fails before any call.
     * confirmNewRecord passes a single record.
     */
    private class SavePartographToCylavel extends AsyncTask<LaborMonitoringObservation, Void, Boolean>{
        ProgressBar progressBar;
        private String patientId;
        private boolean saveAll = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.display_progress_patient_partograph);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(LaborMonitoringObservation... laborMonitoringObservations) {
            patientId = laborMonitoringObservations[0].getPatientId();
            boolean allSaved = false;


            if(patientId.equals("")){
               return false;
            }

            allSaved = true;
            //save multiple
            for (LaborMonitoringObservation observation:laborMonitoringObservations) {
                if(!fhirClient.createLaborMonitoringObservation(observation, patientId)){
                    allSaved = false;
                }
            }

            return allSaved;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressBar.setVisibility(View.GONE);
            if(aBoolean){
                Toast.makeText(getApplicationContext(), "Successfully saved", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the prenatal visit, then the iron and vitamin A entries only when present. savedIron
     * and savedVitaminA start true, so a missing supplement does not count as a failure; success
     * needs all three to hold. The patient id was already split in confirmSelectPatient.
     */
    private class SavePrenatalToCylavelTask extends AsyncTask<PrenatalCheckupObservation, Void, Boolean>{
        ProgressBar progressBar;
        Button save;
        Button discard;
        boolean savedIron = true;
        boolean savedVitaminA = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.display_progress_prenatal);
            save = (Button) findViewById(R.id.control_save_prenatal);
            discard = (Button) findViewById(R.id.control_discard_prenatal);
            save.setVisibility(View.GONE);
            discard.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(PrenatalCheckupObservation... prenatalCheckupObservations) {
            boolean retVal = cylavelHelper.createPrenatalVisit(prenatalCheckupObservations[0], prenatalCheckupObservations[0].getPatientId());

            if(prenatalCheckupObservations[0].getIronSupplement() != null){
                savedIron = cylavelHelper.createPrenatalIronSupplement(prenatalCheckupObservations[0], prenatalCheckupObservations[0].getPatientId());
            }

            if(prenatalCheckupObservations[0].getVitaminASupplement() != null){
                savedVitaminA = cylavelHelper.createPrenatalVitaminASupplement(prenatalCheckupObservations[0], prenatalCheckupObservations[0].getPatientId());
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            save.setVisibility(View.VISIBLE);
            discard.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if(aBoolean && savedIron && savedVitaminA){
                Toast.makeText(getApplicationContext(), "Successfully saved", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            save.setVisibility(View.VISIBLE);
            discard.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the prenatal form to the local tables: one prenatal row with only the fields that are
     * set. It then adds one prenatal_iron row and one prenatal_vitamin_a row when those entries
     * exist, each linked by prenatal_id to the row just inserted. The usage case is counted before
     * the insert, with age and sex from the patients row at position id minus one.
     */
    private class SavePrenatalStandalone extends AsyncTask<PrenatalCheckupObservation, Void, Boolean>{

        ProgressBar progressBar;
        Button save;
        Button discard;
        boolean savedIron = true;
        boolean savedVitaminA = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.display_progress_prenatal);
            save = (Button) findViewById(R.id.control_save_prenatal);
            discard = (Button) findViewById(R.id.control_discard_prenatal);
            save.setVisibility(View.GONE);
            discard.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(PrenatalCheckupObservation... prenatalCheckupObservations) {
            PrenatalCheckupObservation observation = prenatalCheckupObservations[0];

            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("patient_id", observation.getPatientId());

            UsageReportWriter usage = new UsageReportWriter();
            Calendar calendar = Calendar.getInstance();
            usage.setDate(calendar.getTime());
            usage.readCsvFile();
            usage.incrementCasePrenatal();
            SQLiteDatabase dbReader = mDbHelper.getReadableDatabase();
            String selectQuery = "SELECT  * FROM patients";
            Cursor c = dbReader.rawQuery(selectQuery, null);
            c.moveToPosition(Integer.parseInt(observation.getPatientId())-1);
            usage.setAge(c.getString(2));
            usage.updateSexStat(c.getString(3));
            c.close();
            UsageReportWriter.writeCsvFile();


            if(observation.getVisitDate() != null){
                // The visit date is stored as yyyy-MM-dd in the default locale; enum fields are
                // stored by display name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                values.put("date", sdf.format(observation.getVisitDate()));
            }

            if(observation.getVisitType() != null){
                values.put("visit_type", observation.getVisitType().getDisplayName());
            }

            if(observation.isNutritionallyAtRisk() != null){
                values.put("nutritionally_at_risk", observation.isNutritionallyAtRisk());
            }

            if(observation.isPatientNeedsToSeePhysician() != null){
                values.put("patient_needs_to_see_physician", observation.isPatientNeedsToSeePhysician());
            }

            if(observation.getFundicHeight() != null){
                values.put("fundic_height", observation.getFundicHeight());
            }

            if(observation.getFetalHeartRate() != null){
                values.put("fetal_heart_rate", observation.getFetalHeartRate());
            }

            if(observation.getFhrLocation() != null){
                values.put("fhr_location", observation.getFhrLocation().getDisplayName());
            }

            if(observation.getFhrPresentation() != null){
                values.put("fhr_presentation", observation.getFhrPresentation().getDisplayName());
            }

            if(observation.getFundalGrip() != null){
                values.put("fundal_grip", observation.getFundalGrip());
            }

            if(observation.getUmbilicalGrip() != null){
                values.put("umbilical_grip", observation.getUmbilicalGrip());
            }

            if(observation.getPawlicksGrip() != null){
                values.put("pawlicks_grip", observation.getPawlicksGrip());
            }

            if(observation.getPelvicGrip() != null){
                values.put("pelic_grip", observation.getPelvicGrip());
            }

            if(observation.getDangerSigns() != null){
                values.put("danger_signs", DangerSignsFormat.format(observation.getDangerSigns()));
            }

            if(observation.getNewMedicalConditions() != null){
                values.put("new_medical_conditions", NewMedicalConditionsFormat.format(observation));
            }

            if(observation.getOtherFindingsAndRemarks() != null){
                values.put("other_findings_and_remarks", observation.getOtherFindingsAndRemarks());
            }

            // insert returns the new row id, or -1 on failure; the child rows store whichever
            // value came back.
            long new_prenatal_id = db.insert("prenatal", "null", values);

            Log.i(TAG+"."+this.getClass().getSimpleName(),"inserted prenatal id: "+new_prenatal_id);

            if(observation.getIronSupplement() != null){
                // The same ContentValues is cleared and reused, so no prenatal column carries over
                // into a child row.
                values.clear();
                values.put("patient_id", observation.getPatientId());
                values.put("prenatal_id", new_prenatal_id);
                if(observation.getIronSupplement().getServiceSource() != null) {
                    values.put("service_source", observation.getIronSupplement().getServiceSource().getDisplayName());
                }

                if(observation.getIronSupplement().getFormulary() != null) {
                    values.put("formulary", observation.getIronSupplement().getFormulary().getDisplayName());
                }

                if(observation.getIronSupplement().getQuantity() != null) {
                    values.put("quantity", observation.getIronSupplement().getQuantity());
                }

                if(observation.getIronSupplement().getRemarks() != null) {
                    values.put("remarks", observation.getIronSupplement().getRemarks());
                }

                long new_iron_id = db.insert("prenatal_iron", "null", values);
                Log.i(TAG+"."+this.getClass().getSimpleName(),"inserted iron id: "+new_iron_id);
            }


            if(observation.getVitaminASupplement() != null){
                values.clear();
                values.put("patient_id", observation.getPatientId());
                values.put("prenatal_id", new_prenatal_id);
                if(observation.getVitaminASupplement().getServiceSource() != null) {
                    values.put("service_source", observation.getVitaminASupplement().getServiceSource().getDisplayName());
                }

                if(observation.getVitaminASupplement().getRemarks() != null) {
                    values.put("remarks", observation.getVitaminASupplement().getRemarks());
                }

                long new_vitamin_a_id = db.insert("prenatal_vitamin_a", "null", values);
                Log.i(TAG+"."+this.getClass().getSimpleName(),"inserted vitamin a id: "+new_vitamin_a_id);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            save.setVisibility(View.VISIBLE);
            discard.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if(aBoolean && savedIron && savedVitaminA){
                Toast.makeText(getApplicationContext(), "Successfully saved", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            save.setVisibility(View.VISIBLE);
            discard.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves labor-monitoring hours to the local table. onPreExecute, on the UI thread, captures
     * the chart's patient id and observation list. doInBackground then inserts all of them when
     * KEY_SAVE_ALL is true, and otherwise, or with no bundle, only the last one.
     */
    private class SavePartographStandalone extends AsyncTask<Bundle, Void, Boolean>{

        /**
         * confirmNewRecord puts false under this key, so each new hour inserts only itself.
         */
        private static final String KEY_SAVE_ALL = "save_all";
        String patient_id;
        List<LaborMonitoringObservation> records;
        ProgressBar saveProgress;
        TextView saveMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saveProgress = (ProgressBar) findViewById(R.id.display_progress_patient_partograph);
            saveMessage = (TextView) findViewById(R.id.display_message_saving);
            saveProgress.setVisibility(View.VISIBLE);
            saveMessage.setVisibility(View.VISIBLE);

            patient_id = partographChart.getPatientId();
            records = partographChart.getLaborMonitoringObservations();
        }

        @Override
        protected Boolean doInBackground(Bundle... bundle) {

            //save all records or only the latest one
            if(bundle.length > 0) {
                if(bundle[0].getBoolean(KEY_SAVE_ALL, false)) {
                    for (LaborMonitoringObservation observation : records) {
                        insertRecord(observation);
                    }
                }else{
                    // Needs at least one observation; with three observations, only the third is
                    // inserted. confirmNewRecord adds the record before starting this task, so the
                    // list is not empty on that path.
                    insertRecord(records.get(records.size()-1));
                }

            }else{
                insertRecord(records.get(records.size()-1));
            }

            return true;
        }

        /**
         * Opens a helper and database per record and inserts one row. Fixed columns always go in,
         * enum values by short name, dates in the contract's date-time format, and blood pressure
         * only as a pair.
         */
        private void insertRecord(LaborMonitoringObservation observation){
            StandaloneRecordsContract.DbHelper mDbHelper = new StandaloneRecordsContract.DbHelper(getApplicationContext());
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("patient_id", patient_id);
            SimpleDateFormat sdf = StandaloneRecordsContract.getDateTimeFormat();
            values.put("save_datetime", sdf.format(observation.getDateTime()));
            values.put("hours_in_active_labor", observation.getHoursInActiveLabor());
            values.put("hours_since_ruptured_membranes", observation.getHoursSinceRupturedMembranes());

            if(observation.getRapidAssessments() != null){
                values.put("rapid_assessment", RapidAssessmentsFormat.format(observation.getRapidAssessments()));
            }

            if(observation.getVaginalBleeding() != null){
                values.put("vaginal_bleeding", observation.getVaginalBleeding().getShortName());
            }

            if(observation.getAmnioticFluid() != null){
                values.put("amniotic_fluid", observation.getAmnioticFluid().getShortName());
            }

            values.put("contractions_in_ten_min", observation.getContractionsInTenMinutes());
            values.put("fetal_heart_rate", observation.getFetalHeartRate());
            values.put("urine_voided", observation.getUrineVoided());
            values.put("temperature", observation.getTemperature());
            values.put("pulse_rate", observation.getPulseRate());
            if(observation.getBloodPressure() != null){
                values.put("systolic_bp", observation.getBloodPressure().getSystolic());
                values.put("diastolic_bp", observation.getBloodPressure().getDiastolic());
            }

            values.put("cervical_dilation", observation.getCervicalDilation());

            if(observation.getDeliveryOfPlacenta() != null){
                values.put("delivery_of_placenta", StandaloneRecordsContract.getDateTimeFormat().format(observation.getDeliveryOfPlacenta()));
            }

            if(observation.getOxytocinGiven() != null){
                values.put("oxytocin", StandaloneRecordsContract.getDateTimeFormat().format(observation.getOxytocinGiven()));
            }

            values.put("problem_note", observation.getProblemNote());
            db.insert("labor_monitoring_records", "null", values);
        }

        /**
         * doInBackground always returns true, so the success toast follows any run that does not
         * throw.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            saveProgress.setVisibility(View.GONE);
            saveMessage.setVisibility(View.GONE);

            if(aBoolean){
                Toast.makeText(getApplicationContext(), "Saved monitoring hour", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Failed to save monitoring hour", Toast.LENGTH_LONG).show();
            }
        }
    }

}
