/*
 * Shows the outcome of an activation request as a plain dialog. onCreate installs the title-less
 * activation layout, and showActivationResponse then maps an HTTP-style response code to a
 * localized message, paints the prompt red and turns the action button into a Close button that
 * dismisses the dialog. showMessage looks views up in the content view, so showActivationResponse
 * must run after onCreate has set it, for example after show().
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.prirorio.esysta.R;

import app.log.Logger;

public class ActivationResponseDialog extends Dialog {

    private static final String TAG = "b";

    public ActivationResponseDialog(Activity activity) {
        super(activity);
    }

    /**
     * Fills the messageId format with two strings in this order: the hint named by protocolId,
     * then the contact-customer-service text.
     */
    private String formatMessage(int messageId, int protocolId ){
        return String.format(getContext().getString(messageId),
                getContext().getString(protocolId),
                getContext().getString(R.string.contact_customer_service));
    }

    private void showMessage(String message){

        TextView textView = findViewById(R.id.text_activation_prompt);
        textView.setBackgroundColor(getContext().getColor(R.color.red_lite));
        textView.setText(message);
        Button button =  findViewById(R.id.button_activation_action);
        button.setText(getContext().getString(R.string.activation_response_button_close));

        // button action: dismiss the dialog
        button.setOnClickListener(v -> dismiss());
    }

    public void showActivationResponse(int responseCode){

        Logger.info(TAG, "Create dialog for activation response code:" + responseCode);

        String message;
        // Codes 400 and 403 share the auth/bad-request text and point to logging in with
        // credentials, and 404 uses the invalid-key text. Codes 500 and 504 suggest activating
        // later, -1 uses a plain no-data string with no placeholders, and any other code falls to
        // the unknown-error text. For example, 504 yields the server-timeout format filled with
        // the activate-later hint and the customer-service text.
        switch (responseCode){
            case  400:
                message = formatMessage(R.string.activation_response_auth_error_or_bad_request, R.string.can_login_with_credentials);
                break;
            case  403:
                message = formatMessage(R.string.activation_response_auth_error_or_bad_request, R.string.can_login_with_credentials);
                break;
            case  404:
                message = formatMessage(R.string.activation_response_key_invalid, R.string.can_login_with_credentials);
                break;
            case  500:
                message = formatMessage(R.string.activation_response_server_error, R.string.activate_at_a_later_time);
                break;
                case 504:
                    message = formatMessage(R.string.activation_response_server_timeout, R.string.activate_at_a_later_time);
                    break;
            case -1:
                message = getContext().getString(R.string.activation_response_no_data);
                break;
            default:
                message = formatMessage(R.string.activation_response_unknown_error, R.string.activate_at_a_later_time);
        }

        showMessage(message);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get rid of the default title bar frame seen in almost all
        // dialogs
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_activation);
    }
}
