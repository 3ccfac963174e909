/*
 * Reminds the user about the assistant voucher and lets them enter a new code in the same dialog.
 * Verification runs through the same event flow as VoucherInputDialog, but the progress dialog
 * goes to the parent fragment manager. The code input starts hidden behind a button that reveals
 * it. A successful profile update only closes the progress dialog and this one, opening no screen
 * and scheduling nothing. Every dismissal posts a neutral DialogClickEvent with click id 44.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;

import app.events.DialogClickEvent;
import app.events.ProfileUpdatedEvent;
import app.events.Flag;
import app.events.NameHolder;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;


public class VoucherReminderDialog extends DialogFragment {

   public static final String TAG = "l0";

   /**
    * These view fields are kept because the reveal-button listener and the event handlers use them
    * after onCreateDialog returns.
    */
   private Button inputVoucherButton;
   private LinearLayout voucherLayout;
   private LinearLayout inputVoucherLayout;
   private EditText voucherInput;

   /**
    * Subscriptions last only between onStart and onStop, so verification results are handled only
    * while the dialog is started.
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

      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_Dialog_Primary);
      final View view = View.inflate(getContext(), R.layout.dialog_voucher_reminder, null);

      inputVoucherLayout = view.findViewById(R.id.input_voucher_layout);
      voucherInput = view.findViewById(R.id.voucher_input);
      inputVoucherButton = view.findViewById(R.id.input_voucher_button);
      Button verifyVoucherButton = view.findViewById(R.id.verify_voucher_button);
      Button cancelVoucherButton = view.findViewById(R.id.cancel_voucher_button);
      voucherLayout = view.findViewById(R.id.voucher_layout);
      TextView reminderHeadline = view.findViewById(R.id.voucher_reminder_headline);
      TextView reminderText = view.findViewById(R.id.voucher_reminder_text);

      // When the assistant voucher time is not in the future, the reminder header and text are
      // shown. Otherwise the expiry header is filled with that time as formatted by DateFormatter.
      if (!DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getActivity()))) {
         reminderHeadline.setText(getActivity().getString(R.string.dialog_voucher_reminder_header));
         reminderText.setText(Html.fromHtml(getActivity().getString(R.string.dialog_voucher_reminder_text), Html.FROM_HTML_MODE_LEGACY));
      } else {
         reminderHeadline.setText(String.format(getActivity().getString(R.string.dialog_voucher_expiry_header), DateFormatter.formatDate(getActivity(), AppPreferences.getVoucherFeaturesAssistant(getActivity()))));
         reminderText.setText(Html.fromHtml(getActivity().getString(R.string.dialog_voucher_expiry_text), Html.FROM_HTML_MODE_LEGACY));
      }

      // Needed so that links in the HTML text respond to taps.
      reminderText.setMovementMethod(LinkMovementMethod.getInstance());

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
            final String voucherCode = voucherInput.getText().toString().trim();

            if (voucherCode.isEmpty()) {
               voucherInput.setError(getString(R.string.error_missing));
            } else {
               showProgressDialog();
               SyncRequests.verifyVoucher(getActivity(), voucherCode);
            }
         }
      });

      inputVoucherButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Revealing the input hides the button for the rest of this dialog's life.
            // voucherLayout is reset to full width and wrapped height, so its height follows its
            // content once the input is shown.
            inputVoucherButton.setVisibility(View.GONE);
            inputVoucherLayout.setVisibility(View.VISIBLE);
            voucherLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      });

      builder.setView(view);

      AlertDialog voucherDialog = builder.create();
      // ADJUST_RESIZE shrinks the window for the soft keyboard so the input and buttons stay
      // reachable.
      voucherDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      return voucherDialog;
   }

   /**
    * Builds the same non-cancelable progress dialog as VoucherInputDialog, added to the parent
    * fragment manager under OptionsDialog.TAG so the handlers below can find and dismiss it.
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
      DialogHelper.showDialog(getParentFragmentManager(), voucherInputDialog, OptionsDialog.TAG);
   }

   @Subscribe
   public void onApiErrorEvent(Flag event) {
      DialogHelper.dismissDialog(getParentFragmentManager(), OptionsDialog.TAG);
      voucherInput.setError(event.isEnabled() ? getString(R.string.no_data_connection) : getString(R.string.error_general));
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      Application.getInstance().getRepository().post(new DialogClickEvent(DialogInterface.BUTTON_NEUTRAL, 44));
      super.onDismiss(dialog);
   }

   @Subscribe
   public void onProfileUpdatedEvent(ProfileUpdatedEvent event) {
      DialogHelper.dismissDialog(getParentFragmentManager(), OptionsDialog.TAG);
      dismiss();
   }

   @Subscribe
   public void onVoucherNotAcceptedEvent(NameHolder event) {
      DialogHelper.dismissDialog(getParentFragmentManager(), OptionsDialog.TAG);

      voucherInput.setError(event.getName());
   }

}
