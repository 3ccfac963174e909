/*
 * Options dialog where every click, whatever the button or row, posts a Limit event carrying the
 * raw which value to the application repository.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Limit;

public class ItemSelectDialog extends OptionsDialog {

    public static final String TAG = "a0";

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Application.getInstance().getRepository().post(new Limit(which));
    }
}
