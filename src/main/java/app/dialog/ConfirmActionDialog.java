/*
 * Reuses OptionsDialog to build the dialog and overrides only its click handling: a
 * positive-button press posts a DiscardClickEvent to the repository, and any other button posts
 * nothing.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.DiscardClickEvent;

public class ConfirmActionDialog extends OptionsDialog {

   public static final String TAG = "m";

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
            Application.getInstance().getRepository().post(new DiscardClickEvent());
            break;
      }
   }

}
