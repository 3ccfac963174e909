/*
 * Builds a dialog fragment describing a device error from its arguments: a flag, a serial number
 * and a timestamp, plus an error code when the flag is set. The description is formatted with the
 * serial number, the timestamp's date and time, and an optional error-code line. The matching
 * device row is looked up through the content resolver. The device button dismisses the dialog and
 * opens TalriNiaActivity for that row, while cancel only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.TalriNiaActivity;

import app.log.DateFormatter;


public class TalriNiaErrorDialog extends DialogFragment {

    public static final String TAG = "c0";

    /**
     * Queries the device id by the (@param)serial number
     * @param  serialNumber Device serial number
     * @return long deviceId or -1 if not found
     */
    private long queryDeviceId( String serialNumber) {
        // The serial number is bound as a selection argument rather than concatenated, so its
        // characters are matched literally; if several rows match, only the first is read.
        Cursor cursor = getContext().getContentResolver().query(
                EsystaContract.DevicesContract.CONTENT_URI,
                new String[]{ "_id" },
                "serial_number = ?",
                new String[]{ serialNumber },
                null);

        long deviceId = -1;
        if(cursor.moveToFirst()){
            deviceId = Device.getIdFromCursor(cursor);
        }
        cursor.close();
        return deviceId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // extract values from the arguments
        boolean errorDetected = this.getArguments().getBoolean("error_event_id");
        // getArguments() is dereferenced without a check, so the fragment must be created with
        // arguments; missing keys read as false, null and 0 respectively.
        String serialNumber = this.getArguments().getString("serialnumber_id");
        long timestamp = this.getArguments().getLong("timestamp_id");

        String errorDescription;
        if (errorDetected) {
            int errorCode = this.getArguments().getInt("error_code_id");

            // The code is first wrapped in its own format string so that it can fill the fourth
            // placeholder; for example, code 42 becomes the error-code line containing 42.
            String errorCodeText = String.format(getString(R.string.talrinia_error_dialog_text_error_code), String.valueOf(errorCode));
            errorDescription = String.format(getString(R.string.talrinia_error_dialog_text),
                    serialNumber, DateFormatter.formatDate(getContext(), timestamp), DateFormatter.formatTime(getContext(), timestamp), errorCodeText);

            // if time mismatch, different error message
            if (errorCode == 10000) {
                // Code 10000 swaps in the time-management text with the same four arguments,
                // replacing the default description built just above.
                errorDescription = String.format(getString(R.string.talrinia_time_management_error_dialog_text),
                        serialNumber, DateFormatter.formatDate(getContext(), timestamp), DateFormatter.formatTime(getContext(), timestamp), errorCodeText);
            }
        } else {
            // Without a detected error the default format is used with an empty fourth argument,
            // so no error-code line appears.
            errorDescription = String.format(getString(R.string.talrinia_error_dialog_text),
                    serialNumber, DateFormatter.formatDate(getContext(), timestamp), DateFormatter.formatTime(getContext(), timestamp), "");
        }

        // The lookup runs once when the dialog is built; with no match the id is -1, and the
        // device button then opens TalriNiaActivity with a URI ending in -1.
        final long deviceId = queryDeviceId(serialNumber);

        // build the alert dialog object
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        final View inflaterView = View.inflate(getActivity(), R.layout.dialog_talrinia_error, null);
        Button buttonDevice = (Button) inflaterView.findViewById(R.id.device_btn);
        Button buttonCancel = (Button) inflaterView.findViewById(R.id.cancel_btn);
        TextView textDescriptionView = (TextView) inflaterView.findViewById(R.id.talrinia_error_dialog_text_textview);
        TextView ifuTextView = (TextView) inflaterView.findViewById(R.id.talrinia_error_dialog_ifu_textview);

        // set text description
        textDescriptionView.setText(errorDescription);
        // The instructions string is parsed as HTML, and LinkMovementMethod makes its anchors
        // respond to taps.
        ifuTextView.setText(Html.fromHtml(getString(R.string.talrinia_error_dialog_text_ifu), Html.FROM_HTML_MODE_LEGACY));
        ifuTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // click listener cancel button
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalriNiaErrorDialog.this.dismiss();
            }
        });

        // click listener device button
        buttonDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalriNiaErrorDialog.this.dismiss();

                final Intent intent = new Intent(TalriNiaErrorDialog.this.getContext(), TalriNiaActivity.class);
                intent.setData(ContentUris.withAppendedId(EsystaContract.DevicesContract.CONTENT_URI, deviceId));
                startActivity(intent);
            }
        });

        builder.setView(inflaterView);

        Dialog dialog = builder.create();
        // SOFT_INPUT_ADJUST_RESIZE makes the dialog window shrink, rather than be covered, when a
        // soft keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }
}
