/*
 * Options dialog whose click handler posts a SignOutClickEvent to the application repository only
 * for the positive button; any other button posts nothing.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import events.SignOutClickEvent;

public class ConfirmDialog extends OptionsDialog {

    public static final String TAG = "b0";

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_POSITIVE){
            Application.getInstance().getRepository().post(new SignOutClickEvent());
        }
    }
}
