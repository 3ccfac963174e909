/*
 * Forwards the index of a clicked dialog choice as a RetryCount event posted through the
 * application's repository.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.RetryCount;

public class ChoiceClickListener extends OptionsDialog {

    public static final String TAG = "z";

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        Application.getInstance().getRepository().post(new RetryCount(which));
    }
}
