/*
 * Collects one hour of labor-monitoring observations in a dialog and hands the filled
 * LaborMonitoringObservation to the host activity when OK is pressed. onCreateDialog builds only
 * the dialog frame. onStart wires each row button so that a click asks the activity to stop
 * blood-pressure measurement, replaces the shared detail container's contents with that field's
 * editor, restores the field's current value from filled_record, and installs a listener that
 * writes edits back to the record and adds a check icon to the button. filled_record is the only
 * state shared across panels, because the editor views are thrown away on every switch. The host
 * activity must implement ResultListener, and onStart opens the record-time panel first and
 * derives a default active-labor hour from the fragment arguments.
 */
package ph.cylavel.rxbox.enai3c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ph.cylavel.rxbox.model.AmnioticFluid;
import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.RapidAssessment;
import ph.cylavel.rxbox.model.VaginalBleeding;
import ph.cylavel.rxbox.partograph.RapidAssessmentsFormat;

import rxbox.cylavel.ph.enai3c.R;

/**
 * A DialogFragment whose form fields are all backed by one record object. onStart reads
 * getArguments() directly, so the fragment expects an arguments Bundle to be set before it is
 * shown.
 */
public class NewPartographDialog extends DialogFragment {

    /**
     * The observation being built. It is created once per fragment instance and changed in place
     * by every panel listener. The same reference is passed to confirmNewRecord when OK is
     * pressed.
     */
    private LaborMonitoringObservation filled_record = new LaborMonitoringObservation();
    private FrameLayout details;

    /**
     * Argument key for the highest active-labor hour already recorded, read with getInt. The new
     * record's default hour is raised to at least one more than this value.
     */
    public static final String KEY_LATEST_HOUR = "latest_hr";
    /**
     * Argument key for the first record's date as a string. It is parsed with the default locale's
     * LONG date format, so the caller must format it the same way. Otherwise parsing fails and the
     * hour falls back to 1 before the latest-hour bump.
     */
    public static final String KEY_FIRST_RECORD_TIME = "first";

    /**
     * Inflates the form layout and sets the title and the two buttons. No views are looked up
     * here; onStart finds them through getDialog() once the dialog's content exists.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_new_partograph, null))
                .setTitle("New Hour")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel adds nothing of its own. The AlertDialog button dismisses the dialog,
                    // and filled_record never reaches the activity.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK delivers the record in whatever state the panels left it. Fields the user
                    // never touched keep their defaults: null for most of them, the start time for
                    // the record time, and the computed hour for hours active.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast throws ClassCastException if the host activity does not
                        // implement ResultListener. stopBP, the blood-pressure start button and
                        // the fetal heart rate panel rely on the same contract.
                        ResultListener listener = (ResultListener) getActivity();
                        listener.confirmNewRecord(filled_record);
                    }
                });


        return builder.create();
    }

    /**
     * Callbacks the host activity must provide. The dialog delegates confirmation, blood-pressure
     * measurement and fetal heart rate volume to the activity instead of handling them itself.
     */
    public interface ResultListener {
        /**
         * Receives the filled observation when OK is pressed.
         */
        void confirmNewRecord(LaborMonitoringObservation record);
        /**
         * Called from the blood-pressure panel's start button with the Dialog this fragment is
         * currently showing.
         */
        void startBPfromDialog(Dialog dialog);
        /**
         * Called before every panel swap and on every pause, so a measurement started from the
         * blood-pressure panel gets a stop request once that panel is replaced or the fragment
         * pauses.
         */
        void stopBPmeasurement();
        /**
         * Receives the volume SeekBar of the newly inflated fetal heart rate panel. A new bar is
         * passed each time that panel opens, because the previous one was removed from the
         * container.
         */
        void setFHRvolumeController(SeekBar volume);
        /**
         * Called right after setFHRvolumeController each time the fetal heart rate panel opens.
         */
        void setFHRvolumeDefault();
    }

