package app.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.PermissionActivity;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.dialog.OptionsDialog;
import app.dialog.TalriNiaErrorDialog;
import app.events.Reading;

/**
 * The screens' shared UI helpers: the app's dialogs shown and dismissed by tag on a
 * FragmentManager, the app-wide dialogs (OS release notice, time checks, permission prompts),
 * permission snackbars and the permission screen, screen changes and their animations, back
 * handling, the keyboard, input checks of the sign-up form and the one-way hash of the sign-in
 * data that AppPreferences keeps.
 *
 * <p>Click ids of the dialogs shown here (OptionsDialog "click_event_id", posted as
 * DialogClickEvent): 9999 OS release notice (stores the release); 100 / 101 / 102 permission
 * prompts for Bluetooth / location / both (positive: permission screen with request code 4 / 1 /
 * 5); 200 permission denied for good (negative: the app's system settings); 300 time check failed
 * (NavigationActivity). On the TalriNia setup step, 200 is the clock mismatch question and 300 the
 * warning that follows it.</p>
 */
public final class DialogHelper {

    /** Extra of a screen opened from the drawer: NavigationActivity fades its content in. */
    static final String EXTRA_FADE_IN_ANIMATION = "com.prirorio.esysta.extra.FADE_IN_ANIMATION";

    public static final int CLICK_RELEASE_NOTICE = 9999;
    public static final int CLICK_PERMISSION_BLUETOOTH = 100;
    public static final int CLICK_PERMISSION_LOCATION = 101;
    public static final int CLICK_PERMISSION_ALL = 102;
    public static final int CLICK_PERMISSION_SETTINGS = 200;
    public static final int CLICK_TIME_CHECK_FAILED = 300;
    public static final int CLICK_TIME_MISMATCH = 200;
    public static final int CLICK_TIME_WARNING = 300;

    /** A password has at least this many characters, with letters and digits. */
    static final int MIN_PASSWORD_LENGTH = 8;

    /** The clock check accepts a difference below one minute, as the TalriNia setup does. */
    private static final long MAX_CLOCK_DIFFERENCE_MILLIS = 60L * 1000L;

    /** The Intent last started by startActivityWithOptions; see {@link #startActivity}. */
    private static WeakReference<Intent> startedWithOptions = new WeakReference<>(null);

    private DialogHelper() {
    }

    // region Dialogs by tag

