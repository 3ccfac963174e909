/*
 * Takes a voucher code, sends it for verification and reacts to the outcome, which arrives as
 * events on the repository rather than as a return value. Verifying shows a non-cancelable
 * progress OptionsDialog under OptionsDialog.TAG, and each result handler closes it by that tag.
 * On failure the handler sets an input error; on success it schedules the trend service and opens
 * the screen named by popup_voucher_activity_id. Every dismissal posts a neutral DialogClickEvent
 * with click id 44.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.service.SevenDaysTrendService;
import com.prirorio.esysta.ui.AssistantActivity;
import com.prirorio.esysta.ui.EmpowermentActivity;
import com.prirorio.esysta.ui.EvaluationActivity;
import com.prirorio.esysta.ui.MyDevicesActivity;

import app.events.DialogClickEvent;
import app.events.ProfileUpdatedEvent;
import app.events.Flag;
import app.events.NameHolder;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;


public class VoucherInputDialog extends DialogFragment {

   public static final String TAG = "k0";
   private EditText voucherInput;
   private String voucherCode;
   /**
    * Read from the arguments in onCreateDialog and used after a profile update; -1 means no screen
    * is opened.
    */
   private int popupActivityId;

   /**
    * Unregistering here means results that arrive while the dialog is stopped are not handled by
    * this instance.
    */
   @Override
   public void onStop() {
      Application.getInstance().getRepository().unregister(this);
      super.onStop();
   }

   @Override
   public void onStart() {
      Application.getInstance().getRepository().register(this);
      super.onStart();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
      popupActivityId = arguments.getInt("popup_voucher_activity_id", -1);

      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_Dialog_Primary);
      final View view = View.inflate(getContext(), R.layout.dialog_voucher_input, null);

      voucherInput = view.findViewById(R.id.voucher_input);
      final TextView voucherContact = view.findViewById(R.id.voucher_contact);
      Button verifyVoucherButton = view.findViewById(R.id.verify_voucher_button);
      Button cancelVoucherButton = view.findViewById(R.id.cancel_voucher_button);

      voucherContact.setText(Html.fromHtml(getString(R.string.popup_voucher_contact), Html.FROM_HTML_MODE_LEGACY));
      voucherContact.setMovementMethod(LinkMovementMethod.getInstance());

      cancelVoucherButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });

      verifyVoucherButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Whitespace-only input counts as empty; it only sets an error and sends no request.
            voucherCode = voucherInput.getText().toString().trim();

            if (voucherCode.isEmpty()) {
               voucherInput.setError(getString(R.string.error_missing));
            } else {
               // The progress dialog is shown before the request starts, so a fast result event
               // still finds it to dismiss.
               showProgressDialog();
               SyncRequests.verifyVoucher(getActivity(), voucherCode);
            }
         }
      });

      builder.setView(view);

      AlertDialog voucherDialog = builder.create();
      voucherDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      return voucherDialog;
   }

   /**
    * Builds the progress dialog through OptionsDialog's view branch: dialog_progress with a
    * visible spinner and the please-wait text, and no buttons. setCancelable(false) stops the user
    * from closing it while waiting.
    */
   private void showProgressDialog() {
      Bundle arguments = new Bundle();
      arguments.putInt("title_id", R.string.btn_verify_voucher);
      arguments.putInt("view_id", R.layout.dialog_progress);
      arguments.putBoolean("indeterminate", true);
      arguments.putInt("message_id", R.string.please_wait);

      OptionsDialog voucherInputDialog = new OptionsDialog();
      voucherInputDialog.setArguments(arguments);
      voucherInputDialog.setCancelable(false);
      DialogHelper.showDialog(getFragmentManager(), voucherInputDialog, OptionsDialog.TAG);
   }

   @Subscribe
   public void onApiErrorEvent(Flag event) {
      DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);
      voucherInput.setError(event.isEnabled() ? getString(R.string.no_data_connection) : getString(R.string.error_general));
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Posted on every dismissal, including the cancel button and a successful verification, so
      // listeners learn that the popup has closed.
      Application.getInstance().getRepository().post(new DialogClickEvent(DialogInterface.BUTTON_NEUTRAL, 44));
      super.onDismiss(dialog);
   }

   @Subscribe
   public void onProfileUpdatedEvent(ProfileUpdatedEvent event) {
      DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);

      /* Schedule the seven days trend service while the assistant voucher is valid,
         then open the activity the voucher popup was requested for */

      if (!SevenDaysTrendService.isAlarmScheduled(getActivity(), 3) && DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getActivity()))) {
         // Skipped when an alarm for id 3 is already scheduled, so repeated profile updates do not
         // start it twice.
         SevenDaysTrendService.start(getActivity(), 3);
      }

      // Each case re-checks that the relevant voucher time is still in the future. Ids 10 to 12
      // use the assistant feature time and open the evaluation, empowerment or assistant screen.
      // Id 13 uses the connect feature time and opens MyDevicesActivity. Any other id opens
      // nothing.
      if (popupActivityId != -1) {
         Intent intent;
         switch (popupActivityId) {
            case 10:
               if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getActivity()))) {
                  intent = new Intent(getActivity(), EvaluationActivity.class);
                  startActivity(intent);
               }
               break;

            case 11:
               if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getActivity()))) {
                  intent = new Intent(getActivity(), EmpowermentActivity.class);
                  startActivity(intent);
               }
               break;

            case 12:
               if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getActivity()))) {
                  intent = new Intent(getActivity(), AssistantActivity.class);
                  startActivity(intent);
               }
               break;

            case 13:
               if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(getActivity()))) {
                  intent = new Intent(getActivity(), MyDevicesActivity.class);
                  startActivity(intent);
               }
               break;
         }
      }

      // Closing here also runs onDismiss, which posts the neutral click event.
      dismiss();
   }

   @Subscribe
   public void onVoucherNotAcceptedEvent(NameHolder event) {
      DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG);
      voucherInput.setError(event.getName());
   }

}
