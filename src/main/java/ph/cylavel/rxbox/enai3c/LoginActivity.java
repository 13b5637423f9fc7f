/*
 * Login screen that checks the username, password and server URI, logs in through
 * CylavelInterfaceHelperOne on a background task, and on success starts MainActivity with the
 * cookies and connection details. An options item starts MainActivity in standalone mode instead.
 * The last server URI is saved to activity preferences and prefilled on the next launch, and a
 * process-wide CookieManager is installed before any request. onCreate also reads the installed
 * version and starts CheckForUpdates. When the network answers, that task downloads a release text
 * file, compares its version code with the installed one and, if the online code is higher,
 * downloads the matching APK and opens it for installation.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import rxbox.cylavel.ph.enai3c.R;

public class LoginActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();

    private EditText edit_password;
    private EditText edit_server_ip;
    private EditText edit_username;
    private Button button_login;
    private ProgressBar progressbar_logging_in;

    /**
     * Most recent login task, kept so that onPause and the standalone menu item can cancel it.
     */
    private LoginToCylavelTask loginToCylavelTask;
    private CylavelInterfaceHelperOne cylavelHelper;
    /**
     * Written in doInBackground and read in onPostExecute on the main thread.
     */
    private CylavelInterfaceHelperOne.LoginResult loginResult;
    private CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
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
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_server_ip = (EditText) findViewById(R.id.edit_server_ip);
        edit_username = (EditText) findViewById(R.id.edit_username);
        progressbar_logging_in = (ProgressBar) findViewById(R.id.progressbar_logging_in);
        button_login = (Button) findViewById(R.id.button_login);
        edit_username.requestFocus();
        // The keyboard's Go action on the password field does the same as the login button;
        // returning true marks the action as consumed.
        edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAttemptLogin(null);
                    handled = true;
                }
                return handled;
            }
        });
        // Installed as the process-wide default, so URL connections made in this process keep and
        // resend the cookies the server sets.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String emr_uri = sharedPref.getString(KeysPreferences.EMR_URI, "http://");
        edit_server_ip.setText(emr_uri);

        // Get version

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName feeds the about dialog, and versionCode is the number that CheckForUpdates
        // compares against.
        versionName = pInfo.versionName;
        versionCode = pInfo.versionCode;

        // Perform updates async task

        CheckForUpdates checkupdate = new CheckForUpdates();
        // The update check starts on every onCreate, including when the activity is recreated.
        checkupdate.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    /**
     * Set by the update task on its background thread and read by the runnable it posts to the UI
     * thread.
     */
    private String fileName;
    private int versionCode;
    private String versionName;
    private ProgressDialog checkUpdatesDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        // Settings does nothing but still returns true, which consumes the selection.
        switch (item.getItemId()) {
            case R.id.action_settings:
                break; //do nothing
            case R.id.action_about:
                Dialog about = new Dialog(this);
                about.setContentView(R.layout.dialog_about);
                about.setTitle("About");
                TextView versionNumber = (TextView) about.findViewById(R.id.versionNumber);
                versionNumber.setText("Version " + versionName);
                about.show();
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.action_standalone:
                // Standalone mode sets USE_EXTERNAL_EMR to false and passes no cookies,
                // credentials or URI.
                Intent offline_mode_intent = new Intent(getApplicationContext(), MainActivity.class);
                offline_mode_intent.putExtra(KeysIntentExtras.USE_EXTERNAL_EMR, false);
                if (loginToCylavelTask != null) {
                    // Cancelling makes AsyncTask skip onPostExecute, so a late login result cannot
                    // start a second MainActivity.
                    loginToCylavelTask.cancel(true);

                }
                startActivity(offline_mode_intent);
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any pending login when the screen leaves the foreground, so its result is not
        // applied to a paused screen.
        if (loginToCylavelTask != null) {
            loginToCylavelTask.cancel(true);
        }
    }

    /**
     * Clears old errors and then checks all three fields without stopping early, so every empty
     * field is flagged at once; view is null when this is triggered from the keyboard.
     */
    public void onAttemptLogin(View view) {
        boolean proceed = true;
        edit_username.setError(null);
        edit_password.setError(null);
        edit_server_ip.setError(null);

        if (TextUtils.isEmpty(edit_username.getText().toString())) {
            proceed = false;
            edit_username.setError("username cannot be empty");
        }

        if (TextUtils.isEmpty(edit_password.getText().toString())) {
            proceed = false;
            edit_password.setError("password cannot be empty");
        }

        if (TextUtils.isEmpty(edit_server_ip.getText().toString())) {
            proceed = false;
            edit_server_ip.setError("server ip cannot be empty");
        }

        if (proceed) {
            // The URI is saved before the login attempt, so it is remembered even when the login
            // fails.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            String serverUri = edit_server_ip.getText().toString();
            editor.putString(KeysPreferences.EMR_URI, serverUri);
            editor.apply();

            // Values are copied from the views on the main thread and handed over in a bundle, so
            // the background work never touches the views.
            Bundle bundle = new Bundle();
            bundle.putString(LoginToCylavelTask.KEY_USERNAME, edit_username.getText().toString());
            bundle.putString(LoginToCylavelTask.KEY_PASSWORD, edit_password.getText().toString());
            bundle.putString(LoginToCylavelTask.KEY_SERVER_URI, serverUri);

            loginToCylavelTask = new LoginToCylavelTask();
            loginToCylavelTask.execute(bundle);
        }
    }

    private class LoginToCylavelTask extends AsyncTask<Bundle, Void, Void> {

        public static final String KEY_USERNAME = "username";
        public static final String KEY_PASSWORD = "password";
        public static final String KEY_SERVER_URI = "server_uri";

        String username;
        String password;
        String server_uri;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar_logging_in.setVisibility(View.VISIBLE);
            button_login.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            username = params[0].getString(KEY_USERNAME);
            password = params[0].getString(KEY_PASSWORD);
            server_uri = params[0].getString(KEY_SERVER_URI);

            // A new helper is built for each attempt from the values that were just entered.
            cylavelHelper = new CylavelInterfaceHelperOne(server_uri, username, password, null);
            loginResult = cylavelHelper.login();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressbar_logging_in.setVisibility(View.GONE);
            button_login.setVisibility(View.VISIBLE);

            // Maps each result code to feedback: success opens MainActivity, a connection or HTTP
            // failure marks the server field, rejected credentials mark the username and clear the
            // password, and an unknown error marks the server field.
            if (loginResult.code == CylavelInterfaceHelperOne.ResultCode.SUCCESS) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra(KeysIntentExtras.COOKIE_ARRAY, loginResult.cookies);
                intent.putExtra(KeysIntentExtras.EMR_USERNAME, username);
                intent.putExtra(KeysIntentExtras.EMR_PASSWORD, password);
                intent.putExtra(KeysIntentExtras.EMR_URI, server_uri);
                intent.putExtra(KeysIntentExtras.USE_EXTERNAL_EMR, true);
                // Credentials and the URI travel with the cookies, so MainActivity gets everything
                // it needs to reach the EMR.
                startActivity(intent);
            } else if (loginResult.code == CylavelInterfaceHelperOne.ResultCode.CONNECTION_FAILED ||
                    loginResult.code == CylavelInterfaceHelperOne.ResultCode.HTTP_NOT_OK) {
                edit_server_ip.setError("Connection failed");
                edit_server_ip.requestFocus();
            } else if (loginResult.code == CylavelInterfaceHelperOne.ResultCode.REJECTED_CREDENTIALS) {
                edit_username.setError("Username/Password incorrect");
                edit_username.requestFocus();
                edit_password.setText("");
            } else if (loginResult.code == CylavelInterfaceHelperOne.ResultCode.UNKNOWN_ERROR) {
                edit_server_ip.setError("Unknown Error");
                edit_server_ip.requestFocus();
            } else {
                Log.d(TAG, "other error");
            }
        }
    }

    private class CheckForUpdates extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is cancelable, so the user can close it while the check keeps running in
            // the background.
            checkUpdatesDialog = new ProgressDialog(LoginActivity.this);
            checkUpdatesDialog.setMessage("Checking for Updates");
            checkUpdatesDialog.setCancelable(true);
            checkUpdatesDialog.setInverseBackgroundForced(false);
            checkUpdatesDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // The check is attempted only when there is an active network that reports itself
            // connected.
            if (networkInfo != null && networkInfo.isConnected()) {

                try {
                    // Sends one ping and blocks the background thread until it ends; only exit
                    // value 0, meaning a reply came back, leads to the release file being fetched.
                    Process mIpAddrProcess = Runtime.getRuntime().exec("/system/bin/ping -c 1 8.8.8.8");
                    int mExitValue = mIpAddrProcess.waitFor();
                    System.out.println(" mExitValue " + mExitValue);

                    try {
                        String latestversiondata = null;
                        if (mExitValue==0){
                            try {
                                URL url = new URL("https://updates.example/releases.txt"); //Create Download URl

                                // This is a static setting, so it changes the redirect default for
                                // every HttpURLConnection created afterwards in the process,
                                // including the APK download.
                                HttpURLConnection.setFollowRedirects(false);

                                HttpURLConnection c = (HttpURLConnection) url.openConnection();    //Open Url Connection
                                // Only the connect timeout is set (2 seconds); reads have no
                                // timeout here.
                                c.setConnectTimeout(2000);
                                c.setRequestMethod("GET");                                          //Set Request Method to "GET" since we are grtting data
                                c.setDoOutput(false);

                                c.connect();
                                // Files go to the app's own external Downloads directory; mkdirs
                                // does no harm when the directory already exists.
                                String PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
                                File file = new File(PATH);
                                file.mkdirs();
                                File outputFile = new File(file, "releases.txt");    //Create Output file in Main File
                                // An earlier copy is deleted so that the new download starts from
                                // an empty file.
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                                FileOutputStream fos = new FileOutputStream(outputFile);    //Get OutputStream for NewFile Location

                                InputStream is = c.getInputStream();                        //Get InputStream for connection

                                byte[] buffer = new byte[1024];                                //Set buffer type
                                int len1;                                               //init length
                                // Copies in chunks of up to 1024 bytes until read returns -1 at
                                // the end of the stream.
                                while ((len1 = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len1);                             //Write new file
                                }

                                fos.close();                                                //Close all connection after doing task
                                is.close();


                                //read file
                                BufferedReader br =
                                        new BufferedReader(new FileReader(outputFile));
                                // The text is read back line by line into latestversiondata, and
                                // the temporary file is deleted in the finally block whether or
                                // not reading succeeds.
                                try {
                                    StringBuilder sb = new StringBuilder();
                                    String line = br.readLine();

                                    while (line != null) {
                                        sb.append(line);
                                        sb.append(System.getProperty("line.separator"));
                                        line = br.readLine();
                                    }
                                    latestversiondata = sb.toString();
                                } finally {
                                    br.close();
                                    outputFile.delete();
                                }
                            } catch (Exception e) {
                                Log.e("CheckUpdate", "Check updates error! " + e.getMessage());
                            }

                        }
                        // Stays null when the ping failed or the download threw, which skips the
                        // version comparison entirely.
                        if (latestversiondata != null) {
                            // Takes the third line, splits it on spaces and parses the second
                            // token; for a third line "code 15" this gives 15. A missing line, a
                            // missing token or a non-number throws and is logged by the outer
                            // catch.
                            int VersionnumberOnline = Integer.parseInt(latestversiondata.split("\n")[2].split(" ")[1]);

                            System.out.print("Version Name " + latestversiondata.split("\n")[3].split(" ")[1]);

                            // The second token of the fourth line is the version name used to
                            // build the APK file name.
                            String VersionnameOnline = latestversiondata.split("\n")[3].split(" ")[1];
                            // Changing version naming format for download url to match apk file version in online directory
                            String ChangeVersionnameOnline = VersionnameOnline.replace('.', '-');


                            // The APK is downloaded only when the online code is strictly higher
                            // than the installed versionCode.
                            if (VersionnumberOnline > versionCode) {

                                try {
                                    URL url = new URL("https://updates.example/RxBoxAppv" + ChangeVersionnameOnline + ".apk"); //Create Download URl

                                    HttpURLConnection c = (HttpURLConnection) url.openConnection();    //Open Url Connection
                                    // The APK connection gets a longer connect timeout (3 seconds)
                                    // than the release file.
                                    c.setConnectTimeout(3000);
                                    c.setRequestMethod("GET");                                          //Set Request Method to "GET" since we are grtting data
                                    c.setDoOutput(false);

                                    c.connect();                                                        //connect the URL Connection

                                    // Splitting the URL on "/" gives the scheme, an empty string,
                                    // the host and then the file, so index 3 is the APK name; this
                                    // works only because the path has a single segment.
                                    fileName = url.toString().split("/")[3];

                                    String PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
                                    File file = new File(PATH);
                                    file.mkdirs();
                                    File outputFile = new File(file, fileName);              //Create Output file in Main File
                                    if (outputFile.exists()) {
                                        outputFile.delete();
                                    }
                                    FileOutputStream fos = new FileOutputStream(outputFile);    //Get OutputStream for NewFile Location

                                    InputStream is = c.getInputStream();                        //Get InputStream for connection

                                    byte[] buffer = new byte[1024];                                //Set buffer type
                                    int len1;                                               //init length
                                    while ((len1 = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len1);                             //Write new file
                                    }

                                    //Close all connection after doing task
                                    fos.close();
                                    // Both streams are closed only after the whole APK has been
                                    // written, so the installer never opens a partial file.
                                    is.close();


                                    // Views and the activity start have to run on the UI thread;
                                    // the progress dialog is hidden before the installer appears.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            checkUpdatesDialog.hide();

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Points the viewer at the downloaded file with the
                                            // APK MIME type, so the package installer handles it;
                                            // NEW_TASK is required because the start uses the
                                            // application context.
                                            intent.setDataAndType(Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)), "application/vnd.android.package-archive");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            Context context = getApplicationContext();
                                            context.startActivity(intent);
                                        }
                                    });

                                } catch (Exception e) {
                                    Log.e("UpdateAPP", "Update error! " + e.getMessage());

                                }
                            }

                        }
                    }
                    catch (Exception e){
                        // This also catches the parsing errors from the release text.
                        Log.e("Internet Connection", "Internet connection error! " + e.getMessage());
                    }


                } catch (Exception e) {
                    Log.e("Internet Connection", "Internet connection error! " + e.getMessage());

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs whether or not an update was found, closing the progress dialog after all
            // background work has finished.
            checkUpdatesDialog.dismiss();
        }
    }
}
