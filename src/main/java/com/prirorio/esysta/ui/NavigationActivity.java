/*
 * Base activity for the app's main screens, which gathers the drawer menu, snackbar messages,
 * shared dialogs and event-bus handling in one place. The lifecycle methods run in a set order.
 * onCreate sends refused or GUI-locked users to another screen, and otherwise creates the
 * resolver, handler, subscriber and preference listener. setContentView caches the coordinator,
 * main content and toolbar. onPostCreate starts trend services, shows permission snackbars and
 * builds the drawer. onResume registers the subscriber and the bus, then runs sign-in, sync,
 * reminder and permission checks, and onPause undoes the registrations. A tapped drawer item is
 * stored in checkedItemId and opened by openMenuItem only after the drawer has closed.
 */
package com.prirorio.esysta.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.DeviceUnbondService;
import com.prirorio.esysta.service.SanofiSyncService;
import com.prirorio.esysta.service.SevenDaysTrendService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import adapters.BottomSheetAdapter;

import app.dialog.BloodGlucoseNoDevicesDialog;
import app.dialog.InsulinNoDevicesDialog;
import app.dialog.OfflineUserDialog;
import app.dialog.OptionsDialog;
import app.dialog.UnbondedDevicesDialog;
import app.dialog.VoucherInputDialog;
import app.dialog.VoucherReminderDialog;

import app.events.AccountNotActivatedEvent;
import app.events.DeviceHolder;
import app.events.DialogClickEvent;
import app.events.Flag;
import app.events.FullAccessEvent;
import app.events.GlucoseDataImportedEvent;
import events.InsulinDataImportedEvent;
import events.InvalidGrantEvent;
import app.events.LabelHolder;
import app.events.NameHolder;
import app.events.NfcConnectionLostEvent;
import events.PreconditionFailedEvent;
import app.events.Reading;
import app.events.ScanBatch;
import events.SessionTimeoutEvent;
import events.SignOutClickEvent;
import app.events.StateHolder;
import app.events.StatusHolder;
import app.events.TimecheckFailedEvent;
import app.events.TitleHolder;
import app.events.VoucherConnectNotEnabledEvent;

import nfc.InsulinRecordBatch;

import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.log.Logger;
import app.log.SyncScheduler;

import view.SnackbarFactory;
import app.sync.SyncRequests;

import com.squareup.otto.Subscribe;

import ralnenex.sync.RalneNexSync;


import java.util.ArrayList;

