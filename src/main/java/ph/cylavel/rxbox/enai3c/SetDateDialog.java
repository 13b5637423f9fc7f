/*
 * Opens the system date picker and hands the chosen day back to the host activity as a Date.
 * onCreateDialog parses the optional argument to choose the starting year, month and day.
 * onDateSet is called by the picker on confirm and builds the Date from the current calendar, so
 * only the day changes.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the prenatal visit date. The optional "date" argument is the current date in SHORT US
 * format; without it, or when it does not parse, the picker opens on today.
 */
public class SetDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String KEY_DATE = "date";

    public interface ResultListener {
        void confirmDate(Date date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null && args.getString(KEY_DATE) != null) {
            // Uses the same short US format the caller writes, in month/day/year order. A string
            // in any other layout fails to parse and falls back to today.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            try {
                calendar.setTime(dateFormat.parse(args.getString(KEY_DATE)));
            } catch (ParseException e) {
                // On a failed parse the calendar still holds now, so the picker opens on today
                // instead of failing.
                e.printStackTrace();
            }
        }
        // Calendar.MONTH is zero-based, the same as the month DatePickerDialog takes, so the value
        // is passed without adjustment.
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Only the date fields are replaced; the current time of day is kept. The host activity must
     * implement ResultListener.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The month arrives zero-based from the picker, matching Calendar.set. Hours, minutes,
        // seconds and milliseconds keep the values of the moment the user confirms.
        calendar.set(year, month, dayOfMonth);
        ResultListener listener = (ResultListener) getActivity();
        listener.confirmDate(calendar.getTime());
    }
}
