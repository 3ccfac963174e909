/*
 * Lets the user enter and verify a voucher code during onboarding. The verify button trims the
 * input and marks an empty code as an error on the field. Otherwise it shows a progress dialog
 * that can't be cancelled and calls SyncRequests.verifyVoucher. Results come back as events to the
 * inner EventHandler, which is registered on the application repository only between onResume and
 * onPause. Each of its handlers dismisses the progress dialog and then reports an error, clears
 * the field or shows the accepted voucher title.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.service.SevenDaysTrendService;

import app.dialog.OptionsDialog;
import app.events.ProfileUpdatedEvent;
import app.events.Flag;
import app.events.NameHolder;
import app.events.TitleHolder;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.log.AppPreferences;
import app.sync.SyncRequests;
import com.squareup.otto.Subscribe;

public class VoucherFragment extends Fragment {

    /**
     * Created once in onCreateView and kept across view recreations, so register and unregister
     * always receive the same instance.
     */
    private EventHandler eventHandler;

    private String voucherCode;

    TextView voucherAcceptedView;
    EditText voucherEditText;

    /**
     * setFocusable(false) takes focus from the field, and setFocusableInTouchMode(true) then makes
     * it focusable again, so a later tap can still edit it.
     */
    private void hideKeyboardAndLockInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(voucherEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        voucherEditText.setFocusable(false);
        voucherEditText.setFocusableInTouchMode(true);
    }

    private void showVerifyDialog()
    {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.btn_verify_voucher);
        args.putInt("view_id", R.layout.dialog_progress);
        args.putBoolean("indeterminate", true);
        args.putInt("message_id", R.string.please_wait);
        dialog.setArguments(args);
        // Can't be cancelled, so it stays until an EventHandler method dismisses it with the same
        // tag and the same fragment manager.
        dialog.setCancelable(false);
        DialogHelper.showDialog(getFragmentManager(), dialog, OptionsDialog.TAG);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Events posted while the fragment is paused don't reach this handler.
        Application.getInstance().getRepository().unregister(eventHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Application.getInstance().getRepository().register(eventHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_onboarding_wizard_voucher, container, false);
        final Button verifyVoucherButton = (Button) rootView.findViewById(R.id.verify_voucher_button);
        final TextView voucherDescriptionView = (TextView) rootView.findViewById(R.id.voucher_description_textview);
        // Uses the legacy HTML mode; LinkMovementMethod makes the links in the description
        // tappable.
        voucherDescriptionView.setText(Html.fromHtml(getString(R.string.voucher_description), Html.FROM_HTML_MODE_LEGACY));
        voucherDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        voucherEditText = (EditText) rootView.findViewById(R.id.voucher_edittext);
        voucherAcceptedView = (TextView) rootView.findViewById(R.id.voucher_accepted_textview);

        if (eventHandler == null)
        {
            eventHandler = new EventHandler();
        }

        verifyVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the acceptance message from an earlier check before the new one runs.
                voucherAcceptedView.setVisibility(View.GONE);
                voucherCode = voucherEditText.getText().toString().trim();

                if (voucherCode.isEmpty())
                {
                    voucherEditText.setError(getString(R.string.error_missing));
                }
                else {

                    showVerifyDialog();
                    // api request
                    SyncRequests.verifyVoucher(getContext(), voucherCode);
                }
            }
        });

        return rootView;
    }

    private class EventHandler
    {
        @Subscribe
        public void onApiErrorEvent(Flag flag)
        {
            DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);

            // isEnabled selects the no-connection message; otherwise the general error is shown.
            if (flag.isEnabled())
            {
                voucherEditText.setError(getString(R.string.no_data_connection));
            }
            else
            {
                voucherEditText.setError(getString(R.string.error_general));
            }
        }

        @Subscribe
        public void onProfileUpdatedEvent(ProfileUpdatedEvent emptyModelG)
        {
            // Starts the service with the value 3 only when no alarm for 3 is scheduled yet and
            // the voucher check passes, so an alarm that is already scheduled is not started
            // again.
            if (!SevenDaysTrendService.isAlarmScheduled(getContext(), 3)
                    && DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getContext())))
            {
                SevenDaysTrendService.start(getContext(), 3);
            }

            DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);
            voucherEditText.setText("");
        }

        @Subscribe
        public void onVoucherAcceptedEvent(TitleHolder titleHolder)
        {
            DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);

            // Hides the soft keyboard before the accepted title is shown.
            hideKeyboardAndLockInput();

            voucherAcceptedView.setText(titleHolder.getTitle());
            voucherAcceptedView.setVisibility(View.VISIBLE);
        }

        @Subscribe
        public void onVoucherNotAcceptedEvent(NameHolder nameHolder)
        {
            DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);
            // The event's name becomes the error text on the field.
            voucherEditText.setError(nameHolder.getName());
        }
    }
}
