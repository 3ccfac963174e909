/*
 * Dialog fragment that fills a help layout from three resource ids passed in its arguments (a
 * title string, a description string and an image drawable) and closes when its button is tapped.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorio.esysta.R;

public class TalriNiaHelpDialog extends OptionsDialog {

    public static final String TAG = "d0";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // extract bundle
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        // extract values from the arguments
        int title = arguments.getInt("serialnumber_id");
        // Each key must hold a valid resource id, because the title and description go to
        // setText(int), which resolves them as string resources; a missing key reads as 0.
        int description = arguments.getInt("error_code_id");
        int color =  arguments.getInt("drawable_id");

        // build the alert dialog object
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        final View inflaterView = View.inflate(getActivity(), R.layout.dialog_talrinia_help_color, null);
        TextView textTitleView = (TextView) inflaterView.findViewById(R.id.talrinia_help_color_title);
        TextView textDescView = (TextView) inflaterView.findViewById(R.id.talrinia_help_color_description);
        ImageView colorView = (ImageView) inflaterView.findViewById(R.id.talrinia_help_color_image);
        Button buttonClose = (Button) inflaterView.findViewById(R.id.talrinia_help_color_btn);

        // set text description
        textTitleView.setText(title);
        textDescView.setText(description);
        // The value read from drawable_id is applied as a drawable resource id for the image.
        colorView.setImageResource(color);

        // click listener close button
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalriNiaHelpDialog.this.dismiss();
            }
        });

        builder.setView(inflaterView);

        Dialog dialog = builder.create();
        // Resize mode lets the window shrink when a soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }
}
