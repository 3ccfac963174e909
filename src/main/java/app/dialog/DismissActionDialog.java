/*
 * Options dialog that reacts only to the positive button by posting a SaveClickEvent to the
 * application repository; negative or neutral clicks are ignored.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.SaveClickEvent;

public class DismissActionDialog extends OptionsDialog {

    public static final String TAG = "h";

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_POSITIVE) {

            Application.getInstance().getRepository().post(new SaveClickEvent());
        }
    }
}