    /** Shows the dialog under the tag, in place of one already shown under it (a tag holds one dialog). */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        dismissDialog(fragmentManager, tag);
        dialog.show(fragmentManager, tag);
    }

    /** Same as {@link #showDialog(FragmentManager, DialogFragment, String)}. */
    public static void show(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        showDialog(fragmentManager, dialog, tag);
    }

    /** Dismisses the dialog shown under the tag, if there is one; also after onSaveInstanceState. */
    public static void dismissDialog(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /** Same as {@link #dismissDialog(FragmentManager, String)}. */
    public static void removeDialog(FragmentManager fragmentManager, String tag) {
        dismissDialog(fragmentManager, tag);
    }

    /** Dismisses every dialog the activity shows. */
    public static void dismissDialogs(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /** Closes the sign-in progress dialog (an OptionsDialog, like the screens' other messages). */
    public static void hideProgressIndicator(FragmentActivity activity) {
        dismissDialog(activity.getSupportFragmentManager(), OptionsDialog.TAG);
    }

    /**
     * Ends the sign-in screen's waiting state once the user is signed in: the progress dialog
     * and the keyboard go away before the screen opens the dashboard.
     */
    public static void onSignedIn(FragmentActivity activity) {
        hideProgressIndicator(activity);
        hideKeyboard(activity);
    }

    // endregion

    // region App dialogs

    /**
     * The notice that the phone runs an Android release the app was not tested with. Its click
     * (9999) stores the release, so it is shown once per release.
     */
    public static void showUpdateDialog(FragmentActivity activity) {
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_release_update);
        args.putString("message_string", activity.getString(R.string.dialog_msg_release_update, Build.VERSION.RELEASE));
        args.putInt("positive_button_id", android.R.string.ok);
        args.putInt("click_event_id", CLICK_RELEASE_NOTICE);
        showOptionsDialog(activity, args, false);
    }

    /** Same as {@link #showUpdateDialog(FragmentActivity)} (the start screen's name). */
    public static void showReleaseUpdateDialog(FragmentActivity activity) {
        showUpdateDialog(activity);
    }

    /** The pen found that the phone's clock is wrong (click 300, only acknowledged). */
    public static void showTimecheckFailed(FragmentActivity activity) {
        Bundle args = new Bundle();
        args.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
        args.putInt("title_id", R.string.time_check_notification_title);
        args.putInt("message_id", R.string.time_check_notification_text);
        args.putInt("positive_button_id", android.R.string.ok);
        args.putInt("click_event_id", CLICK_TIME_CHECK_FAILED);
        showOptionsDialog(activity, args, true);
    }

    /**
     * Checks the phone's clock against a network time server (opened from the time check
     * notification) and shows {@link #showTimecheckFailed(FragmentActivity)} when it is a minute
     * or more off, or when no server answers, since the pen has already reported a difference.
     */
    public static void checkTime(final FragmentActivity activity) {
        new DateFormatter.CountdownTask(new DateFormatter.CountdownTask.CountdownListener() {
            @Override
            public void onResult(Long result, Long millis) {
                if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                if (result == null || Math.abs(result - millis) >= MAX_CLOCK_DIFFERENCE_MILLIS) {
                    showTimecheckFailed(activity);
                }
            }
        }).execute(System.currentTimeMillis());
    }

    /**
     * An error or status event of a TalriNia pen module: the label is the module's serial number,
     * the count its error code (null when the event carries none), valid whether it is an error.
     */
    public static void showEasylogError(Reading reading, FragmentActivity activity) {
        TalriNiaErrorDialog dialog = new TalriNiaErrorDialog();
        Bundle args = new Bundle();
        boolean errorDetected = reading.isValid() && reading.getCount() != null;
        args.putBoolean("error_event_id", errorDetected);
        if (errorDetected) {
            args.putInt("error_code_id", reading.getCount());
        }
        args.putString("serialnumber_id", reading.getLabel());
        args.putLong("timestamp_id", reading.getTimestamp());
        dialog.setArguments(args);
        showDialog(activity.getSupportFragmentManager(), dialog, TalriNiaErrorDialog.TAG);
    }

    /** The progress dialog while the TalriNia setup checks the phone's clock. */
    public static void showLoadingDialog(AppCompatActivity activity) {
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_time_check);
        args.putInt("view_id", R.layout.dialog_progress);
        args.putBoolean("indeterminate", true);
        args.putInt("message_id", R.string.please_wait);
        showOptionsDialog(activity, args, false);
    }

    /** The clock differs: positive "time is correct" (200, -1), negative "time is wrong" (200, -2). */
    public static void showTimeMismatchDialog(AppCompatActivity activity) {
        Bundle args = new Bundle();
        args.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
        args.putInt("title_id", R.string.time_check_notification_title);
        args.putInt("message_id", R.string.dialog_msg_time_mismatch);
        args.putInt("positive_button_id", R.string.dialog_button_time_correct);
        args.putInt("negative_button_id", R.string.dialog_button_time_wrong);
        args.putInt("click_event_id", CLICK_TIME_MISMATCH);
        showOptionsDialog(activity, args, false);
    }

    /** After "time is wrong": set the time and continue (300, -1) or cancel the setup (300, -2). */
    public static void showTimeWarningDialog(AppCompatActivity activity) {
        Bundle args = new Bundle();
        args.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
        args.putInt("title_id", R.string.dialog_title_time_warning);
        args.putInt("message_id", R.string.dialog_msg_time_warning);
        args.putInt("positive_button_id", android.R.string.ok);
        args.putInt("negative_button_id", R.string.dialog_button_cancel_setup);
        args.putInt("click_event_id", CLICK_TIME_WARNING);
        showOptionsDialog(activity, args, false);
    }

    private static void showOptionsDialog(FragmentActivity activity, Bundle args, boolean cancelable) {
        OptionsDialog dialog = new OptionsDialog();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        showDialog(activity.getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    // endregion

    // region Permissions

    /** Opens PermissionActivity with the request code as its Intent action (1, 4 or 5). */
    public static void requestPermissions(Activity activity, int requestCode) {
        Intent intent = new Intent(String.valueOf(requestCode));
        intent.setClass(activity, PermissionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Same as {@link #requestPermissions(Activity, int)} (the device setup's name). */
    public static void startForResult(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode);
    }

    /** The app's page in the system settings, where denied permissions can be allowed. */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Asks for the missing Bluetooth and location permissions (a found TalriNia pen needs both).
     * The previous snackbar is dismissed; the action "Allow" shows the matching prompt.
     */
    public static void showAllPermissionsSnackbar(View view, Snackbar snackbar, FragmentActivity activity) {
        boolean location = !PermissionActivity.hasLocationPermission(activity);
        boolean bluetooth = !PermissionActivity.hasBluetoothPermissions(activity);
        int messageId = location && bluetooth ? R.string.permission_location_and_bluetooth_denied
                : location ? R.string.permission_location_denied : R.string.permission_bluetooth_denied_with_devices;
        showPermissionSnackbar(view, snackbar, activity, messageId, permissionPrompt(location, bluetooth), true);
    }

    /** Asks for the Bluetooth permissions (found devices other than TalriNia). */
    public static void showBluetoothPermissionSnackbar(View view, Snackbar snackbar, FragmentActivity activity) {
        showPermissionSnackbar(view, snackbar, activity, R.string.permission_bluetooth_denied_with_devices,
                CLICK_PERMISSION_BLUETOOTH, true);
    }

    /** Same as {@link #showBluetoothPermissionSnackbar(View, Snackbar, FragmentActivity)}. */
    public static void showBluetoothPermissionsSnackbar(View view, Snackbar snackbar, FragmentActivity activity) {
        showBluetoothPermissionSnackbar(view, snackbar, activity);
    }

    /**
     * The device setup's scan needs location and Bluetooth: asks for the missing ones. The setup
     * handles only the prompts 100-102, so no settings prompt is offered here.
     */
    public static void showLocationSnackbar(View view, Snackbar snackbar, FragmentActivity activity) {
        boolean location = !PermissionActivity.hasLocationPermission(activity);
        boolean bluetooth = !PermissionActivity.hasBluetoothPermissions(activity);
        int messageId = location && bluetooth ? R.string.permission_location_and_bluetooth_denied
                : bluetooth ? R.string.permission_bluetooth_denied : R.string.permission_location_denied;
        showPermissionSnackbar(view, snackbar, activity, messageId, permissionPrompt(location, bluetooth), false);
    }

    /** 102 when both are missing, else 100 for Bluetooth or 101 for location. */
    private static int permissionPrompt(boolean locationMissing, boolean bluetoothMissing) {
        if (locationMissing && bluetoothMissing) {
            return CLICK_PERMISSION_ALL;
        }
        return locationMissing ? CLICK_PERMISSION_LOCATION : CLICK_PERMISSION_BLUETOOTH;
    }

    private static void showPermissionSnackbar(View view, Snackbar snackbar, final FragmentActivity activity,
            final int messageId, final int promptId, final boolean offerSettings) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (view == null) {
            return;
        }
        Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_allow, v -> showPermissionPrompt(activity, messageId, promptId, offerSettings))
                .show();
    }

    /**
     * The prompt before the permission screen. A permission the user denied and Android no longer
     * asks for ("don't ask again") can only be allowed in the app settings, so then the settings
     * prompt (200) is shown instead, where the screen offers one.
     */
    private static void showPermissionPrompt(FragmentActivity activity, int messageId, int promptId,
            boolean offerSettings) {
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_permissions);
        if (offerSettings && isDeniedForGood(activity, promptId)) {
            args.putInt("message_id", R.string.dialog_msg_permissions_settings);
            args.putInt("positive_button_id", android.R.string.ok);
            args.putInt("negative_button_id", R.string.title_settings);
            args.putInt("click_event_id", CLICK_PERMISSION_SETTINGS);
        } else {
            args.putInt("message_id", messageId);
            args.putInt("positive_button_id", R.string.action_allow);
            args.putInt("negative_button_id", android.R.string.cancel);
            args.putInt("click_event_id", promptId);
        }
        showOptionsDialog(activity, args, true);
    }

    private static boolean isDeniedForGood(Activity activity, int promptId) {
        boolean bluetooth = promptId != CLICK_PERMISSION_LOCATION && AppPreferences.isBluetoothDenied(activity)
                && !PermissionActivity.shouldShowBluetoothRationale(activity);
        boolean location = promptId != CLICK_PERMISSION_BLUETOOTH && AppPreferences.isLocationDenied(activity)
                && !PermissionActivity.shouldShowLocationRationale(activity);
        return bluetooth || location;
    }

    // endregion

    // region Screens and animations

    /** Opens a drawer screen: no window animation, the new screen fades its content in. */
    public static void startScreen(Activity activity, Intent intent) {
        intent.putExtra(EXTRA_FADE_IN_ANIMATION, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /** Opens a drawer screen without any animation (the dashboard). */
    public static void startScreenNoAnimation(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /** Starts the intent with the options' transition (e.g. a scale-up from the tapped view). */
    public static void startActivityWithOptions(Activity activity, Intent intent, ActivityOptionsCompat options) {
        ActivityCompat.startActivity(activity, intent, options != null ? options.toBundle() : null);
        startedWithOptions = new WeakReference<>(intent);
    }

    /**
     * Starts the intent, unless this same Intent object was just started by
     * {@link #startActivityWithOptions}: the dashboard calls both for its graph, the plain start
     * being the fallback, and the screen must open once.
     */
    public static void startActivity(Activity activity, Intent intent) {
        if (startedWithOptions.get() == intent) {
            startedWithOptions = new WeakReference<>(null);
            return;
        }
        activity.startActivity(intent);
    }

    /** Fades the view in (a drawer screen's content, the diary list). */
    public static void fadeIn(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    /** Slides the view in from the top while fading it in (the diary's date header). */
    public static void animateIn(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.text_in_from_top));
    }

    /**
     * Back on a drawer screen (after the drawer check): a screen that is the root of its task
     * (opened from a notification) opens the app's start screen instead of leaving the app;
     * otherwise the activity's usual back handling runs.
     */
    public static void handleBackPressed(Activity activity, OnBackPressedDispatcher dispatcher) {
        if (activity.isTaskRoot()) {
            Intent home = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (home != null && home.getComponent() != null
                    && !home.getComponent().getClassName().equals(activity.getClass().getName())) {
                activity.startActivity(home);
                activity.finish();
                return;
            }
        }
        dispatcher.onBackPressed();
    }

    /** Same as {@link #handleBackPressed(Activity, OnBackPressedDispatcher)}. */
    public static void handleBackPress(Activity activity, OnBackPressedDispatcher dispatcher) {
        handleBackPressed(activity, dispatcher);
    }

    /** Same as {@link #handleBackPressed(Activity, OnBackPressedDispatcher)}. */
    public static void handleBack(Activity activity, OnBackPressedDispatcher dispatcher) {
        handleBackPressed(activity, dispatcher);
    }

    // endregion

    // region Views and input

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /** Same as {@link #removeGlobalLayoutListener(View, ViewTreeObserver.OnGlobalLayoutListener)}. */
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        removeGlobalLayoutListener(view, listener);
    }

    /** Hides the soft keyboard of the activity's window. */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Density-independent pixels to pixels of this screen. */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A syntactically valid e-mail address. */
    public static boolean isValidEmail(CharSequence text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches();
    }

    /** At least eight characters with at least one letter and one digit (R.string.error_invalid_password). */
    public static boolean isValidPassword(CharSequence text) {
        if (text == null || text.length() < MIN_PASSWORD_LENGTH) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        return letter && digit;
    }

    // endregion

    // region Hash

    /**
     * The one-way hash kept instead of the sign-in data (AppPreferences' hashed e-mail, user name
     * and password): SHA-256 of the UTF-8 text as 64 lower-case hex digits. Callers trim and
     * lower-case the e-mail and user name; a password is hashed as typed. null gives null.
     */
    public static String hash(CharSequence text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** Same as {@link #hash(CharSequence)}. */
    public static String hashPassword(CharSequence text) {
        return hash(text);
    }

    // endregion
}