public abstract class NavigationActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Icons for the add-entry sheet, paired with menuTitles by index. Both arrays must keep the
     * same length and order, because createBottomSheetItems zips them by position.
     */
    private static final int[] menuIcons = {R.drawable.ic_drop_white_24dp, R.drawable.ic_needle_white_24dp,
            R.drawable.ic_silverware_variant_white_24dp};

    /**
     * Each title is also the key that the sheet's click handler switches on to pick the
     * InputActivity action. A title added here without a matching case in that switch produces an
     * entry that does nothing when tapped.
     */
    private static final int[] menuTitles = {R.string.menu_glucose, R.string.menu_insulin, R.string.menu_carbohydrates};

    /**
     * Captured in onCreate. It stays null if onCreate redirects early, and it is used for the
     * locked-item and device queries.
     */
    private ContentResolver contentResolver;
    /**
     * Looked up in setContentView. Every snackbar built by showSnackbar is anchored here, and the
     * permission snackbars in onPostCreate receive it as their parent.
     */
    CoordinatorLayout coordinatorLayout;
    private ViewGroup mainContent;
    /**
     * Created in onCreate on the activity's thread. It runs the delayed first-run drawer opening,
     * the deferred snackbar display and the snackbar unblocking.
     */
    private Handler handler;

    /**
     * Holds the bus handlers. It is registered with the repository in onResume and unregistered in
     * onPause, so its handlers run only while the activity is resumed.
     */
    private EventSubscriber eventSubscriber;
    /**
     * Reacts to changes of the voucher assistant key and the status key that controls the voucher
     * menu entry.
     */
    private PreferenceChangeListener preferenceListener;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Most recent snackbar, shared by showSnackbar, dismissSnackbar, dispatchTouchEvent and the
     * permission snackbar helpers. It is never reset to null, so after the first message every
     * later one takes the delayed path in showSnackbar.
     */
    Snackbar snackbar;

    /**
     * Makes the NFC connecting dialog appear once per connection. It is cleared when the bus is
     * registered, on an NFC error and on a lost connection.
     */
    private boolean nfcConnected = false;

    /**
     * Obtained in onCreate. The activity object itself registers with it in onResume and
     * unregisters in onPause, separately from eventSubscriber.
     */
    private RalneNexSync eventBus;

    /**
     * Drawer item the user tapped last. onDrawerClosed compares it with the default, so closing
     * the drawer without picking a different item opens nothing.
     */
    private int checkedItemId = getDefaultCheckedItemId();
    /**
     * While true, showSnackbar drops new messages, dismissSnackbar leaves the current one visible
     * and showPendingSnackbar skips its deferred show.
     */
    private boolean snackbarsBlocked = false;

    /**
     * Refresh runs when forced or when SyncScheduler reports a sync due at the current time.
     * onResume calls it unforced, while the full-access event forces it.
     */
    void refreshAllData(boolean force) {
        final long currentTimestamp = System.currentTimeMillis();
        if (force || SyncScheduler.isSyncDue(this, currentTimestamp)) {
            // Hides the current snackbar, unless snackbars are blocked (see dismissSnackbar).
            dismissSnackbar();
            // Stores the time of this refresh. onApiErrorEvent writes 0 here after a failed
            // request.
            AppPreferences.setRefreshTriggered(this, currentTimestamp);

            // Each data area is requested separately, and performSync is issued only after all the
            // specific requests.
            SyncRequests.requestRefresh(this);
            SyncRequests.requestCurrentEvaluation(this);
            SyncRequests.requestProfile(this);
            SyncRequests.requestEmpowermentScore(this);
            SyncRequests.requestHba1c(this, System.currentTimeMillis());
            SyncRequests.syncConnectedDevices(this);
            SyncRequests.requestDoctorList(this);
            SyncRequests.performSync(this);
        }
    }

    /**
     * True only when a positive date is stored and it is not in the future. For example, date 1000
     * with now 1500 gives true, date 2000 with now 1500 gives false, and a stored 0 gives false.
     */
    boolean isScheduledTimePassed() {
        long scheduledDateLong = AppPreferences.getVoucherNotificationDate(this);
        return scheduledDateLong > 0 && scheduledDateLong <= System.currentTimeMillis();
    }

    /**
     * Shows the voucher entry only while AppPreferences.isDigaStatus is true. The preference
     * listener calls this again when pref_diga_status changes, so the menu follows the setting
     * while the screen is open.
     */
    private void updateVoucherMenuItem() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Without this check, the later findItem call would fail on a layout that has no
        // navigation view.
        if (navigationView == null) return; // a screen without a drawer has no navigation view

        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_voucher).setVisible(AppPreferences.isDigaStatus(getApplicationContext()));
    }

    /**
     * Builds the drawer from the views cached by setContentView, so the layout and toolbar must
     * already be set. When getDefaultCheckedItemId returns -1, the base default, the navigation
     * view is removed and no toggle or listeners are added, which leaves such screens without a
     * side menu.
     */
    private void setupNavigationDrawer() {
        drawerLayout = ((DrawerLayout) findViewById(R.id.drawer_layout));

        if (getDefaultCheckedItemId() == -1) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
            if (navigationView != null) {
                drawerLayout.removeView(navigationView);
            }
            return;
        }

        // The toggle ties the toolbar's navigation button to the drawer. It relies on the toolbar
        // that getToolbar found during setContentView.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

            // Opens the screen of the selected item once the drawer has been closed
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    // Skips opening when the last tap was the current screen's own item, or when
                    // refreshCheckedItem has reset the choice since then.
                    if (checkedItemId == getDefaultCheckedItemId()) {
                        return;
                    }
                    openMenuItem(checkedItemId);
                }
            });

        // syncState makes the toggle's indicator match the drawer's current open or closed state.
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Highlights the current screen's item in the menu. checkedItemId starts from the same
        // default and changes only when an item is tapped.
        navigationView.setCheckedItem(getDefaultCheckedItemId());

        // Signed-out users see the add-account text with a plus icon. Signed-in users see their
        // stored name and no icon.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            TextView profileName = (TextView) headerView.findViewById(R.id.profile_name);
            if (profileName != null) {
                profileName.setText(R.string.title_add_account);
                Drawable icon = getDrawable(R.drawable.ic_add_white_24dp);

                if (AppPreferences.isSignedIn(this)) {
                    profileName.setText(AppPreferences.getName(this));
                    icon = null;
                }

                profileName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }

        // On first run the drawer opens once, one second after setup. The welcome flag is set
        // inside the runnable when it fires, not when it is posted.
        if (!AppPreferences.isWelcomeDone(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppPreferences.markWelcomeDone(NavigationActivity.this);
                    // Uses the same gravity value as closeDrawer and isDrawerOpen, so it opens the
                    // same drawer those methods act on.
                    drawerLayout.openDrawer(8388611);
                }
            }, 1000L);
        }
        updateVoucherMenuItem();
    }

    /**
     * Shows a bottom sheet with glucose, insulin and carbohydrate entries. Picking one starts
     * InputActivity with the matching action and request code 999. onActivityResult turns results
     * for code 999 into inserted, updated or deleted messages.
     */
    void showAddEntrySheet(final Bundle extras) {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);

        View view = View.inflate(this, R.layout.bottom_sheet, null);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        mRecyclerView.setHasFixedSize(true);

        BottomSheetAdapter adapter = new BottomSheetAdapter(createBottomSheetItems(),
                new BottomSheetAdapter.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(BottomSheetAdapter.Entry item) {
                        Intent intent = new Intent(NavigationActivity.this, InputActivity.class);
                        // Chooses the action from the entry's label resource. An unknown label
                        // returns early, so nothing starts and the sheet stays open.
                        switch (item.getLabelRes()) {
                            case R.string.menu_carbohydrates:
                                intent.setAction("com.prirorio.esysta.action.CARBOHYDRATE");
                                break;
                            case R.string.menu_glucose:
                                intent.setAction("com.prirorio.esysta.action.GLUCOSE");
                                break;
                            case R.string.menu_insulin:
                                intent.setAction("com.prirorio.esysta.action.INSULIN");
                                break;
                            default:
                                return;
                        }
                        // Extras are copied only when provided. A null bundle starts the input
                        // screen with the action alone.
                        if (extras != null) {
                            intent.putExtras(extras);
                        }

                        startActivityForResult(intent, 999);
                        dialog.dismiss();
                    }
                });

        mRecyclerView.setAdapter(adapter);
        dialog.setContentView(view);

        // The behavior is attached to the sheet container, which is the inflated view's parent
        // after setContentView. This lookup therefore has to come after that call.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());

        // Forces the expanded state once the dialog is shown, instead of the behavior's initial
        // state.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.show();
    }

    /**
     * Creates one entry per title and takes the icon at the same index. A shorter menuIcons array
     * would throw ArrayIndexOutOfBoundsException here.
     */
    private ArrayList<BottomSheetAdapter.Entry> createBottomSheetItems() {
        ArrayList<BottomSheetAdapter.Entry> items = new ArrayList();
        for (int i = 0; i < menuTitles.length; i++) {
            items.add(new BottomSheetAdapter.Entry(menuIcons[i], menuTitles[i]));
        }
        return items;
    }

    /**
     * OptionsDialog reads its title, message and button from these bundle keys. It is shown under
     * OptionsDialog.TAG, the same tag the NFC dialogs use.
     */
    private void showErrorDialog(int titleId, int messageId) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putInt("message_id", messageId);
        args.putInt("positive_button_id", 17039370);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Clears the stored list before showing it. onResume opens this dialog only when the stored
     * list is non-empty, so each list is shown once rather than on every resume.
     */
    public void showUnbondedDevicesDialog(ArrayList<String> deviceNames) {
        AppPreferences.clearUnbondedDevices(this);

        UnbondedDevicesDialog dialog = new UnbondedDevicesDialog();
        Bundle args = new Bundle();
        args.putSerializable("unbonded_devices_id", deviceNames);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, UnbondedDevicesDialog.TAG);
    }

    /**
     * Dismisses whatever dialog is shown under OptionsDialog.TAG. The NFC connecting,
     * connection-lost and error dialogs all share that tag, so this closes whichever one is up.
     */
    private void showNfcDialogFragment() {
        DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
    }

    public void showNfcConnectionLostDialog() {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.error_title);
        args.putInt("message_id", R.string.nfc_connection_lost);
        args.putInt("positive_button_id", 17039370);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Progress dialog that the user cannot cancel. It closes only when dismissed by tag, as in
     * showNfcDialogFragment.
     */
    public void showNfcConnectingDialog() {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.dialog_title_nfc_connection);
        args.putInt("view_id", R.layout.dialog_progress);
        args.putBoolean("indeterminate", true);
        args.putInt("message_id", R.string.dialog_msg_nfc_connection);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * Builds the text directly instead of passing a message id. For example, message "Error" with
     * detail "timeout" becomes "Error", a blank line, then "(timeout)".
     */
    private void showErrorDialogWithDetail(int messageId, String detail) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.error_title);
        args.putString("message_string", getString(messageId) + "\n\n" + "(" + detail + ")");
        args.putInt("positive_button_id", 17039370);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
    }

    /**
     * onResume shows this every time the user is not signed in. Because it is not cancelable, back
     * presses and outside touches do not close it.
     */
    void showWaitDialog() {
        DialogFragment dialog = new OfflineUserDialog();
        dialog.setCancelable(false);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, OfflineUserDialog.TAG);
    }

    /**
     * Messages that arrive while snackbars are blocked are dropped, not queued. The first snackbar
     * shows at once. Later ones replace the field and appear 300 ms afterwards through
     * showPendingSnackbar, which checks the block flag again.
     */
    private void showSnackbar(String message, int length) {
        if (snackbarsBlocked) return;
        if (snackbar == null) {
            snackbar = SnackbarFactory.create(coordinatorLayout, message, length);
            snackbar.show();
        } else {
            snackbar = SnackbarFactory.create(coordinatorLayout, message, length);

            handler.postDelayed(() -> showPendingSnackbar(), 300L);
        }
    }

    /**
     * length takes Snackbar duration values. Callers here pass 0, which equals
     * Snackbar.LENGTH_LONG, LENGTH_SHORT or LENGTH_INDEFINITE.
     */
    void showMessage(int messageId, int length) {
        showSnackbar(getString(messageId), length);
    }

    /**
     * Checks insulin and glucose separately. A kind with no locked items and a stored count of at
     * least 10 has its count reset and its no-devices dialog shown, so the prompt returns only
     * after the count climbs back to 10. For example, insulin count 12 with zero locked insulin
     * rows shows InsulinNoDevicesDialog. Signed-out users get no check at all.
     */
    protected void showDataEntryPromptsIfNeeded() {
        if (!AppPreferences.isSignedIn(this)) {
            return;
        }

        // Only the row count matters, so a single column is projected.
        String[] projection = {"event_date"};
        String[] selectionArgs = { "1", Item.Kind.INSULIN.name() };
        Cursor insulinCursor = this.contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI, projection,
                "locked = ? AND kind = ?", selectionArgs, null);

        selectionArgs = new String[] { "1", Item.Kind.GLUCOSE.name() };
        Cursor glucoseCursor = this.contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI, projection,
                "locked = ? AND kind = ?", selectionArgs, null);

        // A null cursor skips that kind. Each non-null cursor is closed after its check.
        if (insulinCursor != null) {
            if (insulinCursor.getCount() == 0 && AppPreferences.getInsulinCount(this) >= 10) {
                AppPreferences.resetInsulinCount(this);

                InsulinNoDevicesDialog dialog = new InsulinNoDevicesDialog();
                DialogHelper.showDialog(getSupportFragmentManager(), dialog, InsulinNoDevicesDialog.TAG);
            }
            insulinCursor.close();
        }
        if (glucoseCursor != null) {
            if (glucoseCursor.getCount() == 0 && AppPreferences.getGlucoseCount(this) >= 10) {
                AppPreferences.resetGlucoseCount(this);

                BloodGlucoseNoDevicesDialog dialog = new BloodGlucoseNoDevicesDialog();
                DialogHelper.showDialog(getSupportFragmentManager(), dialog, BloodGlucoseNoDevicesDialog.TAG);
            }
            glucoseCursor.close();
        }
    }

    /**
     * activityId tells VoucherInputDialog which feature asked. openMenuItem passes 10 for
     * evaluation, 11 for empowerment, 12 for assistant and 13 for devices, and the
     * connect-not-enabled event also passes 13.
     */
    void showVoucherPopup(int activityId) {
        VoucherInputDialog dialog = new VoucherInputDialog();
        Bundle args = new Bundle();
        args.putInt("popup_voucher_activity_id", activityId);
        dialog.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, VoucherInputDialog.TAG);
    }

    /**
     * Nothing happens until the evaluation disclaimer is done. After that, open dialogs are
     * dismissed first so the reminder is not shown over them.
     */
    void showReminderDialog() {

        if (!AppPreferences.isEvaluationDisclaimerDone(this)) {
            return;
        }

        DialogHelper.dismissDialogs(this);
        VoucherReminderDialog dialog = new VoucherReminderDialog();
        DialogHelper.showDialog(getSupportFragmentManager(), dialog, VoucherReminderDialog.TAG);
    }

    /**
     * Otto subscriber whose handlers run only between registration in onResume and unregistration
     * in onPause. Each handler is selected by the type of its event parameter.
     */
    private class EventSubscriber {
        private EventSubscriber() {
        }

        @Subscribe
        public void onDialogClickEvent(DialogClickEvent event) {
            // Switches on the dialog's click id. The permission cases request permissions only
            // when the positive button was pressed, while the settings case opens app settings on
            // the negative button.
            switch (event.getClickEventId()) {
                // This click id resets the drawer selection to the current screen's item.
                case 44:
                    refreshCheckedItem();
                    return;
                case DialogHelper.CLICK_PERMISSION_BLUETOOTH:
                    if (event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
                        DialogHelper.requestPermissions(NavigationActivity.this, 4);
                        return;
                    }
                    return;
                case DialogHelper.CLICK_PERMISSION_LOCATION:
                    if (event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
                        DialogHelper.requestPermissions(NavigationActivity.this, 1);
                        return;
                    }
                    return;
                case DialogHelper.CLICK_PERMISSION_ALL:
                    if (event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
                        DialogHelper.requestPermissions(NavigationActivity.this, 5);
                        return;
                    }
                    return;
                case DialogHelper.CLICK_PERMISSION_SETTINGS:
                    if (event.getWhich() == DialogInterface.BUTTON_NEGATIVE) {
                    DialogHelper.openAppSettings(NavigationActivity.this);
                    }
                    return;
                case DialogHelper.CLICK_TIME_CHECK_FAILED:
                    event.getWhich();
                    return;
                case DialogHelper.CLICK_RELEASE_NOTICE:
                    AppPreferences.storeDeviceRelease(NavigationActivity.this);
                    return;
                default:
                    return;
            }
        }

        @Subscribe
        public void onEasylogErrorEvent(Reading reading) {
            DialogHelper.showEasylogError(reading, NavigationActivity.this);
        }

        @Subscribe
        public void onNfcInsulinRecordsTransferredEvent(ScanBatch scanBatch) {
            showNfcDialogFragment();
            InsulinRecordBatch pen = scanBatch.getSource();
            SanofiSyncService.syncPenInsulin(getApplicationContext(), pen, scanBatch.getItems(), scanBatch.getCreatedAt(), null);
        }

        @Subscribe
        public void onNfcStateChangedEvent(StateHolder stateModel) {
            if (StateHolder.ConnectionState.CONNECTED.equals(stateModel.getState())) {
                if (!nfcConnected) {
                    nfcConnected = true;

                    showNfcConnectingDialog();
                }
            } else if (StateHolder.ConnectionState.LISTENING.equals(stateModel.getState()) && nfcConnected) {
                nfcConnected = false;
                showNfcDialogFragment();
            }
        }

        @Subscribe
        public void onNfcErrorEvent(LabelHolder event) {
            // The flag is cleared so the next CONNECTED event shows the connecting dialog again.
            // The event's label is shown as the bracketed detail.
            nfcConnected = false;
            showErrorDialogWithDetail(R.string.error_connecting_nfc, event.getLabel());
        }

        @Subscribe
        public void onNfcConnectionLostevent(NfcConnectionLostEvent event) {
            // The flag is cleared so that a later reconnection shows the connecting dialog again.
            nfcConnected = false;
            showNfcConnectionLostDialog();
        }

        @Subscribe
        public void onRalneNexUnregisteredEvent(StatusHolder event) {
            // Closes any NFC dialog before opening the device list screen.
            showNfcDialogFragment();
            startActivity(new Intent(getApplicationContext(), MyDevicesActivity.class));
        }

        @Subscribe
        public void onSessionTimeoutEvent(SessionTimeoutEvent event) {
            // Session timeout, invalid grant and sign-out each call resetData, with the flag pairs
            // (false, true), (true, false) and (false, false) respectively.
            Application.getInstance().resetData(false, true);
        }

        @Subscribe
        public void onFullAccessEvent(FullAccessEvent event) {
            // Forces a full refresh, bypassing the scheduler's due check.
            refreshAllData(true);
        }

        @Subscribe
        public void onInvalidGrantEvent(InvalidGrantEvent event) {
            Application.getInstance().resetData(true, false);
        }

        @Subscribe
        public void onApiErrorEvent(Flag event) {
            // Zeroes the stored refresh trigger time. When the event flag is set, a sync is
            // scheduled and the no-connection message shown; otherwise the general error is shown.
            AppPreferences.setRefreshTriggered(NavigationActivity.this, 0L);
            if (event.isEnabled()) {
                Application.getInstance().scheduleSync();
            }

            NavigationActivity navigationActivity = NavigationActivity.this;
            int i = event.isEnabled() ? R.string.no_data_connection : R.string.error_general;
            navigationActivity.showMessage(i, 0);
        }

        @Subscribe
        public void onSignOutClickEvent(SignOutClickEvent event) {
            Application.getInstance().resetData(false, false);
        }

        @Subscribe
        public void onAccountNotActivatedEvent(AccountNotActivatedEvent event) {
            showErrorDialog(R.string.error_title_account_not_activated, R.string.error_msg_account_not_activated);
        }

        @Subscribe
        public void onPreconFailedEvent(PreconditionFailedEvent event) {
            NavigationActivity.this.showMessage(R.string.voucher_error, 0);
        }

        @Subscribe
        public void onTimecheckFailedEvent(TimecheckFailedEvent event) {
            DialogHelper.showTimecheckFailed(NavigationActivity.this);
        }

        @Subscribe
        public void onVoucherNotAcceptedEvent(NameHolder event) {
            // Both voucher results show the event's own text rather than a string resource.
            showSnackbar(event.getName(), 0);
        }

        @Subscribe
        public void onVoucherAcceptedEvent(TitleHolder event) {
            showSnackbar(event.getTitle(), 0);
        }

        @Subscribe
        public void onVoucherConnectNotEnabledEvent(VoucherConnectNotEnabledEvent event) {
            // Only signed-in users get the voucher popup. It uses id 13, the same id the devices
            // menu item passes.
            if (AppPreferences.isSignedIn(getApplicationContext())) {
                showVoucherPopup(13);
            }
        }

        @Subscribe
        public void onConnectionFailureEvent(DeviceHolder event) {
            showMessage(R.string.error_connecting, 0);
        }

        @Subscribe
        public void onInsulinDataImportedEvent(InsulinDataImportedEvent event) {
            NavigationActivity.this.showMessage(R.string.event_insulin_data_imported, 0);
        }

        @Subscribe
        public void onGlucoseDataImportedEvent(GlucoseDataImportedEvent event) {
            NavigationActivity.this.showMessage(R.string.event_glucose_data_imported, 0);
        }
    }

    /**
     * Handles two request codes. For 999, result codes 1, 2 and 3 map to inserted, updated and
     * deleted messages, while 0 (Activity.RESULT_CANCELED) and any other code show nothing. For 4,
     * the code unblocks snackbars, closes the drawer, reports the Bluetooth outcome and schedules
     * another unblock after six seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int messageId = 0;
        if (requestCode == 999 && resultCode != 0) {
            switch (resultCode) {
                case 1:
                    messageId = R.string.entry_inserted;
                    break;
                case 2:
                    messageId = R.string.entry_updated;
                    break;
                case 3:
                    messageId = R.string.entry_deleted;
                    break;
            }

            if (messageId != 0) {
                showMessage(messageId, Snackbar.LENGTH_SHORT);
            }
        } else if (requestCode == 4) {
            // Unblocked before any message is shown, since showSnackbar would otherwise drop the
            // result message.
            snackbarsBlocked = false;

            closeDrawer();
            // On success the auto-connect service starts. On denial an indefinite snackbar stays
            // until it is dismissed.
            if (resultCode == Activity.RESULT_OK) {
                DeviceAutoConnectService.start(this);
                showMessage(R.string.permission_granted, 0);
            } else {
                showMessage(R.string.permission_bluetooth_denied_with_devices, Snackbar.LENGTH_INDEFINITE);
            }

            handler.postDelayed(() -> unblockSnackbars(), 6000L);
        }
    }

    /**
     * Back closes an open drawer first. Only with the drawer closed does the activity handle back
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refused and GUI-locked users are sent to another screen, and the activity finishes
        // before any fields below are set.
        if (AppPreferences.isRefusedUser(this)) {
            startActivity(new Intent(this, StartScreenActivity.class));
            finish();
            return;
        }

        if (AppPreferences.isGuiLock(this)) {
            startActivity(new Intent(this, RegainAccessActivity.class));
            finish();
            return;
        }

        // Offers the update dialog when the OS release differs from the stored one and
        // DeviceSupport.isReleaseCompatible returns true.
        if (!TextUtils.equals(Build.VERSION.RELEASE, AppPreferences.getRelease(this)) && DeviceSupport.isReleaseCompatible(this)) {
            DialogHelper.showUpdateDialog(this);
        }

        contentResolver = getContentResolver();
        eventBus = RalneNexSync.getInstance(this);
        handler = new Handler();
        eventSubscriber = new EventSubscriber();
        preferenceListener = new PreferenceChangeListener();

        AppPreferences.registerPreferenceListener(this, preferenceListener);
    }

    /**
     * Removes the snackbar, the subscriber, the preference listener and the bus registration added
     * in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        dismissSnackbar();
        Application.getInstance().getRepository().unregister(eventSubscriber);
        AppPreferences.unregisterPreferenceListener(this, preferenceListener);

        unregisterEventBus();
    }

    /**
     * Runs after the subclass's onCreate has set its layout, so the drawer and coordinator views
     * can be looked up here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the trend service with 0 when the onboarding level is 0 and the welcome has not
        // been shown.
        if (AppPreferences.getOnboardingNotificationLevel(this) == 0 &&
                !AppPreferences.isWelcomeDone(this)) {
            SevenDaysTrendService.start(this, 0);
        }

        // Nothing below runs until the evaluation disclaimer is done. Type 3 is started only if
        // its alarm is not scheduled and the assistant voucher date is still in the future.
        if (AppPreferences.isEvaluationDisclaimerDone(this)) {
            if (!SevenDaysTrendService.isAlarmScheduled(this, 3)
                    && DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) {
                SevenDaysTrendService.start(this, 3);
            }

            // When a device was found, the snackbar depends on whether isTalriniaFound is true. If
            // it is, all permissions are required; otherwise only the Bluetooth permissions are.
            if (AppPreferences.isDeviceFound(this)) {
                if (AppPreferences.isTalriniaFound(this)) {

                    if (!PermissionActivity.hasAllPermissions(this)) {
                        DialogHelper.showAllPermissionsSnackbar(coordinatorLayout, snackbar, this);
                    }
                } else if (!PermissionActivity.hasBluetoothPermissions(this)) {
                    DialogHelper.showBluetoothPermissionSnackbar(coordinatorLayout, snackbar, this);
                }
            }
        }

        // Built after the permission snackbars; it needs the toolbar and views cached by
        // setContentView.
        setupNavigationDrawer();

        // The fade-in runs only when the launching intent carries this extra, applied to the main
        // content cached in setContentView.
        if (getIntent().hasExtra("com.prirorio.esysta.extra.FADE_IN_ANIMATION")) {
            DialogHelper.fadeIn(this, mainContent);
        }
    }

    /**
     * Reacts to two keys. A change to the voucher assistant date dismisses open dialogs, and a
     * change to the status key refreshes the voucher menu entry.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("pref_voucher_features_assistant".equals(key)) {
                    DialogHelper.dismissDialogs(NavigationActivity.this);
                }
                if ("pref_diga_status".equals(key)) {
                    updateVoucherMenuItem();
                }
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subscriber is registered first, so its handlers are active during the rest of this
        // method's calls.
        Application.getInstance().getRepository().register(eventSubscriber);
        Application.getInstance().getSessionManager().isTokenValid();

        AppPreferences.registerPreferenceListener(this, preferenceListener);

        // Signed-out users get the non-cancelable wait dialog on every resume.
        if (!AppPreferences.isSignedIn(this)) {

            showWaitDialog();
        }

        // The access timer starts only for signed-in users who are not locked and not on a trusted
        // device, using the stored lock seconds.
        if (AppPreferences.isSignedIn(this) && !AppPreferences.isGuiLock(this)
                && !AppPreferences.isTrustedDevice(this)) {
            Application.getInstance().startAccessTimer(AppPreferences.getGuiLockSeconds(this));
        }

        // isSyncRequired is false unless a subclass overrides it, and even then
        // refreshAllData(false) still defers to the scheduler.
        if (isSyncRequired()) {
            refreshAllData(false);
        }

        if (!AppPreferences.isNoLaunchNotification(this)) {
            SevenDaysTrendService.start(this, 2);
        }

        refreshCheckedItem();

        // The voucher reminder appears only for signed-in, unlocked users once the scheduled
        // notification date has passed.
        if (AppPreferences.isSignedIn(this) && !AppPreferences.isGuiLock(this)
                && isScheduledTimePassed()) {
            showReminderDialog();
        }

        ArrayList<String> unbondedDevices = AppPreferences.getUnbondedDevices(this);
        if (unbondedDevices.size() > 0) {
            showUnbondedDevicesDialog(unbondedDevices);
        }

        // Recovers from permissions the user had revoked and has since granted again. For a device
        // where isTalriniaFound is true, each revoked flag is cleared when its permission is held,
        // but the services restart only when both location and Bluetooth are held. For example,
        // location granted while flagged revoked, with Bluetooth missing, clears the flag without
        // restarting. For other devices, Bluetooth alone decides.
        if (AppPreferences.isDeviceFound(this)) {

            if (AppPreferences.isTalriniaFound(this)) {
                boolean restartAutoConnectService = false;

                if (PermissionActivity.hasLocationPermission(this)
                        && AppPreferences.isLocationPermissionRevoked(this)) {
                    AppPreferences.setLocationPermissionRevoked(this, false);
                    if (PermissionActivity.hasBluetoothPermissions(this)) {
                        restartAutoConnectService = true;
                    }
                }

                if (PermissionActivity.hasBluetoothPermissions(this)
                        && AppPreferences.isBluetoothPermissionRevoked(this)) {
                    AppPreferences.setBluetoothPermissionRevoked(this, false);
                    if (PermissionActivity.hasLocationPermission(this)) {
                        restartAutoConnectService = true;
                    }
                }

                if (restartAutoConnectService) {
                    DeviceAutoConnectService.start(this);
                    DeviceUnbondService.start(this);
                }

            } else if (PermissionActivity.hasBluetoothPermissions(this)
                    && AppPreferences.isBluetoothPermissionRevoked(this)) {
                AppPreferences.setBluetoothPermissionRevoked(this, false);
                DeviceAutoConnectService.start(this);
                DeviceUnbondService.start(this);
            }
        }

        // Registered last. registerEventBus also resets nfcConnected, so a connection state left
        // over from before the pause cannot suppress the connecting dialog.
        registerEventBus();
    }

    public void registerEventBus() {
        nfcConnected = false;
        eventBus.register(this);
    }

    public void unregisterEventBus() {
        eventBus.unregister(this);
    }

    /**
     * Finds the toolbar lazily and installs it as the action bar once. It returns null, and keeps
     * retrying on later calls, when the layout has no toolbar id.
     */
    Toolbar getToolbar() {
        if (toolbar == null) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Puts the selection back on the current screen's item, so after returning from another screen
     * the drawer highlights this one and closing it opens nothing. It is called from onResume and
     * from one dialog click id.
     */
    void refreshCheckedItem() {
        if (checkedItemId != getDefaultCheckedItemId()) {
            checkedItemId = getDefaultCheckedItemId();
            ((NavigationView) findViewById(R.id.navigation_view)).setCheckedItem(checkedItemId);
        }
    }

    void closeDrawer() {
        if (drawerLayout != null) {
            // 8388611 is Gravity.START
            drawerLayout.closeDrawer(8388611);
        }
    }

    /**
     * A touch above the snackbar's top edge dismisses it. For example, with a root height of 2000
     * and a snackbar height of 150, a touch at y 1900 keeps it and one at y 1000 dismisses it. The
     * event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (snackbar != null) {
            float y = ev.getRawY();
            View contentRoot = findViewById(R.id.drawer_layout);
            if (!(contentRoot == null || y >= ((float) (contentRoot.getHeight() - snackbar.getView().getHeight())))) {
                dismissSnackbar();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A blocked state keeps the current snackbar on screen, for example the Bluetooth denial
     * message.
     */
    private void dismissSnackbar() {
        if (snackbar != null && !snackbarsBlocked) {
            snackbar.dismiss();
        }
    }

    private void unblockSnackbars() {
        snackbarsBlocked = false;
    }

    /**
     * Runs 300 ms after showSnackbar replaced the field and shows the newest snackbar unless a
     * block started in between.
     */
    private void showPendingSnackbar() {
        if (!snackbarsBlocked) {
            snackbar.show();
        }
    }

    /**
     * The value -1 means no drawer, and setupNavigationDrawer removes the navigation view. Screens
     * with a menu return their own item id here, which also marks their item as checked.
     */
    int getDefaultCheckedItemId() {
        return -1;
    }

    /**
     * Only records the choice and closes the drawer. The screen opens from onDrawerClosed after
     * the close finishes.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem switchView) {
        checkedItemId = switchView.getItemId();
        drawerLayout.closeDrawer(8388611);
        return true;
    }

    /**
     * Each layout set through this override gets its coordinator, main content and toolbar cached.
     * Ids missing from the layout leave the matching fields null.
     */
    @Override
    public void setContentView(int viewId) {
        super.setContentView(viewId);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        this.mainContent = (ViewGroup) findViewById(R.id.main_content);
        getToolbar();
    }

    boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(8388611);
    }

    /**
     * Assistant, empowerment and evaluation open only while the assistant voucher date is in the
     * future, and otherwise show the voucher popup with ids 12, 11 and 10. Settings and voucher
     * use plain startActivity, the dashboard opens without animation, and the other screens go
     * through DialogHelper.startScreen.
     */
    private void openMenuItem(int id) {
        Intent intent;

        switch (id) {
            case R.id.nav_assistant:
                if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) {
                    intent = new Intent(this, AssistantActivity.class);
                    DialogHelper.startScreen(this, intent);
                } else {
                    showVoucherPopup(12);
                }
                break;
            case R.id.nav_dashboard:
                DialogHelper.startScreenNoAnimation(this, new Intent(this,
                        DashboardActivity.class));
                return;
            case R.id.nav_diary:
                intent = new Intent(this, DiaryActivity.class);
                DialogHelper.startScreen(this, intent);
                return;
            case R.id.nav_empowerment:
                if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) {
                    intent = new Intent(this, EmpowermentActivity.class);
                    DialogHelper.startScreen(this, intent);
                } else {
                    showVoucherPopup(11);
                }
                break;
            case R.id.nav_evaluation:
                if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this))) {
                    intent = new Intent(this, EvaluationActivity.class);
                    DialogHelper.startScreen(this, intent);
                } else {
                    showVoucherPopup(10);
                }
                break;
            case R.id.nav_my_devices:
                // Without Bluetooth LE support, the unsupported screen opens. With it, the device
                // list opens when a device is paired or the connect voucher date is still in the
                // future, and otherwise the voucher popup appears.
                if (DeviceSupport.hasBluetoothLe(this)) {
                    if (hasPairedDevices()) {
                        intent = new Intent(this, MyDevicesActivity.class);
                        DialogHelper.startScreen(this, intent);
                    } else if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this))) {
                        intent = new Intent(this, MyDevicesActivity.class);
                        DialogHelper.startScreen(this, intent);
                    } else {
                        showVoucherPopup(13);
                    }
                } else {
                    intent = new Intent(this, MyDevicesNotSupportedActivity.class);
                    DialogHelper.startScreen(this, intent);
                }
                break;
            case R.id.nav_history:
                intent = new Intent(this, HistoryActivity.class);
                DialogHelper.startScreen(this, intent);
                return;
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return;
            case R.id.nav_voucher:
                intent = new Intent(this, VoucherActivity.class);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    /**
     * Base screens never request a sync on resume. A subclass overrides this to take part.
     */
    boolean isSyncRequired() {
        return false;
    }


    /**
     * A device counts as paired when at least one row has a rest method other than DELETE, so rows
     * marked for deletion are ignored.
     */
    boolean hasPairedDevices() {
        String[] projection = EsystaContract.DevicesContract.PROJECTION;
        String[] selectionArgs = {Device.RestMethod.DELETE.name()};
        Cursor cursor = this.contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI, projection,
                "rest_method != ?", selectionArgs, null);
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    /**
     * Asks the system to enable Bluetooth with request code 5000. A SecurityException from missing
     * permissions is logged instead of crashing the activity.
     */
    void requestBluetoothEnable() {
        try {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 5000);
        } catch (SecurityException e) {
            Logger.warn(NavigationActivity.class.getSimpleName(), "Bluetooth permissions are not allowed");
        }
    }
}
