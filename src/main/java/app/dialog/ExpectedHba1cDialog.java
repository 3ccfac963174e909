/*
 * Shows an expected HbA1c value read from the arguments, together with the date it was calculated
 * and a second date and time. The OK button has no listener, so it only closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;

import app.log.DateFormatter;

public class ExpectedHba1cDialog extends DialogFragment {

    public static final String TAG = "r";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty Bundle, so the value is null and both timestamps
        // are 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        String value = args.getString("arg_value_id");
        long timestamp = args.getLong("arg_timestamp_id");
        long calcTimestamp = args.getLong("arg_calc_timestamp_id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View expectedHba1cView = View.inflate(getActivity(), R.layout.dialog_expected_hba1c, null);

        TextView dateTextView = (TextView) expectedHba1cView.findViewById(R.id.date);
        TextView valueTextView = (TextView) expectedHba1cView.findViewById(R.id.value);

        valueTextView.setText(value);

        // calcTimestamp is shown as a date and timestamp as a date and time, in that order in the
        // format string.
        String timestampString = String.format(getContext().getString(R.string.expectedhba1c_timestamp), DateFormatter.formatDate(getContext(), calcTimestamp), DateFormatter.formatDateTime(getContext(), timestamp));

        dateTextView.setText(timestampString);

        builder.setPositiveButton(android.R.string.ok, null)
                .setView(expectedHba1cView);

        return builder.create();
    }

}
