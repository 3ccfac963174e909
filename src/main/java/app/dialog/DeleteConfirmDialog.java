/*
 * Turns a tap on the confirmation's positive button into a DeleteClickEvent posted through the
 * application repository; a tap on any other button posts nothing.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.DeleteClickEvent;

public class DeleteConfirmDialog extends OptionsDialog {

   public static final String TAG = "l";

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
            Application.getInstance().getRepository().post(new DeleteClickEvent());
            break;
      }
   }

}
