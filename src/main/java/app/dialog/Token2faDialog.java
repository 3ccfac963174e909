/*
 * Dialog fragment that collects a two-factor token and relays it to the session manager. Verify
 * checks that the field is not empty, hides the keyboard and calls validateToken2fa with the
 * stored access token. Refresh clears the field, shows a notice and calls refreshToken2fa. Results
 * come back as events: the fragment registers with the application repository in onStart and
 * unregisters in onStop, and while registered its subscriber methods show expired, invalid or
 * no-connection messages as errors on the input field.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;

import app.events.Flag;
import events.Token2faExpiredEvent;
import events.Token2faInvalidEvent;

import app.log.AppPreferences;


public class Token2faDialog extends DialogFragment {

    public static final String TAG = "g0";

    private EditText tokenInput;
    private LinearLayout contentLayout;

    /**
     * Any focus change, gained or lost, hides the content layout; hasFocus is not consulted, and
     * nothing in this class shows the layout again.
     */
    private void onTokenFocusChanged(View v, boolean hasFocus) {

        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {

        // Registration here and unregistration in onStop limit event delivery to the period
        // between onStart and onStop.
        Application.getInstance().getRepository().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {

        Application.getInstance().getRepository().unregister(this);
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // build the alert dialog object
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);
        final View inflaterView = View.inflate(getActivity(), R.layout.dialog_token_2fa, null);

        this.tokenInput = inflaterView.findViewById(R.id.token_2fa_input);
        Button tokenVerify = inflaterView.findViewById(R.id.verify_token_2fa_button);
        Button tokenRefresh = inflaterView.findViewById(R.id.refresh_token_2fa_button);
        this.contentLayout = inflaterView.findViewById(R.id.linear_content);

        // hide the content layout when the input focus changes
        this.tokenInput.setOnFocusChangeListener((v, hasFocus) -> Token2faDialog.this.onTokenFocusChanged(v, hasFocus));

        // click handler verify token
        tokenVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String token = Token2faDialog.this.tokenInput.getText().toString();

                // Empty text sets a missing-field error and stops here; whitespace-only input
                // passes, because TextUtils.isEmpty checks length only.
                boolean tokenFlag = true;
                if (TextUtils.isEmpty(token)) {
                    Token2faDialog.this.tokenInput.setError(getString(R.string.error_missing));
                    tokenFlag = false;
                }
                if (tokenFlag) {
                    // close soft keyboard
                    InputMethodManager inputManager = (InputMethodManager) Application.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inflaterView.getWindowToken(), 0);

                    // authenticate
                    Application.getInstance().getSessionManager().validateToken2fa(token, AppPreferences.getAccessToken(Token2faDialog.this.getContext()));
                }
            }
        });

        // click handler refresh token
        tokenRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is cleared before the refresh request is sent, so a verify tap right
                // afterwards fails the empty check until a new token is typed.
                Token2faDialog.this.tokenInput.setError(getString(R.string.popup_token_2fa_refresh));
                Token2faDialog.this.tokenInput.setText("");

                // refresh token
                Application.getInstance().getSessionManager().refreshToken2fa(AppPreferences.getAccessToken(Token2faDialog.this.getContext()));
            }
        });

        builder.setView(inflaterView);

        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @com.squareup.otto.Subscribe
    public void onApiErrorEvent(Flag flag) {

        // Only an enabled flag shows the no-connection error; a disabled flag leaves the field
        // unchanged.
        if(flag.isEnabled()) {

            this.tokenInput.setError(getString(R.string.no_data_connection));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    @com.squareup.otto.Subscribe
    public void onToken2faExpiredEvent(Token2faExpiredEvent event) {

        // Each subscriber reports through setError on the token field, so a newer message replaces
        // the previous one rather than adding to it.
        this.tokenInput.setError(getString(R.string.popup_token_2fa_expired));
    }

    @com.squareup.otto.Subscribe
    public void onToken2faInvalidEvent(Token2faInvalidEvent event) {

        this.tokenInput.setError(getString(R.string.popup_token_2fa_invalid));
    }
}
