/*
 * Relays every click delivered to onClick to the repository as a Sequence event carrying the raw
 * which value.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Sequence;

public class ModePickerDialog extends OptionsDialog {

    public static final String TAG = "v";

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Application.getInstance().getRepository().post(new Sequence(which));
    }

}
