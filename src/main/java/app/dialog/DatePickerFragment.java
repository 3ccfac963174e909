/*
 * Shows a system date picker and posts the chosen date to the repository as a DateSetEvent. The
 * first start takes its date from the arguments set by newInstance; after recreation it takes the
 * date from saved state. The calendar field remembers the date the picker opened with, so
 * onSaveInstanceState can store it under the same three keys that the arguments use.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;

import app.events.DateSetEvent;

import java.util.Calendar;
import java.util.GregorianCalendar;


public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

   public static final String TAG = "k";

   /**
    * Starts at the current date, which is the fallback for any missing key, and is then
    * overwritten with the date the picker opened with.
    */
   private final GregorianCalendar calendar = new GregorianCalendar();

   /**
    * month follows the Calendar convention and is zero-based, so 0 is January.
    */
   public static DatePickerFragment newInstance(int year, int month, int day) {

      DatePickerFragment datePickerFragment = new DatePickerFragment();

      Bundle arguments = new Bundle();
      arguments.putInt("year", year);
      arguments.putInt("month", month);
      arguments.putInt("day_of_month", day);
      datePickerFragment.setArguments(arguments);

      return datePickerFragment;
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("year", calendar.get(Calendar.YEAR));
      outState.putInt("month", calendar.get(Calendar.MONTH));
      outState.putInt("day_of_month", calendar.get(Calendar.DAY_OF_MONTH));
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      Bundle arguments = getArguments();
      int year = arguments.getInt("year", calendar.get(Calendar.YEAR));
      int month = arguments.getInt("month", calendar.get(Calendar.MONTH));
      int day = arguments.getInt("day_of_month", calendar.get(Calendar.DAY_OF_MONTH));

      // Saved state overrides the arguments, so after a configuration change the picker reopens on
      // the stored date rather than the one first passed in.
      if (savedInstanceState != null) {
         year = savedInstanceState.getInt("year", calendar.get(Calendar.YEAR));
         month = savedInstanceState.getInt("month", calendar.get(Calendar.MONTH));
         day = savedInstanceState.getInt("day_of_month", calendar.get(Calendar.DAY_OF_MONTH));
      }

      calendar.set(year, month, day);

      return new DatePickerDialog(getActivity(), this, year, month, day);
   }

   @Override
   public void onDateSet(DatePicker view, int year, int month, int day) {
      Application.getInstance().getRepository().post(new DateSetEvent(year, month, day));
   }

}
