/*
 * Options dialog where every click, row or button alike, posts a Quantity event carrying the raw
 * which value to the application repository.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Quantity;

public class ModeSelectDialog extends OptionsDialog {

    public static final String TAG = "h0";

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Application.getInstance().getRepository().post(new Quantity(which));
    }
}
