/*
 * Asks for a file name before an image export, prefilling it with a timestamp followed by the
 * patient name. On OK it checks whether that name plus .png already exists in the "RxBox Images"
 * folder on external storage. If it does, the dialog shows an error and stays open. Otherwise it
 * adds the name and the upload choice to its own arguments bundle and passes that bundle to the
 * host's confirmExportImage. The host is cast to both MainActivity and ResultListener, and the
 * upload checkbox only appears when MainActivity's useExternalEmr is set.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import rxbox.cylavel.ph.enai3c.R;

public class ExportImageDialog extends DialogFragment {
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_UPLOAD = "upload_to_emr";

    /**
     * Arguments key whose value is one of the EXPORT_* constants below.
     */
    public static final String KEY_EXPORT_TYPE = "export_type";
    public static final int EXPORT_PARTOGRAPH = 1;
    public static final int EXPORT_CTG = 2;
    public static final int EXPORT_ECG = 3;


    /**
     * Receives the fragment's own arguments, so keys the caller put there, such as
     * KEY_EXPORT_TYPE, arrive alongside KEY_FILENAME and KEY_UPLOAD.
     */
    public interface ResultListener {
        void confirmExportImage(Bundle data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_export_image, null))
                .setTitle(R.string.title_export_image)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty because onStart replaces this button's click handler.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean useExternalEmr = ((MainActivity)getActivity()).useExternalEmr;
        if (useExternalEmr) {
            ((CheckBox)getDialog().findViewById(R.id.edit_upload_image)).setVisibility(View.VISIBLE);
        }


        Calendar calendar = Calendar.getInstance();
        // Separates the time fields with dots, so the default name contains no colons.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        dateFormat.setTimeZone(calendar.getTimeZone());
        String timestamp = dateFormat.format(calendar.getTime());

        String patient_name = getArguments().getString("save_patient_name", "");

        // trim removes the trailing space when no patient name was passed.
        timestamp = (timestamp + " " + patient_name).trim();

        EditText editText = (EditText)getDialog().findViewById(R.id.edit_export_image_filename);
        editText.setText(timestamp);
        // Selecting the whole text lets the user's typing replace the default name at once.
        editText.selectAll();




        // Custom OnClickListener. This is to prevent automatic dismissal when clicked
        final AlertDialog d = (AlertDialog)getDialog();
        // getButton returns the button only after the dialog has been shown, which is why this is
        // done in onStart. The replacement listener does not dismiss the dialog by itself, so the
        // dialog closes only through the explicit dismiss below.
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText)getDialog().findViewById(R.id.edit_export_image_filename);
                    String filename = editText.getText().toString();

                    ResultListener listener = (ExportImageDialog.ResultListener)getActivity();

                    // Writes into the fragment's own arguments bundle in place, rather than into a
                    // new one.
                    Bundle bundle = getArguments();
                    bundle.putString(KEY_FILENAME, filename);
                    bundle.putBoolean(KEY_UPLOAD,
                            ((CheckBox)getDialog().findViewById(R.id.edit_upload_image)).isChecked());

                    File folder = new File(Environment.getExternalStorageDirectory(), "RxBox Images");
                    folder.mkdir();

                    String filename_complete = filename+".png";
                    File saved_file = new File(folder, filename_complete);

                    // Only the file's existence is checked here; nothing is written to storage in
                    // this method.
                    if (!saved_file.exists()) {
                        editText.setError(null);
                        listener.confirmExportImage(bundle);
                        ExportImageDialog.this.dismiss();
                    }
                    else {
                        editText.setError("File already exists");
                    }
                }
            });
        }
    }
}
