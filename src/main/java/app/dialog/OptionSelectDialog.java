/*
 * Options dialog where every click, row or button alike, posts a Priority event carrying the raw
 * which value to the application repository.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Priority;

public class OptionSelectDialog extends OptionsDialog {

    public static final String TAG = "f";

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Application.getInstance().getRepository().post(new Priority(which));
    }
}
