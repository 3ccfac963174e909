/*
 * Options dialog that stores an item id from its arguments. On the positive button it starts
 * InputActivity for that item's URI with a custom action and waits for a result on the host
 * activity; the negative button only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.ui.InputActivity;

public class TalriNiaInputDialog extends OptionsDialog {

    public static final String TAG = "e";

    private long itemId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // extract arguments
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        // A missing item_id reads as 0; the id is stored before the parent builds the dialog so
        // that the click handler can build the item URI later.
        this.itemId = arguments.getLong("item_id");

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which){

            case DialogInterface.BUTTON_POSITIVE:

                Uri itemUri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, this.itemId);

                Context context = getContext();
                Intent intent = new Intent("com.prirorio.esysta.action.TALRINIA", itemUri, context, InputActivity.class);

                // The request is started on the host activity rather than the fragment, so the
                // result for request code 999 returns to the activity's onActivityResult.
                this.getActivity().startActivityForResult(intent, 999);
                break;

            case DialogInterface.BUTTON_NEGATIVE:

                TalriNiaInputDialog.this.dismiss();
                break;
        }
    }
}
