/*
 * Builds an alert dialog entirely from argument keys and forwards every list-item or button click
 * to the repository as a DialogClickEvent tagged with the caller's click id. Subclasses reuse this
 * building step and override onClick to post other events. With no arguments the bundle is empty,
 * every key falls back to its default, and the dialog has no content or buttons.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;

import adapters.SingleChoiceAdapter;

import app.events.DialogClickEvent;


public class OptionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

   public static final String TAG = "j";

   /**
    * Read in onCreateDialog and sent with each click so that receivers can tell which dialog was
    * clicked; it stays -1 when the key is absent.
    */
   private int clickEventId;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

      int iconId = arguments.getInt("icon_id", -1);
      int titleId = arguments.getInt("title_id", -1);
      int viewId = arguments.getInt("view_id", -1);

      boolean indeterminate = arguments.getBoolean("indeterminate", false);
      int messageId = arguments.getInt("message_id", -1);
      String messageString = arguments.getString("message_string", "");
      String[] items = arguments.getStringArray("items_id");

      // Integer.MIN_VALUE marks an absent position and is handed unchanged to the adapter.
      int hintPosition = arguments.getInt("hint_position", Integer.MIN_VALUE);
      int selectedPosition = arguments.getInt("selected_position", Integer.MIN_VALUE);

      int positiveButtonId = arguments.getInt("positive_button_id", -1);
      String positiveButtonString = arguments.getString("positive_button_string", "");
      int negativeButtonId = arguments.getInt("negative_button_id", -1);

      clickEventId = arguments.getInt("click_event_id", -1);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      if (iconId != -1) {
         builder.setIcon(iconId);
      }
      if (titleId != -1) {
         builder.setTitle(titleId);
      }

      // Content is picked by priority: a custom view, then a message resource, then a message
      // string, then an item list. For example, with both view_id and items_id set, the items are
      // ignored.
      if (viewId != -1) {
         View view = View.inflate(getContext(), viewId, null);

         ProgressBar progressBar = view.findViewById(android.R.id.progress);
         if (progressBar != null) {
            progressBar.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
         }

         // The inflated layout must contain a text1 view whenever message_id is given;
         // message_string is not used in this branch.
         TextView message = view.findViewById(android.R.id.text1);
         if (messageId != -1) {
            message.setText(messageId);
         }

         builder.setView(view);
      } else if (messageId != -1) {
         builder.setMessage(messageId);
      } else if (!messageString.equals("")) {
         builder.setMessage(messageString);
      } else if (items != null) {
         SingleChoiceAdapter adapter = new SingleChoiceAdapter(getContext(), items);
         adapter.setHighlighted(hintPosition);
         adapter.setChecked(selectedPosition);
         builder.setAdapter(adapter, this);
      }


      // A positive-button resource id takes precedence over a positive-button string.
      if (positiveButtonId != -1) {
         builder.setPositiveButton(positiveButtonId, this);
      } else if (!positiveButtonString.equals("")) {
         builder.setPositiveButton(positiveButtonString, this);
      }

      if (negativeButtonId != -1) {
         builder.setNegativeButton(negativeButtonId, this);
      }

      return builder.create();
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      Application.getInstance().getRepository().post(new DialogClickEvent(i, clickEventId));
   }

}
