/*
 * Relays every click delivered to onClick to the repository as a Position event carrying the raw
 * which value.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Position;

public class UnitPickerDialog extends OptionsDialog {

    public static final String TAG = "u";

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Application.getInstance().getRepository().post(new Position(which));
    }

}
