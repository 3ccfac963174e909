/*
 * Third RalneNex step screen, which shows a connection image and reacts when a pen is found. While
 * the fragment is resumed, an inner handler is registered with the application repository and
 * receives Otto @Subscribe events. A StatusHolder event stores the pen batch and opens an
 * OptionsDialog that names it. Clicks on that dialog come back as DialogClickEvents with id 1, and
 * either stop the RalneNexSync manager or only stop its scanning. The handler and manager are
 * created in onCreateView, which the fragment lifecycle runs before onResume registers the
 * handler.
 */
package app.ralnenex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;

import app.dialog.OptionsDialog;

import app.log.DialogHelper;

import app.events.StatusHolder;
import app.events.DialogClickEvent;

import com.squareup.otto.Subscribe;

import app.step.LifecycleFragment;

import nfc.InsulinRecordBatch;
import ralnenex.sync.RalneNexSync;

public class RalneNexStepThreeFragment extends LifecycleFragment
{
    private ImageView connectionImage;

    private RalneNexSync penManager;
    private InsulinRecordBatch registeredPen;

    private DialogEventHandler eventHandler;

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so found-pen and dialog
        // events are handled only while this screen is resumed.
        Application.getInstance().getRepository().unregister(eventHandler);
    }

    @Override
    public int getStepTitleResId()
    {
        return R.string.ralnenex_step_three;
    }

    @Override
    protected int getStepId()
    {
        return 2;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Application.getInstance().getRepository().register(eventHandler);
    }

    /**
     * This uses the same color-to-drawable mapping as step four, and colors outside the four
     * listed leave the image unchanged. Call it only after onCreateView has assigned
     * connectionImage.
     */
    public void updateConnectionImage(Insulin.Color color)
    {
        switch (color)
        {
            case BLUE:
            case SILVER:
                connectionImage.setImageResource(R.drawable.ralnenex_6_connect_phone);
                break;

            case RED:
            case TURQUOISE:
                connectionImage.setImageResource(R.drawable.ralnenex_echoplus_connect_phone);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ralnenex_step_three, container, false);
        connectionImage = view.findViewById(R.id.connection_imageview);

        eventHandler = new DialogEventHandler();
        penManager = RalneNexSync.getInstance(getContext());
        return view;
    }

    private void showFoundDialog()
    {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.ralnenex_found_dialog_title);
        // The pen name is formatted into the description text, so registeredPen must already be
        // set; the StatusHolder handler assigns it just before calling this method.
        args.putString("message_string", String.format(getString(R.string.ralnenex_found_dialog_description), registeredPen.getName()));
        args.putInt("positive_button_id", android.R.string.ok);
        args.putInt("negative_button_id", android.R.string.cancel);
        // Id 1 tags this dialog's button clicks, and onDialogClickEvent ignores every click event
        // that carries a different id.
        args.putInt("click_event_id", 1);
        dialog.setArguments(args);
        dialog.setCancelable(true);
        DialogHelper.showDialog(getFragmentManager(), dialog, OptionsDialog.TAG);

    }

    /**
     * Subscriptions live on this inner object rather than on the fragment, and it is this object
     * that onResume and onPause register and unregister.
     */
    private class DialogEventHandler
    {
        @Subscribe
        public void onDialogClickEvent(DialogClickEvent event)
        {
            // 1 is the click event id given to the found dialog
            if (1 == event.getClickEventId())
                switch (event.getWhich())
                {
                    // Cancel calls the manager's full onStop, while OK below only stops scanning.
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        penManager.onStop();
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        penManager.stopScanning();
                        break;
                    }
                }

        }

        @Subscribe
        public void onRalneNexUnregisteredEvent(StatusHolder event)
        {
            // Each event replaces the stored pen, so a second event before the user answers
            // overwrites it and opens another dialog.
            registeredPen = event.getState();
            showFoundDialog();
        }
    }


}
