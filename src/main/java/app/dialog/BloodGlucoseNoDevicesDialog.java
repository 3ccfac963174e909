/*
 * Dialog fragment that inflates the blood glucose no-devices layout and offers two support routes.
 * The positive button opens the dialer prefilled with the support number. The negative button
 * launches a plain-text send intent addressed to the support mailbox, with a preset subject and
 * body.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;


public class BloodGlucoseNoDevicesDialog extends DialogFragment {

    public static final String TAG = "c";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // build the alert dialog object
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        builder.setView(View.inflate(getActivity(), R.layout.dialog_add_bloodglucose_no_devices, null));

        builder.setPositiveButton(R.string.btn_call_support, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The tel:+ prefix is added here, so the support-number resource must hold the
                // digits without a plus; ACTION_DIAL only opens the dialer and does not place the
                // call.
                intent.setData(Uri.parse("tel:+" + getString(R.string.uri_call_support)));
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.btn_write_email, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // EXTRA_EMAIL expects an array of recipients, here a single address; with
                // ACTION_SEND and text/plain, any app that accepts plain text may be offered to
                // handle it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.write_support_email) });
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.write_support_subject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.write_support_body));
                i.setType("text/plain");
                startActivity(i);
            }
        });

        return builder.create();
    }

}