    /**
     * Sends the stop request whenever the fragment pauses, not only when the user switches panels.
     * filled_record is left as it is.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopBP();
    }

    /**
     * Shared by onPause and every panel's click handler. It casts the activity on each call, so it
     * relies on the fragment still being attached.
     */
    private void stopBP() {
        ResultListener listener = (ResultListener) getActivity();
        listener.stopBPmeasurement();
    }

    /**
     * Runs on every start of the fragment, not just once, so all of this wiring is redone each
     * time. Every panel reads its starting value from filled_record, which is why values entered
     * before a stop appear again. The active-labor hour, unlike the record time, is recomputed on
     * each start and replaces any hour picked earlier.
     */
    @Override
    public void onStart() {
        super.onStart();
        // calendar holds the current time. It is used for the initial label and later shifted back
        // a day in the hours-active calculation, after the label has already been set.
        final Button record_time = (Button) getDialog().findViewById(R.id.button_record_time);
        final Calendar calendar = Calendar.getInstance();
        // Defaults to now only when the record has no time, so a time chosen in the picker
        // survives a restart of the fragment.
        if (filled_record.getDateTime() == null) {
            filled_record.setDateTime(calendar.getTime());
        }
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        record_time.setText("Time: " + timeFormat.format(calendar.getTime()));
        // The check icon is shown from the start because the record time is already set above.
        record_time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
        // Record-time panel: the time picker and the date picker both start from the stored record
        // time, and each changes only its own part of it.
        record_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every panel click starts with a stop request to the activity, so a
                // blood-pressure measurement is asked to end before another panel replaces the
                // blood-pressure fields.
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_record_time, detail_container, false);
                // Clearing before adding keeps exactly one editor in the container. The previous
                // panel's views and listeners are discarded, so only values already written to
                // filled_record persist.
                detail_container.removeAllViews();
                detail_container.addView(view);

