/*
 * Reuses OptionsDialog but posts a Bucket holding the clicked index, whether a list item or a
 * button constant, instead of a DialogClickEvent.
 */
package app.dialog;

import android.content.DialogInterface;

import com.prirorio.esysta.Application;

import app.events.Bucket;

public class ItemSelectedDialog extends OptionsDialog {

   public static final String TAG = "j0";

   @Override
   public void onClick(DialogInterface dialogInterface, int index) {
      Application.getInstance().getRepository().post(new Bucket(index));
   }

}
