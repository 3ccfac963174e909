/*
 * Shows a dialog built from the offline-user layout, whose single wired button opens
 * AddAccountActivity. The lifecycle overrides only call through to DialogFragment, so the builder,
 * layout and listener in onCreateDialog carry all the behaviour.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.AddAccountActivity;


public class OfflineUserDialog extends DialogFragment {
    public static final String TAG = "w";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        // Inflated with a null parent, because the AlertDialog supplies the container through
        // setView below.
        View view = View.inflate(getActivity(), R.layout.dialog_offline_user, null);
        Button add_account_btn = (Button) view.findViewById(R.id.add_account_button);
        add_account_btn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent uses the inflated view's context, and the fragment's
                        // startActivity launches it; the dialog is not dismissed here.
                        Intent intent = new Intent(view.getContext(),
                                AddAccountActivity.class);
                        startActivity(intent);
                    }
                });

        builder.setView(view);
        Dialog dialog = builder.create();
        // ADJUST_RESIZE makes the dialog window shrink to fit above the soft keyboard instead of
        // being covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
