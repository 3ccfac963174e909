/*
 * Builds a titled alert dialog whose one text view shows a phone line, a middle text and an email
 * line, all from string resources, with the phone number and email made tappable; the OK button
 * only closes it.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;


public class ContactDialog extends DialogFragment {

   public static final String TAG = "i";

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(R.string.dialog_title_contact);

      View view = View.inflate(getContext(), R.layout.dialog_contact, null);
      TextView text = view.findViewById(R.id.text);

      SpannableString phone = new SpannableString(getText(R.string.dialog_contact_phone));
      SpannableString email = new SpannableString(getText(R.string.dialog_contact_email));
      // Linkify marks the link spans before concatenation, and TextUtils.concat keeps those spans,
      // so the joined text still carries both links.
      Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
      Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);

      text.setText(TextUtils.concat(phone, getText(R.string.dialog_contact_vanity), email));

      // Without this movement method the link spans would render, but tapping them would do
      // nothing.
      text.setMovementMethod(LinkMovementMethod.getInstance());

      builder.setView(view);
      builder.setPositiveButton(android.R.string.ok,null);

      return builder.create();
   }

}
