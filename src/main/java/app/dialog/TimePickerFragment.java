/*
 * Time picker dialog fragment. newInstance stores the initial hour, minute and 24-hour flag as
 * arguments. onCreateDialog takes the hour and minute from saved state when present, or else from
 * those arguments, and mirrors them into a calendar set to today's date. The chosen time is posted
 * as a TimeSetEvent to the application repository. onSaveInstanceState writes back the calendar's
 * values, so a recreated dialog reopens at the time it was built with, not at a time picked since.
 */
package app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.events.TimeSetEvent;


public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String TAG = "e0";

    /**
     * Starts at the current date and time; onCreateDialog overwrites its hour and minute, and
     * onSaveInstanceState reads them back.
     */
    private final GregorianCalendar calendar = new GregorianCalendar();

    public TimePickerFragment() {
    }

    public static TimePickerFragment newInstance(int hour, int minute, boolean is24HourFormat) {

        TimePickerFragment fragment = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt("hour_of_day", hour);
        args.putInt("minute", minute);
        args.putBoolean("is_24_hour_format", is24HourFormat);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("hour_of_day", calendar.get(Calendar.HOUR_OF_DAY));
        outState.putInt("minute", calendar.get(Calendar.MINUTE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get the current date from the calendar
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The fragment must be created through newInstance or otherwise given arguments, since
        // args is dereferenced here. Missing hour or minute fall back to the calendar's current
        // values, and a missing flag means 12-hour format.
        Bundle args = getArguments();
        int hour = args.getInt("hour_of_day", calendar.get(Calendar.HOUR_OF_DAY));
        int minute = args.getInt("minute", calendar.get(Calendar.MINUTE));
        boolean is24HourFormat = args.getBoolean("is_24_hour_format");

        // if savedInstanceState is not null, values may have changed
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt("hour_of_day", calendar.get(Calendar.HOUR_OF_DAY));
            minute = savedInstanceState.getInt("minute", calendar.get(Calendar.MINUTE));
        }

        // store the selected time in the calendar
        calendar.set(year, month, day, hour, minute);

        // Create a new instance of TimePickerDialog
        return new TimePickerDialog(getActivity(), this, hour, minute, is24HourFormat);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        Application.getInstance().getRepository().post(new TimeSetEvent(hourOfDay, minute));
    }
}