                //set time picker
                TimePicker timePicker = (TimePicker) getDialog().findViewById(R.id.time_picker_record_time);
                // Falls back to the current time when the record has none. After the defaulting
                // above, the record normally has a time.
                Calendar recordCalendar = Calendar.getInstance();
                if (filled_record.getDateTime() != null) {
                    recordCalendar.setTime(filled_record.getDateTime());
                }
                // HOUR_OF_DAY (0 to 23) matches the 24-hour value that setCurrentHour expects.
                timePicker.setCurrentHour(recordCalendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(recordCalendar.get(Calendar.MINUTE));
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Rebuilt from the stored date on every change rather than from the outer
                        // recordCalendar. A date chosen in the DatePicker in the meantime is kept,
                        // and so are the stored seconds and milliseconds; only hour and minute
                        // change.
                        Calendar recordCalendar = Calendar.getInstance();
                        if (filled_record.getDateTime() != null) {
                            recordCalendar.setTime(filled_record.getDateTime());
                        }
                        recordCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recordCalendar.set(Calendar.MINUTE, minute);
                        filled_record.setDateTime(recordCalendar.getTime());
                        Button record_time = (Button) getDialog().findViewById(R.id.button_record_time);
                        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                        record_time.setText("TIME: " + timeFormat.format(recordCalendar.getTime()));
                    }
                });

                DatePicker datePicker = (DatePicker) getDialog().findViewById(R.id.date_picker_record_date);
                // DatePicker months are zero-based like Calendar.MONTH, so the values pass
                // straight through. March, for example, is 2 in both.
                datePicker.init(recordCalendar.get(Calendar.YEAR),
                    recordCalendar.get(Calendar.MONTH),
                    recordCalendar.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(
                                DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Starts from the stored time so hour and minute are kept, and only
                            // year, month and day are replaced.
                            Calendar recordCalendar = Calendar.getInstance();
                            if (filled_record.getDateTime() != null) {
                                recordCalendar.setTime(filled_record.getDateTime());
                            }
                            recordCalendar.set(Calendar.YEAR, year);
                            recordCalendar.set(Calendar.MONTH, monthOfYear);
                            recordCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            filled_record.setDateTime(recordCalendar.getTime());
                        }
                    }
                );
            }
        });
        // Simulates a click so the dialog opens with the record-time panel showing. This also
        // sends one stop request at start.
        record_time.performClick();


        final Button hours_active = (Button) getDialog().findViewById(R.id.button_record_hours_active);
        //figure out default value
        Bundle args = getArguments();
        // Starting point for the bump below. With no latest-hour argument, the new record's hour
        // becomes at least 2.
        int latest_hour = 1;
        if (args.containsKey(KEY_LATEST_HOUR)) {
            latest_hour = args.getInt(KEY_LATEST_HOUR, 0);
        }
        // The first record's date is used to estimate how many hours labor has been active. Every
        // path that does not reach a plausible estimate falls back to hour 1.
        if (args.containsKey(KEY_FIRST_RECORD_TIME)) {
            String first = args.getString(KEY_FIRST_RECORD_TIME, "");
            if (!first.equals("")) {
                try {
                    // The LONG date format has no time of day, so the parsed Date is midnight of
                    // that day in the default time zone, and diff counts the milliseconds since
                    // that midnight.
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    Date firstDate = dateFormat.parse(first);
                    long diff = calendar.getTimeInMillis() - firstDate.getTime();
                    // A negative diff means the parsed day is after now. Stepping calendar back 24
                    // hours once removes one day. If the date is further ahead, diff stays
                    // negative, Java's remainder keeps the sign, and the negative hour is then
                    // replaced by the latest-hour bump.
                    if (diff < 0) {
                        //adjust time to be one day earlier
                        calendar.add(Calendar.HOUR, -24);
                        diff = calendar.getTimeInMillis() - firstDate.getTime();
                    }
                    // Whole hours since midnight, wrapped to one day. Now at 09:15 on the first
                    // date gives 33,300,000 ms, which is 9 hours, and 9 % 24 = 9. Now at 14:30
                    // gives 14, which fails the check below and becomes 1. The next day at 03:00
                    // gives 27 hours, and 27 % 24 = 3.
                    long diffHours = diff / (60 * 60 * 1000) % 24;
                    // Values of 12 and above count as implausible and are replaced by 1.
                    if (diffHours < 12) {
                        filled_record.setHoursInActiveLabor((int) diffHours);
                    } else {
                        //suppose something is wrong, reset to 1
                        filled_record.setHoursInActiveLabor(1);
                    }
                } catch (ParseException e) {
                    // The stack trace goes only to standard error. The dialog shows nothing and
                    // uses hour 1.
                    e.printStackTrace();
                    //just reset to default value
                    filled_record.setHoursInActiveLabor(1);
                }
            } else {
                filled_record.setHoursInActiveLabor(1);
            }
        } else {
            filled_record.setHoursInActiveLabor(1);
        }

        // Forces the new hour past the latest recorded one. A computed 3 with latest 5 becomes 6,
        // a computed 9 with latest 5 stays 9, and the default 1 against the default latest of 1
        // becomes 2.
        if (filled_record.getHoursInActiveLabor() != null &&
                filled_record.getHoursInActiveLabor() <= latest_hour) {
            filled_record.setHoursInActiveLabor(latest_hour + 1);
        }
        // Every path above has set the hour, so it is never null at this point.
        hours_active.setText("Hours active: " + filled_record.getHoursInActiveLabor().toString());
        hours_active.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
        // Hours-active panel: a picker seeded from the record. The record changes only when the
        // user moves the picker.
        hours_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_hours_active, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                //set number picker
                NumberPicker numberPicker = (NumberPicker) getDialog().findViewById(R.id.number_hours_active);
                // Unboxed to int. onStart sets the hour before this listener can run.
                int hour_now = filled_record.getHoursInActiveLabor();
                numberPicker.setMinValue(1);
                numberPicker.setValue(hour_now);
                numberPicker.setMaxValue(12);
                // The stored hour is applied again once the 1 to 12 range is fully set.
                if (filled_record.getHoursInActiveLabor() != null) {
                    numberPicker.setValue(filled_record.getHoursInActiveLabor());
                }

                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // The button is looked up by id on each change instead of being captured
                        // from the outer scope.
                        Button button = (Button) getDialog().findViewById(R.id.button_record_hours_active);
                        button.setText("Hours active: " + newVal);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        filled_record.setHoursInActiveLabor(newVal);
                    }
                });
            }
        });

        Button hours_since_ruptured = (Button) getDialog().findViewById(R.id.button_record_hours_since_ruptured);
        // Hours since ruptured membranes: an integer typed as free text.
        hours_since_ruptured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getDialog().getLayoutInflater().inflate(
                        R.layout.layout_hours_since_ruptured, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                // The stored value is restored before addTextChangedListener, so restoring neither
                // relabels the button nor rewrites the record.
                EditText editText = (EditText) getDialog().findViewById(R.id.edit_hours_since_ruptured);
                if (filled_record.getHoursSinceRupturedMembranes() != null) {
                    editText.setText(String.valueOf(filled_record.getHoursSinceRupturedMembranes()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_record_hours_since_ruptured);
                        button.setText("Hours since ruptured: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // Empty or non-numeric text throws and clears the stored number, as the
                            // button shows the raw text.
                            filled_record.setHoursSinceRupturedMembranes(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setHoursSinceRupturedMembranes(null);
                        }
                    }
                });

            }
        });

        Button rapid_assessment = (Button) getDialog().findViewById(R.id.buton_rapid_assessment);
        // Rapid assessment panel: five check boxes share one listener that keeps the record's list
        // in step with their checked state.
        rapid_assessment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_rapid_assessment, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                // The box text must exactly match an enum constant name, because valueOf throws
                // IllegalArgumentException for any other label.
                CompoundButton.OnCheckedChangeListener checkBoxListener =
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                RapidAssessment rapidAssessment = RapidAssessment.valueOf(buttonView.getText().toString());

                                // Checking creates the list on first use and adds the value only
                                // if it is missing, so repeated events add no duplicates.
                                if (isChecked) {
                                    if (filled_record.getRapidAssessments() == null) {
                                        filled_record.setRapidAssessments(new ArrayList<RapidAssessment>());
                                    }
                                    if (!filled_record.getRapidAssessments().contains(rapidAssessment)) {
                                        filled_record.getRapidAssessments().add(rapidAssessment);
                                    }
                                } else {
                                    // Unchecking removes the value if it is present. The list
                                    // stays in the record even when it becomes empty.
                                    if (filled_record.getRapidAssessments() != null &&
                                        filled_record.getRapidAssessments().contains(rapidAssessment)) {
                                        filled_record.getRapidAssessments().remove(rapidAssessment);
                                    }
                                }

                                // refresh the button text
                                if (filled_record.getRapidAssessments() == null) {
                                    // The list is null only when no box has been checked in this
                                    // record. After that the list exists, even if it is empty.
                                    Button button = (Button) getDialog().findViewById(R.id.buton_rapid_assessment);
                                    button.setText("Rapid Assessment: ");
                                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                                } else {
                                    // An empty list, left after unchecking every box, goes through
                                    // RapidAssessmentsFormat rather than the null branch.
                                    String formatted = RapidAssessmentsFormat.format(filled_record.getRapidAssessments());
                                    Button button = (Button) getDialog().findViewById(R.id.buton_rapid_assessment);
                                    button.setText("Rapid Assessment: " + formatted);
                                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                                }
                            }
                        };

                // Used only for the contains checks below. A new empty list created here is not
                // stored in the record.
                List<RapidAssessment> rapidAssessments = filled_record.getRapidAssessments();
                if (rapidAssessments == null) {
                    rapidAssessments = new ArrayList<RapidAssessment>();
                }

                CheckBox checkB3 = (CheckBox) getDialog().findViewById(R.id.check_b3);
                // The listener is attached before setChecked, so restoring a checked box fires it.
                // The value is already in the list and is not added again, but the button label is
                // refreshed. A setChecked call that leaves a box's state unchanged fires nothing.
                checkB3.setOnCheckedChangeListener(checkBoxListener);
                checkB3.setChecked(rapidAssessments.contains(RapidAssessment.B3));

                CheckBox checkB4 = (CheckBox) getDialog().findViewById(R.id.check_b4);
                checkB4.setOnCheckedChangeListener(checkBoxListener);
                checkB4.setChecked(rapidAssessments.contains(RapidAssessment.B4));

                CheckBox checkB5 = (CheckBox) getDialog().findViewById(R.id.check_b5);
                checkB5.setOnCheckedChangeListener(checkBoxListener);
                checkB5.setChecked(rapidAssessments.contains(RapidAssessment.B5));

                CheckBox checkB6 = (CheckBox) getDialog().findViewById(R.id.check_b6);
                checkB6.setOnCheckedChangeListener(checkBoxListener);
                checkB6.setChecked(rapidAssessments.contains(RapidAssessment.B6));

                CheckBox checkB7 = (CheckBox) getDialog().findViewById(R.id.check_b7);
                checkB7.setOnCheckedChangeListener(checkBoxListener);
                checkB7.setChecked(rapidAssessments.contains(RapidAssessment.B7));
            }
        });

        Button vaginal_bleeding = (Button) getDialog().findViewById(R.id.button_vaginal_bleeding);
        // Vaginal bleeding panel: the radio buttons' order must match both the index mapping below
        // and the codes array.
        vaginal_bleeding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_vaginal_bleeding, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                RadioGroup radioGroup = (RadioGroup) getDialog().findViewById(R.id.radio_group_vaginal_bleeding);
                VaginalBleeding vaginalBleeding = filled_record.getVaginalBleeding();
                // ZERO, ONE_PLUS and TWO_PLUS select children 0, 1 and 2, and a null value leaves
                // the buttons as laid out. This runs before the listener is attached, so restoring
                // fires no callback.
                if (vaginalBleeding == VaginalBleeding.ZERO) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                    radioButton.setChecked(true);
                } else if (vaginalBleeding == VaginalBleeding.ONE_PLUS) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(1);
                    radioButton.setChecked(true);
                } else if (vaginalBleeding == VaginalBleeding.TWO_PLUS) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(2);
                    radioButton.setChecked(true);
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's position in the group indexes the codes array, so
                        // the array order must follow the child order. For example, the third
                        // button reads the third code.
                        int index = group.indexOfChild(getDialog().findViewById(checkedId));
                        String[] answerCode = getResources().getStringArray(R.array.vaginal_bleeding_codes);
                        String answer = answerCode[index];
                        Button button = (Button) getDialog().findViewById(R.id.button_vaginal_bleeding);
                        button.setText("Vaginal Bleeding: " + answer);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // If parse throws, the stack trace is printed and the record keeps its
                            // previous value, although the button already shows the new code.
                            filled_record.setVaginalBleeding(VaginalBleeding.parse(answer));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        Button amniotic_fluid = (Button) getDialog().findViewById(R.id.button_amniotic_fluid);
        // Amniotic fluid panel: same pattern as vaginal bleeding, using the amniotic_fluid_codes
        // array.
        amniotic_fluid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_amniotic_fluid, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                RadioGroup radioGroup = (RadioGroup) getDialog().findViewById(R.id.radio_group_amniotic_fluid);
                AmnioticFluid amnioticFluid = filled_record.getAmnioticFluid();
                // INTACT, CLEAR, MECONIUM_STAINED and BLOOD_STAINED select children 0, 2, 3 and 4.
                // No stored value selects child 1 here.
                if (amnioticFluid == AmnioticFluid.INTACT) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                    radioButton.setChecked(true);
                } else if (amnioticFluid == AmnioticFluid.CLEAR) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(2);
                    radioButton.setChecked(true);
                } else if (amnioticFluid == AmnioticFluid.MECONIUM_STAINED) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(3);
                    radioButton.setChecked(true);
                } else if (amnioticFluid == AmnioticFluid.BLOOD_STAINED) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(4);
                    radioButton.setChecked(true);
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The child index is used directly into amniotic_fluid_codes, so that
                        // array needs an entry for every radio child position, including 1.
                        int index = group.indexOfChild(getDialog().findViewById(checkedId));
                        String[] answerCode = getResources().getStringArray(R.array.amniotic_fluid_codes);
                        String answer = answerCode[index];
                        Button button = (Button) getDialog().findViewById(R.id.button_amniotic_fluid);
                        button.setText("Amniotic Fluid: " + answer);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // A code that does not parse leaves the stored fluid value unchanged
                            // while the label shows the code.
                            filled_record.setAmnioticFluid(AmnioticFluid.parse(answer));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        Button contractions_in_ten = (Button) getDialog().findViewById(R.id.button_contractions_in_ten_min);
        // Contractions in ten minutes: an integer text field that is restored before its watcher
        // is attached, like the other numeric panels.
        contractions_in_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_contractions_in_ten, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_contractions_in_ten);
                if (filled_record.getContractionsInTenMinutes() != null) {
                    editText.setText(String.valueOf(filled_record.getContractionsInTenMinutes()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_contractions_in_ten_min);
                        button.setText("Contractions in 10 min: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // As with the other numeric fields, an unparsable entry clears the
                            // count in the record.
                            filled_record.setContractionsInTenMinutes(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setContractionsInTenMinutes(null);
                        }
                    }
                });

            }
        });

        Button fetal_heart_rate = (Button) getDialog().findViewById(R.id.button_fetal_heart_rate);
        // Fetal heart rate panel: an integer text field plus the volume control handed to the
        // activity.
        fetal_heart_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_fetal_heart_rate, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_fetal_heart_rate);
                if (filled_record.getFetalHeartRate() != null) {
                    editText.setText(String.valueOf(filled_record.getFetalHeartRate()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_fetal_heart_rate);
                        button.setText("Fetal Heart Rate: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // Integer.valueOf rejects empty text and decimals such as 140.5. Both
                            // store null while the label shows the typed text.
                            filled_record.setFetalHeartRate(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setFetalHeartRate(null);
                        }
                    }
                });

                // The SeekBar exists only in the panel just inflated, so it is handed over each
                // time the panel opens. The controller is registered first and the default volume
                // is requested second.
                SeekBar volume = (SeekBar) getDialog().findViewById(R.id.control_fetal_module_volume);
                ResultListener listener = (ResultListener) getActivity();
                listener.setFHRvolumeController(volume);
                listener.setFHRvolumeDefault();
            }
        });

        Button urine_voided = (Button) getDialog().findViewById(R.id.button_urine_voided);
        // Urine voided panel: the label shows the raw text, and the record stores null for
        // anything Integer.valueOf cannot parse.
        urine_voided.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_urine_voided, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_urine_voided);
                if (filled_record.getUrineVoided() != null) {
                    editText.setText(String.valueOf(filled_record.getUrineVoided()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_urine_voided);
                        button.setText("Urine Voided: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            filled_record.setUrineVoided(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setUrineVoided(null);
                        }
                    }
                });

            }
        });

        Button temperature = (Button) getDialog().findViewById(R.id.button_temperature);
        // Temperature panel: the only numeric field stored as a Double.
        temperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_temperature, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_temperature);
                // String.valueOf on a Double writes its decimal form, so a stored 37 reopens as
                // 37.0.
                if (filled_record.getTemperature() != null) {
                    editText.setText(String.valueOf(filled_record.getTemperature()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_temperature);
                        button.setText("Temperature: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            // Double.valueOf accepts decimals and exponent forms. Unparsable text
                            // clears the stored temperature.
                            filled_record.setTemperature(Double.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setTemperature(null);
                        }
                    }
                });


            }
        });

        Button pulse_rate = (Button) getDialog().findViewById(R.id.button_pulse_rate);
        // Pulse rate panel: restored with toString instead of String.valueOf, which gives the same
        // digits for a non-null Integer.
        pulse_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_pulse_rate, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_pulse_rate);
                if (filled_record.getPulseRate() != null) {
                    // Pulse rate is restored before the watcher is attached. Unparsable input
                    // clears the stored rate.
                    editText.setText(filled_record.getPulseRate().toString());
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_pulse_rate);
                        button.setText("Pulse Rate: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        try {
                            filled_record.setPulseRate(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            filled_record.setPulseRate(null);
                        }
                    }
                });
            }
        });

        Button blood_pressure = (Button) getDialog().findViewById(R.id.button_blood_pressure);
        // Blood pressure panel: two text fields feed one BloodPressure object, and a button asks
        // the activity to start a measurement.
        blood_pressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_blood_pressure, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_systolic_bp);
                // The record's BloodPressure at the moment the panel opens. It is used only to
                // restore the two fields.
                BloodPressure bloodPressure = filled_record.getBloodPressure();
                if (bloodPressure != null && bloodPressure.getSystolic() != null) {
                    editText.setText(String.valueOf(bloodPressure.getSystolic()));
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // The label joins both fields and reads the other field's current text
                        // from its view, so it shows exactly what is typed. Typing 120 with an
                        // empty diastolic field gives "Blood Pressure: 120/".
                        Button button = (Button) getDialog().findViewById(R.id.button_blood_pressure);
                        EditText dias = (EditText) getDialog().findViewById(R.id.edit_diastolic_bp);
                        String diastolic = dias.getText().toString();
                        button.setText("Blood Pressure: " + s.toString() + "/" + diastolic);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);

                        BloodPressure currentBloodPressure = filled_record.getBloodPressure();
                        // Created lazily on the first edit of either field and stored in the
                        // record, so both watchers update the same object from then on.
                        if (currentBloodPressure == null) {
                            currentBloodPressure = new BloodPressure();
                            filled_record.setBloodPressure(currentBloodPressure);
                        }

                        try {
                            currentBloodPressure.setSystolic(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // Bad input clears only the systolic part. The diastolic value is left
                            // as it was.
                            currentBloodPressure.setSystolic(null);
                        }

                    }
                });

                // Restored after the systolic watcher is attached but before its own watcher. The
                // systolic watcher listens only to its own field, so this setText fires no
                // watcher.
                EditText diastolic = (EditText) getDialog().findViewById(R.id.edit_diastolic_bp);
                if (bloodPressure != null && bloodPressure.getDiastolic() != null) {
                    diastolic.setText(String.valueOf(bloodPressure.getDiastolic()));
                }
                diastolic.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Mirror of the systolic watcher: the systolic view's text goes before the
                        // slash and this field's text after it.
                        Button button = (Button) getDialog().findViewById(R.id.button_blood_pressure);
                        EditText sys = (EditText) getDialog().findViewById(R.id.edit_systolic_bp);
                        String systolic = sys.getText().toString();
                        button.setText("Blood Pressure: " + systolic + "/" + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);

                        BloodPressure currentBloodPressure = filled_record.getBloodPressure();
                        if (currentBloodPressure == null) {
                            currentBloodPressure = new BloodPressure();
                            filled_record.setBloodPressure(currentBloodPressure);
                        }

                        try {
                            currentBloodPressure.setDiastolic(Integer.valueOf(s.toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            currentBloodPressure.setDiastolic(null);
                        }
                    }
                });

                // Hands the currently shown Dialog to the activity. Opening any panel later sends
                // a stop request first, so leaving this panel asks the activity to stop.
                Button start_bp = (Button) getDialog().findViewById(R.id.control_start_blood_pressure);
                start_bp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResultListener listener = (ResultListener) getActivity();
                        listener.startBPfromDialog(getDialog());
                    }
                });
            }
        });

        Button cervical_dilation = (Button) getDialog().findViewById(R.id.button_cervical_dilation);
        // Cervical dilation panel: a picker limited to 4 to 10.
        cervical_dilation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_cervical_dilation, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                //set number picker
                NumberPicker numberPicker = (NumberPicker) getDialog().findViewById(R.id.number_cervical_dilation);
                // Shows 4 when nothing is stored, but nothing is written to the record until the
                // user moves the picker. A panel left untouched therefore shows 4 while the record
                // stays null.
                numberPicker.setValue(4);
                numberPicker.setMinValue(4);
                numberPicker.setMaxValue(10);
                if (filled_record.getCervicalDilation() != null) {
                    numberPicker.setValue(filled_record.getCervicalDilation());
                }

                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Button button = (Button) getDialog().findViewById(R.id.button_cervical_dilation);
                        button.setText("Cervical Dilation: " + newVal);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        filled_record.setCervicalDilation(newVal);
                    }
                });
            }
        });

        Button delivery_of_placenta = (Button) getDialog().findViewById(R.id.button_delivery_of_placenta);
        // Delivery of placenta panel: a time of day picked here and stored as a full Date.
        delivery_of_placenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_delivery_of_placenta, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                //set time picker
                TimePicker timePicker = (TimePicker) getDialog().findViewById(R.id.time_picker_delivery_of_placenta);
                // With no stored time, the picker keeps the time it starts with, and nothing is
                // stored until it changes.
                if (filled_record.getDeliveryOfPlacenta() != null) {
                    Date date = filled_record.getDeliveryOfPlacenta();
                    Calendar recordCalendar = Calendar.getInstance();
                    recordCalendar.setTime(date);
                    timePicker.setCurrentHour(recordCalendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(recordCalendar.get(Calendar.MINUTE));
                }
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // The date part comes from the moment the picker changes, not from the
                        // record time. The Calendar starts at now and only hour and minute are
                        // replaced, so the current seconds and milliseconds remain. Changing the
                        // picker to 08:30 stores today at 08:30 plus those seconds.
                        Calendar recordCalendar = Calendar.getInstance();
                        recordCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recordCalendar.set(Calendar.MINUTE, minute);
                        Button button = (Button) getDialog().findViewById(R.id.button_delivery_of_placenta);
                        // timeFormat is the final SHORT time format created at the start of
                        // onStart and captured by this listener.
                        button.setText("Delivery of placenta: " + timeFormat.format(recordCalendar.getTime()));
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        filled_record.setDeliveryOfPlacenta(recordCalendar.getTime());
                    }
                });
            }
        });

        Button oxytocin = (Button) getDialog().findViewById(R.id.button_oxytocin);
        // Oxytocin panel: time-only storage like placenta delivery, plus a clear button.
        oxytocin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_oxytocin, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                TimePicker picker = (TimePicker) getDialog().findViewById(R.id.time_picker_oxytocin_time);
                if (filled_record.getOxytocinGiven() != null) {
                    Calendar recordCalendar = Calendar.getInstance();
                    recordCalendar.setTime(filled_record.getOxytocinGiven());
                    picker.setCurrentHour(recordCalendar.get(Calendar.HOUR_OF_DAY));
                    picker.setCurrentMinute(recordCalendar.get(Calendar.MINUTE));
                }
                picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Built the same way as the placenta time: today's date with the picked
                        // hour and minute.
                        Calendar recordCalendar = Calendar.getInstance();
                        recordCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        recordCalendar.set(Calendar.MINUTE, minute);
                        Button button = (Button) getDialog().findViewById(R.id.button_oxytocin);
                        button.setText("Oxytocin: " + timeFormat.format(recordCalendar.getTime()));
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        filled_record.setOxytocinGiven(recordCalendar.getTime());
                    }
                });

                Button clear = (Button) getDialog().findViewById(R.id.button_oxytocin_clear);
                // Clear resets the label to its bare prefix, removes the check icon and sets the
                // time to null. The picker is not reset, so changing it again stores a new time.
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button button = (Button) getDialog().findViewById(R.id.button_oxytocin);
                        button.setText("Oxytocin:");
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        filled_record.setOxytocinGiven(null);
                    }
                });
            }
        });

        Button problem = (Button) getDialog().findViewById(R.id.button_problem);
        // Problem note panel: free text stored as typed.
        problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBP();

                ViewGroup detail_container = (ViewGroup) getDialog().findViewById(R.id.detail_container);
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_problem_note, detail_container, false);
                detail_container.removeAllViews();
                detail_container.addView(view);

                EditText editText = (EditText) getDialog().findViewById(R.id.edit_problem_note);
                if (filled_record.getProblemNote() != null) {
                    editText.setText(filled_record.getProblemNote());
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Button button = (Button) getDialog().findViewById(R.id.button_problem);
                        button.setText("Problem: " + s.toString());
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_accept, 0);
                        // Stored without parsing or trimming. Deleting all the text stores an
                        // empty string, not null.
                        filled_record.setProblemNote(s.toString());
                    }
                });

            }
        });
    }
}
