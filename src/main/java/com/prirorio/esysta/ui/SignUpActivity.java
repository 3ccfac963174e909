/*
 * Runs the registration screen. It collects a salutation, names, an email and a password (each
 * typed twice), a glucose unit with low and high target limits, a carbohydrate unit and consent
 * switches, then submits them as a UserAccount to the session manager. Email and password fields
 * are checked live by shared text watchers, and every field is checked again on submit. Picker
 * choices arrive as Limit, Position and Priority events, which the activity receives only between
 * onResume and onPause, when it is registered with the repository. A separate subscriber waits for
 * the submission result and either opens sign-in or shows an error. Whether a submission is
 * pending survives recreation through the saved instance state.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.GlucoseLimits;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.entity.UserAccount;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ItemSelectDialog;
import app.dialog.OptionSelectDialog;
import app.dialog.OptionsDialog;
import app.dialog.UnitPickerDialog;

import app.log.AppPreferences;
import app.log.FloatFormatter;
import app.log.DialogHelper;
import app.log.GlucoseUnitConverter;

import app.events.RegistrationEvent;
import app.events.Flag;
import app.events.Limit;
import app.events.Position;
import app.events.Priority;

import input.MgdlHighLimitWatcher;
import input.MgdlLimitFilter;
import input.MgdlLowLimitWatcher;
import input.MmollHighLimitWatcher;
import input.MmollLimitFilter;
import input.MmollLowLimitWatcher;

import java.text.ParseException;

public class SignUpActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Each of the four email and password fields gets its own watcher instance, but all of them
     * run the same afterTextChanged logic, which branches on which field the watcher is bound to.
     */
    private FieldValidationWatcher emailWatcher;
    private FieldValidationWatcher emailConfirmWatcher;
    private FieldValidationWatcher passwordWatcher;
    private FieldValidationWatcher passwordConfirmWatcher;
    /**
     * Filled from the name fields on each submit attempt and trimmed into the account only when
     * the attempt is valid.
     */
    private CharSequence givenNameText;
    private CharSequence surnameText;
    /**
     * These three are assigned in attemptSignUp only when a valid account is built, so they hold
     * the values last submitted.
     */
    private Profile.GlucoseUnit glucoseUnit;
    private Profile.CarbohydrateUnit carbohydrateUnit;
    private GlucoseLimits glucoseLimits;
    /**
     * True from onPause until the next onResume; while it is set, showErrorDialog builds its
     * dialog but does not show it.
     */
    private boolean paused;
    /**
     * Non-null only while a submission awaits its result. It is cleared by the subscriber itself
     * when a result arrives, or by onDestroy, and its non-null state is saved as the pending flag.
     */
    private SignUpEventSubscriber signUpSubscriber;
    /**
     * Each limit field has one watcher per glucose unit, built with that field, the opposite limit
     * field and a confirm switch; selectGlucoseUnit attaches the active unit's pair and detaches
     * the other.
     */
    private MmollLowLimitWatcher lowLimitMmollWatcher;
    private MmollHighLimitWatcher highLimitMmollWatcher;
    /**
     * Built once in onCreate, and each field gets its own array and filter instance;
     * selectGlucoseUnit installs the pair that matches the chosen unit.
     */
    private InputFilter[] lowLimitMmollFilters;
    private InputFilter[] highLimitMmollFilters;
    private MgdlLowLimitWatcher lowLimitMgdlWatcher;
    private MgdlHighLimitWatcher highLimitMgdlWatcher;
    private InputFilter[] lowLimitMgdlFilters;
    private InputFilter[] highLimitMgdlFilters;

    /**
     * NEW_TASK together with CLEAR_TASK empties the task, so this screen is not left behind
     * sign-in; the custom action marks the start as coming from a finished registration.
     */
    private void navigateToSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("com.prirorio.esysta.action.REGISTERED");
        startActivity(intent);
    }

    /**
     * Passes the current position, which is still Integer.MIN_VALUE if no unit has been picked, so
     * the dialog opens with whatever that value means to it.
     */
    private void showCarbohydrateUnitPicker() {
        OptionSelectDialog fragment = new OptionSelectDialog();
        Bundle arguments = new Bundle();
        arguments.putStringArray("items_id", carbohydrateUnits);
        arguments.putInt("selected_position", carbohydrateUnitPosition);
        fragment.setArguments(arguments);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, OptionSelectDialog.TAG);
    }

    /**
     * Any dialog under OptionsDialog.TAG is dismissed first. The progress dialog uses the same
     * tag, so an error replaces the spinner. While paused, the dismiss still happens but the new
     * dialog is dropped, so no fragment transaction runs after state is saved.
     */
    private void showErrorDialog(int titleId, int messageId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogHelper.dismissDialog(fragmentManager, OptionsDialog.TAG);
        OptionsDialog fragment = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", titleId);
        arguments.putInt("message_id", messageId);
        arguments.putInt("positive_button_id", android.R.string.ok);
        fragment.setArguments(arguments);
        if (!paused) {
            DialogHelper.showDialog(fragmentManager, fragment, OptionsDialog.TAG);
        }
    }

    /**
     * Uses UnitPickerDialog rather than OptionSelectDialog, under its own tag, with the glucose
     * unit labels and the current position.
     */
    private void showGlucoseUnitPicker() {
        UnitPickerDialog fragment = new UnitPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putStringArray("items_id", glucoseUnits);
        arguments.putInt("selected_position", glucoseUnitPosition);
        fragment.setArguments(arguments);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, UnitPickerDialog.TAG);
    }

    /**
     * Cannot be cancelled by the user. It goes away only when showErrorDialog dismisses the
     * OptionsDialog tag or when the activity is left through navigateToSignIn.
     */
    private void showProgressDialog() {
        OptionsDialog fragment = new OptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("title_id", R.string.title_sign_in);
        arguments.putInt("view_id", R.layout.dialog_progress);
        arguments.putBoolean("indeterminate", true);
        arguments.putInt("message_id", R.string.please_wait);
        fragment.setArguments(arguments);
        fragment.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, OptionsDialog.TAG);
    }

    /**
     * Same argument keys as the other pickers, with the salutation labels and the current
     * salutation position.
     */
    private void showSalutationPicker() {
        ItemSelectDialog fragment = new ItemSelectDialog();
        Bundle arguments = new Bundle();
        arguments.putStringArray("items_id", salutations);
        arguments.putInt("selected_position", salutationPosition);
        fragment.setArguments(arguments);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, ItemSelectDialog.TAG);
    }

    /**
     * One instance is registered per submission (and again by a recreated activity while it is
     * pending) and removes itself after the first result, so a
     * later submission never receives an earlier one's events. It stays registered while the
     * activity is paused, because onPause only unregisters the activity.
     */
    private class SignUpEventSubscriber {
        /**
         * An enabled flag selects the no-connection message; otherwise the general error is shown.
         * The subscriber then unregisters itself and clears the field, so a later save reports
         * nothing pending and a new submission registers a fresh subscriber.
         */
        @com.squareup.otto.Subscribe
        public void onApiErrorEvent(Flag flag) {
            showErrorDialog(R.string.error_title, flag.isEnabled() ? R.string.no_data_connection : R.string.error_general);
            Application.getInstance().getRepository().unregister(this);
            signUpSubscriber = null;
        }

        /**
         * Success opens sign-in in a cleared task; the subscriber is removed afterwards so a
         * repeated event cannot navigate twice.
         */
        @com.squareup.otto.Subscribe
        public void onRegistrationEvent(RegistrationEvent e) {
            navigateToSignIn();
            Application.getInstance().getRepository().unregister(this);
            signUpSubscriber = null;
        }
    }

    /**
     * Compares its field by identity with the activity's fields to choose a rule. Each change
     * clears this field's error, sets at most one new error on it, and clears the partner field's
     * error when the partner is empty or now matches.
     */
    private class FieldValidationWatcher implements TextWatcher {

        private final MaterialEditText editText;

        public FieldValidationWatcher(MaterialEditText editText) {
            super();
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the bound field instead of s; both hold the same text after the change.
            Editable text = editText.getText();
            editText.setError(null);
            if (editText == emailEdit) {
                Editable confirmText = emailConfirmEdit.getText();
                if (DialogHelper.isValidEmail(text)) {
                    if (TextUtils.isEmpty(confirmText) || TextUtils.equals(text, confirmText)) {
                        emailConfirmEdit.setError(null);
                    } else {
                        editText.setError(SignUpActivity.this.getString(R.string.error_different_email));
                    }
                } else {
                    editText.setError(SignUpActivity.this.getString(R.string.error_invalid_email_address));
                }
            } else if (editText == emailConfirmEdit) {
                Editable emailText = emailEdit.getText();
                if (DialogHelper.isValidEmail(text)) {
                    if (TextUtils.isEmpty(emailText) || TextUtils.equals(text, emailText)) {
                        emailEdit.setError(null);
                    } else {
                        editText.setError(SignUpActivity.this.getString(R.string.error_different_email));
                    }
                } else {
                    editText.setError(SignUpActivity.this.getString(R.string.error_invalid_email_address));
                }
            } else if (editText == passwordEdit) {
                final Editable confirmText = passwordConfirmEdit.getText();
                if (DialogHelper.isValidPassword(text)) {
                    if (TextUtils.isEmpty(confirmText) || TextUtils.equals(text, confirmText)) {
                        passwordConfirmEdit.setError(null);
                    } else {
                        editText.setError(SignUpActivity.this.getString(R.string.error_different_password));
                    }
                } else {
                    editText.setError(SignUpActivity.this.getString(R.string.error_invalid_password));
                }
            } else if (editText == passwordConfirmEdit) {
                final Editable passwordText = passwordEdit.getText();
                if (TextUtils.isEmpty(passwordText) || TextUtils.equals(text, passwordText)) {
                    if (DialogHelper.isValidPassword(text)) {
                        passwordEdit.setError(null);
                    }
                } else {
                    editText.setError(SignUpActivity.this.getString(R.string.error_different_password));
                }
            }
        }

        /**
         * Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Integer.MIN_VALUE means nothing has been chosen yet. Because the select methods return early
     * on an equal position, passing this value leaves a field untouched.
     */
    private MaterialEditText salutationEdit;
    private String[] salutations;
    private int salutationPosition = Integer.MIN_VALUE;
    private MaterialEditText glucoseUnitEdit;
    /**
     * Positions in this array are used as ordinals of Profile.GlucoseUnit, so its order must match
     * the enum's.
     */
    private String[] glucoseUnits;
    private int glucoseUnitPosition = Integer.MIN_VALUE;
    private MaterialEditText carbohydrateUnitEdit;
    /**
     * Positions here are used as ordinals of Profile.CarbohydrateUnit in attemptSignUp.
     */
    private String[] carbohydrateUnits;
    private int carbohydrateUnitPosition = Integer.MIN_VALUE;
    private MaterialEditText lowLimitEdit;
    private MaterialEditText highLimitEdit;
    private TextView lowUnitView;
    private TextView highUnitView;
    private ImageView passwordVisibleIcon;
    private ImageView passwordConfirmVisibleIcon;
    /**
     * Shown by attemptSignUp when the terms switch is off, and hidden again on a submit with it
     * on.
     */
    private TextView termsErrorView;
    private SwitchCompat termsSwitch;
    private SwitchCompat surveySwitch;
    private SwitchCompat dataSwitch;

    /**
     * Both confirm switches must be on for a submit to pass. Their error views are shown only by
     * attemptSignUp and hidden when the switch is turned on.
     */
    private TextView minReferenceErrorView;
    private SwitchCompat confirmMinReferenceSwitch;
    private TextView maxReferenceErrorView;
    private SwitchCompat confirmMaxReferenceSwitch;

    private MaterialEditText givenNameEdit;
    private MaterialEditText surnameEdit;
    private MaterialEditText emailEdit;
    private MaterialEditText emailConfirmEdit;
    private MaterialEditText passwordEdit;
    private MaterialEditText passwordConfirmEdit;

    /**
     * View lookups come before the objects that use them. The limit watchers need the confirm
     * switches, and the filter arrays must exist before any selectGlucoseUnit call installs them.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // The matching reverse animation is applied in onPause when the activity is finishing.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        salutations = getResources().getStringArray(R.array.salutations);
        glucoseUnits = getResources().getStringArray(R.array.glucose_units);
        carbohydrateUnits = getResources().getStringArray(R.array.carbohydrate_units);

        salutationEdit = findViewById(R.id.salutation);
        findViewById(R.id.salutation_view).setOnClickListener(this);
        givenNameEdit = findViewById(R.id.given_name);
        surnameEdit = findViewById(R.id.surname);
        emailEdit = findViewById(R.id.email);
        emailConfirmEdit = findViewById(R.id.email_confirm);
        emailWatcher = new FieldValidationWatcher(emailEdit);
        emailConfirmWatcher = new FieldValidationWatcher(emailConfirmEdit);
        emailEdit.addTextChangedListener(emailWatcher);
        emailConfirmEdit.addTextChangedListener(emailConfirmWatcher);
        passwordEdit = findViewById(R.id.password);
        passwordConfirmEdit = findViewById(R.id.password_confirm);
        passwordWatcher = new FieldValidationWatcher(passwordEdit);
        passwordConfirmWatcher = new FieldValidationWatcher(passwordConfirmEdit);
        passwordEdit.addTextChangedListener(passwordWatcher);
        passwordConfirmEdit.addTextChangedListener(passwordConfirmWatcher);
        passwordVisibleIcon = findViewById(R.id.password_visible_icon);
        passwordConfirmVisibleIcon = findViewById(R.id.password_confirm_visible_icon);
        // Toggle between hidden and visible password input
        passwordVisibleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact hidden-password type counts as hidden, and any other type
                // switches back to hidden. The typeface is reset so both modes use the default
                // font, and the cursor is put back at the end after the type change.
                if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) == passwordEdit.getInputType())
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEdit.setTypeface(Typeface.DEFAULT);
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
        passwordConfirmVisibleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) == passwordConfirmEdit.getInputType())
                    passwordConfirmEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    passwordConfirmEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmEdit.setTypeface(Typeface.DEFAULT);
                passwordConfirmEdit.setSelection(passwordConfirmEdit.getText().length());
            }
        });
        glucoseUnitEdit = findViewById(R.id.glucose_unit);
        findViewById(R.id.glucose_unit_view).setOnClickListener(this);
        lowLimitEdit = findViewById(R.id.low_limit);
        highLimitEdit = findViewById(R.id.high_limit);
        minReferenceErrorView = findViewById(R.id.min_reference_switch_error_textview);
        confirmMinReferenceSwitch = findViewById(R.id.confirm_min_reference_value_switch);
        // Turning the switch on hides its error; turning it off does not show the error again,
        // only a submit does.
        confirmMinReferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    minReferenceErrorView.setVisibility(View.GONE);
            }
        });
        maxReferenceErrorView = findViewById(R.id.max_reference_switch_error_textview);
        confirmMaxReferenceSwitch = findViewById(R.id.confirm_max_reference_value_switch);
        confirmMaxReferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    maxReferenceErrorView.setVisibility(View.GONE);
            }
        });


        // All four watchers are built here, but none is attached until selectGlucoseUnit picks a
        // unit.
        lowLimitMmollWatcher = new MmollLowLimitWatcher(this,lowLimitEdit, highLimitEdit, confirmMinReferenceSwitch);
        lowLimitMgdlWatcher = new MgdlLowLimitWatcher(this,lowLimitEdit, highLimitEdit, confirmMinReferenceSwitch);
        highLimitMmollWatcher = new MmollHighLimitWatcher(this,highLimitEdit, lowLimitEdit, confirmMaxReferenceSwitch);
        highLimitMgdlWatcher = new MgdlHighLimitWatcher(this,highLimitEdit, lowLimitEdit, confirmMaxReferenceSwitch);
        lowUnitView = findViewById(R.id.low_unit);
        highUnitView = findViewById(R.id.high_unit);
        carbohydrateUnitEdit = findViewById(R.id.carbohydrate_unit);
        findViewById(R.id.carbohydrate_unit_view).setOnClickListener(this);
        TextView textView = findViewById(R.id.terms);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // FROM_HTML_MODE_LEGACY is an API 24 flag, which the NewApi suppression on this method
        // covers. The same address fills both format arguments, and LinkMovementMethod makes the
        // resulting links clickable.
        textView.setText(Html.fromHtml(String.format(getString(R.string.pref_summary_legal_notice_switch), "https://portal.example", "https://portal.example"), Html.FROM_HTML_MODE_LEGACY));
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        // Must be created before the selectGlucoseUnit calls below, because that method installs
        // these arrays.
        lowLimitMmollFilters = new InputFilter[]{new MmollLimitFilter()};
        highLimitMmollFilters= new InputFilter[]{new MmollLimitFilter()};
        lowLimitMgdlFilters = new InputFilter[]{new MgdlLimitFilter()};
        highLimitMgdlFilters= new InputFilter[]{new MgdlLimitFilter()};
        termsErrorView = findViewById(R.id.terms_switch_error);
        termsSwitch = findViewById(R.id.terms_switch);
        surveySwitch = findViewById(R.id.survey_switch);
        dataSwitch = findViewById(R.id.data_switch);
        // Both positions still hold Integer.MIN_VALUE here, so these calls hit the equality early
        // return and configure nothing.
        selectGlucoseUnit(glucoseUnitPosition);
        selectCarbohydrateUnit(carbohydrateUnitPosition);
        if (savedInstanceState == null) {
            // On a fresh start, fields are prefilled from preferences only for the
            // EXISTING_SETTINGS action; otherwise they stay empty.
            if (!TextUtils.equals("com.prirorio.esysta.action.EXISTING_SETTINGS", getIntent().getAction())) {
                return;
            }
            // Stored limits are read as mg/dL and converted only for MMOLL, after being cast to
            // int. The unit is selected before the text is set, because selectGlucoseUnit clears
            // both limit fields; the other order would wipe these values.
            Profile.GlucoseUnit unit = AppPreferences.getGlucoseUnit(this);
            selectGlucoseUnit(unit.ordinal());
            float limitLow = AppPreferences.getGlucoseLimitLow(this);
            float limitHigh = AppPreferences.getGlucoseLimitHigh(this);
            if (Profile.GlucoseUnit.MMOLL == unit) {
                limitLow = GlucoseUnitConverter.mgdlToMmoll((int) limitLow);
                limitHigh = GlucoseUnitConverter.mgdlToMmoll((int) limitHigh);
            }
            lowLimitEdit.setText(FloatFormatter.format(limitLow));
            highLimitEdit.setText(FloatFormatter.format(limitHigh));
            selectCarbohydrateUnit(AppPreferences.getCarbohydrateUnit(this).ordinal());
        } else {
            // Restores the picker positions, which also rewrites the picker fields' text. Clearing
            // the limit text here does not lose input, because the view hierarchy state is
            // restored after onCreate.
            selectSalutation(savedInstanceState.getInt("salutation_selection", salutationPosition));
            selectGlucoseUnit(savedInstanceState.getInt("glucose_unit_selection", glucoseUnitPosition));
            selectCarbohydrateUnit(savedInstanceState.getInt("carbohydrate_unit_selection", carbohydrateUnitPosition));
            // A submission started before recreation gets a fresh subscriber here; the old
            // instance's subscriber was removed in its onDestroy, so the result still reaches the
            // live activity.
            if (savedInstanceState.getBoolean("sign_up_pending", false)) {
                Application.getInstance().getRepository().register(signUpSubscriber = new SignUpEventSubscriber());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picker positions and whether a submission is pending are saved. Field text is
        // kept by the views' own state.
        outState.putInt("salutation_selection", salutationPosition);
        outState.putInt("glucose_unit_selection", glucoseUnitPosition);
        outState.putInt("carbohydrate_unit_selection", carbohydrateUnitPosition);
        outState.putBoolean("sign_up_pending", signUpSubscriber != null);
    }

    /**
     * Removes a pending subscriber so a destroyed instance gets no result; after recreation,
     * onCreate registers a new one from the saved flag.
     */
    @Override
    protected void onDestroy() {
        if (signUpSubscriber != null) {
            Application.getInstance().getRepository().unregister(signUpSubscriber);
            signUpSubscriber = null;
        }
        super.onDestroy();
    }

    /**
     * The exit animation is used only when finishing. Unregistering stops picker events from
     * reaching the activity while it is in the background; the sign-up subscriber stays
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
        Application.getInstance().getRepository().unregister(this);
    }

    /**
     * Registering on every resume pairs with the unregister in onPause, so picker events are
     * handled only in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Application.getInstance().getRepository().register(this);
    }

    /**
     * Each picker row opens its dialog. The sign-up button hides the keyboard before validating,
     * so the error or progress dialog is not covered.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.salutation_view:
                showSalutationPicker();
                break;
            case R.id.glucose_unit_view:
                showGlucoseUnitPicker();
                break;
            case R.id.carbohydrate_unit_view:
                showCarbohydrateUnitPicker();
                break;
            case R.id.btn_sign_up:
                DialogHelper.hideKeyboard(this);
                attemptSignUp();
                break;
            default:
                break;
        }
    }

    /**
     * The position must be a valid index into salutations, and an equal position changes nothing.
     */
    private void selectSalutation(int position) {
        if (salutationPosition == position) {
            return;
        }
        salutationEdit.setText(salutations[position]);
        salutationPosition = position;
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear at once;
     * valid only ever goes from true to false. It ends with either a submission or the input error
     * dialog.
     */
    private void attemptSignUp() {
        boolean valid = true;
        boolean termsAccepted = termsSwitch.isChecked();
        final Editable salutation = salutationEdit.getText();
        givenNameText = givenNameEdit.getText();
        surnameText = surnameEdit.getText();
        final CharSequence emailText = emailEdit.getText();
        final Editable emailConfirmText = emailConfirmEdit.getText();
        final CharSequence passwordText = passwordEdit.getText();
        final Editable passwordConfirmText = passwordConfirmEdit.getText();
        final Editable glucoseUnitText = glucoseUnitEdit.getText();
        CharSequence lowLimitText = lowLimitEdit.getText();
        CharSequence highLimitText = highLimitEdit.getText();
        final Editable carbohydrateUnitText = carbohydrateUnitEdit.getText();

        if (TextUtils.isEmpty(salutation)) {
            valid = false;
            salutationEdit.setError(getString(R.string.error_missing));
        }
        if (TextUtils.isEmpty(givenNameText)) {
            valid = false;
            givenNameEdit.setError(getString(R.string.error_missing));
        }
        if (TextUtils.isEmpty(surnameText)) {
            valid = false;
            surnameEdit.setError(getString(R.string.error_missing));
        }
        // Tracks whether both email fields are filled and well formed; the mismatch error is added
        // only then, so a malformed field is not also marked as different.
        boolean emailValid = true;
        if (TextUtils.isEmpty(emailText)) {
            valid = false;
            emailValid = false;
            emailEdit.setError(getString(R.string.error_missing));
        } else if (!DialogHelper.isValidEmail(emailText)) {
            valid = false;
            emailValid = false;
            emailEdit.setError(getString(R.string.error_invalid_email_address));
        }
        if (TextUtils.isEmpty(emailConfirmText)) {
            valid = false;
            emailValid = false;
            emailConfirmEdit.setError(getString(R.string.error_missing));
        } else if (!DialogHelper.isValidEmail(emailConfirmText)) {
            valid = false;
            emailValid = false;
            emailConfirmEdit.setError(getString(R.string.error_invalid_email_address));
        }
        if (emailValid
                && !TextUtils.equals(emailText, emailConfirmText)) {
            valid = false;
            emailEdit.setError(getString(R.string.error_different_email));
            emailConfirmEdit.setError(getString(R.string.error_different_email));
        }
        // passwordValid keeps the invalid-password error on the password field from being replaced
        // by the mismatch error; the confirmation always gets the mismatch error.
        boolean passwordValid = true;
        if (!DialogHelper.isValidPassword(passwordText)) {
            valid = false;
            passwordValid = false;
            passwordEdit.setError(getString(R.string.error_invalid_password));
        }
        if (!TextUtils.equals(passwordText, passwordConfirmText)) {
            valid = false;
            if (passwordValid) {
                passwordEdit.setError(getString(R.string.error_different_password));
            }
            passwordConfirmEdit.setError(getString(R.string.error_different_password));
        }
        if (TextUtils.isEmpty(glucoseUnitText)) {
            valid = false;
            glucoseUnitEdit.setError(getString(R.string.error_missing));
        }
        // The limits are not re-checked here; the unit watchers or filters must already have put
        // an error on the field for the attempt to fail.
        if (!TextUtils.isEmpty(lowLimitEdit.getError()))
            valid = false;
        if (!TextUtils.isEmpty(highLimitEdit.getError()))
            valid = false;
        if(!confirmMinReferenceSwitch.isChecked()){
            valid = false;
            minReferenceErrorView.setText(getString(R.string.confirm_error_min_reference_value));
            minReferenceErrorView.setVisibility(View.VISIBLE);
        }
        if(!confirmMaxReferenceSwitch.isChecked()){
            valid = false;
            maxReferenceErrorView.setText(getString(R.string.confirm_error_max_reference_value));
            maxReferenceErrorView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(carbohydrateUnitText)) {
            valid = false;
            carbohydrateUnitEdit.setError(getString(R.string.error_missing));
        }
        // Empty limits fall back to the suggested values shown as hints
        if (TextUtils.isEmpty(lowLimitText)) {
            // Example: with mg/dL chosen and the low field blank, the hint formatted from 70 is
            // parsed as the low limit.
            lowLimitText = lowLimitEdit.getHint();
        }
        if (TextUtils.isEmpty(highLimitText)) {
            highLimitText = highLimitEdit.getHint();
        }
        // The terms error is also hidden here, so a passing terms check clears an error left by an
        // earlier attempt.
        if (!termsAccepted) {
            valid = false;
            termsErrorView.setVisibility(View.VISIBLE);
        } else termsErrorView.setVisibility(View.GONE);

        // The positions below index the enum value arrays. In this class, picker fields get text
        // only through the select methods, so the non-empty checks above imply a real position.
        if (valid) {
            showProgressDialog();
            UserAccount account = new UserAccount();
            // The salutations array order must match UserAccount.Salutation's value order.
            account.setSalutation(UserAccount.Salutation.values()[salutationPosition]);
            account.setGivenName(this.givenNameText.toString().trim());
            account.setSurname(this.surnameText.toString().trim());
            account.setEmail(emailText.toString().trim());
            // Unlike the names and email, the password is passed untrimmed, so spaces at either
            // end are kept.
            account.setPassword(passwordText.toString());
            glucoseUnit = Profile.GlucoseUnit.values()[glucoseUnitPosition];
            float low = 0;
            float high = 0;
            // If parsing fails, a limit that was not parsed stays 0. A failure on low leaves both
            // at 0, because high is never reached.
            try {
                low = FloatFormatter.parse(lowLimitText.toString());
                high = FloatFormatter.parse(highLimitText.toString());
            } catch (ParseException e) {
                // Do nothing
            }
            // Limits are always submitted in mg/dL, the unit the prefill path reads from
            // preferences. The int casts below drop any fraction left after conversion.
            if (Profile.GlucoseUnit.MMOLL == glucoseUnit) {
                low = GlucoseUnitConverter.mmollToMgdl(low);
                high = GlucoseUnitConverter.mmollToMgdl(high);
            }
            account.setGlucoseUnit(glucoseUnit);
            account.setGlucoseLimits(glucoseLimits = new GlucoseLimits((int) low, (int) high));
            account.setCarbohydrateUnit(carbohydrateUnit = Profile.CarbohydrateUnit.values()[carbohydrateUnitPosition]);
            account.setSurveyConsent(surveySwitch.isChecked());
            account.setDataConsent(dataSwitch.isChecked());
            // The subscriber is registered before the session manager is called, so a result
            // posted during that call is not missed.
            Application.getInstance().getRepository().register(signUpSubscriber = new SignUpEventSubscriber());
            Application.getInstance().getSessionManager().register(account);
        } else {
            // The input error dialog only reports that something is wrong; the field errors set
            // above show which fields.
            showErrorDialog(R.string.error_input, R.string.error_input_message);
        }
    }

    /**
     * The event's limit value is used directly as the salutation index.
     */
    @com.squareup.otto.Subscribe
    public void onSalutationClickEvent(Limit aLimit) {
        selectSalutation(aLimit.getLimit());
    }

    /**
     * Switching units clears both limits and their errors, so a number typed for one unit is never
     * read as the other. Errors are cleared after the text, so anything the still-attached old
     * watchers set while clearing is removed.
     */
    private void selectGlucoseUnit(int position) {
        if (glucoseUnitPosition == position) {
            return;
        }
        lowLimitEdit.setEnabled(true);
        highLimitEdit.setEnabled(true);
        glucoseUnitEdit.setText(glucoseUnits[position]);
        lowLimitEdit.setText(null);
        highLimitEdit.setText(null);
        lowLimitEdit.setError(null);
        highLimitEdit.setError(null);
        // The position must be a valid GlucoseUnit ordinal. A unit other than the two handled
        // keeps the current filters, watchers and hints but still records its position.
        Profile.GlucoseUnit unit = Profile.GlucoseUnit.values()[position];
        if (Profile.GlucoseUnit.MMOLL == unit) {
            lowLimitEdit.setFilters(lowLimitMmollFilters);
            highLimitEdit.setFilters(highLimitMmollFilters);
            // Removing a watcher that is not attached is a no-op in TextView. The early return on
            // an equal position means the same watcher is never added twice.
            lowLimitEdit.removeTextChangedListener(lowLimitMgdlWatcher);
            highLimitEdit.removeTextChangedListener(highLimitMgdlWatcher);
            lowLimitEdit.addTextChangedListener(lowLimitMmollWatcher);
            highLimitEdit.addTextChangedListener(highLimitMmollWatcher);
            // These hints are also the fallback limits attemptSignUp uses when a field is left
            // blank.
            lowLimitEdit.setHint(FloatFormatter.format(3.9f));
            highLimitEdit.setHint(FloatFormatter.format(7.8f));
            lowUnitView.setText(R.string.glucose_unit_mmoll);
            highUnitView.setText(R.string.glucose_unit_mmoll);
        } else if (Profile.GlucoseUnit.MGDL == unit) {
            lowLimitEdit.setFilters(lowLimitMgdlFilters);
            highLimitEdit.setFilters(highLimitMgdlFilters);
            lowLimitEdit.removeTextChangedListener(lowLimitMmollWatcher);
            highLimitEdit.removeTextChangedListener(highLimitMmollWatcher);
            lowLimitEdit.addTextChangedListener(lowLimitMgdlWatcher);
            highLimitEdit.addTextChangedListener(highLimitMgdlWatcher);
            // The mg/dL defaults, which also serve as the submit fallbacks when the fields are
            // blank.
            lowLimitEdit.setHint(FloatFormatter.format( 70f));
            highLimitEdit.setHint(FloatFormatter.format(140f));
            lowUnitView.setText(R.string.glucose_unit_mgdl);
            highUnitView.setText(R.string.glucose_unit_mgdl);
        }
        // The position is recorded last, after the fields have been set up for it.
        glucoseUnitPosition = position;
    }

    /**
     * The event index must be a valid GlucoseUnit ordinal, as selectGlucoseUnit requires.
     */
    @com.squareup.otto.Subscribe
    public void onGlucoseUnitClickEvent(Position aPosition) {
        selectGlucoseUnit(aPosition.getIndex());
    }

    /**
     * The position must be a valid index into carbohydrateUnits, and an equal position changes
     * nothing.
     */
    private void selectCarbohydrateUnit(int position) {
        if (carbohydrateUnitPosition == position) {
            return;
        }
        carbohydrateUnitEdit.setText(carbohydrateUnits[position]);
        carbohydrateUnitPosition = position;
    }

    /**
     * The event's level is used directly as the carbohydrate unit index.
     */
    @com.squareup.otto.Subscribe
    public void onCarbohydrateUnitClickEvent(Priority aPriority) {
        selectCarbohydrateUnit(aPriority.getLevel());
    }
}
