/*
 * Options dialog that shows a string array from its arguments through a ColorListAdapter and posts
 * a Duration event carrying the position of the tapped row.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prirorio.esysta.Application;

import adapters.ColorListAdapter;

import app.events.Duration;

public class ItemListDialog extends OptionsDialog  {

    public static final String TAG= "g";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // extract bundle
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        // Missing position keys fall back to Integer.MIN_VALUE, which no list row can match, and a
        // missing items array yields a dialog with no list at all.
        String[] itemList = arguments.getStringArray("items_id");
        int highlightedIndex = arguments.getInt("hint_position", Integer.MIN_VALUE);
        int checkedIndex = arguments.getInt("selected_position", Integer.MIN_VALUE);

        // build the alert dialog object
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        if(itemList != null) {

            // adapter listing the items of the array
            ColorListAdapter adapted = new ColorListAdapter(getActivity(), itemList);

            adapted.setHighlighted(highlightedIndex);
            adapted.setChecked(checkedIndex);
            builder.setAdapter(adapted, ItemListDialog.this );
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // For an adapter click, which is the zero-based row position; for example, the third item
        // posts Duration(2).
        Application.getInstance().getRepository().post(new Duration(which));
    }

}
