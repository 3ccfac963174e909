/*
 * Runs a multi-step device connection wizard: subclasses register their pages through addStep, and
 * the activity draws a numbered step indicator, moves a pager and shows Back/Next buttons from a
 * shared PageProgress. The step before the last is a scan step; reaching it triggers a
 * location-settings check and then a scan on its ScanDeviceFragment. Bus listeners follow the
 * Bluetooth connection, watch bonding, and once the meter reports records they save the device,
 * hand the records to the sync service and, on success, advance to the final step. The
 * auto-connect service is stopped while the wizard is open and restarted when it finishes.
 */
package com.prirorio.esysta.stepper;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.SanofiSyncService;
import com.prirorio.esysta.ui.MyDevicesActivity;
import com.prirorio.esysta.ui.PermissionActivity;
import com.prirorio.esysta.ui.widget.CircleView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import adapters.ScanDeviceAdapter;

import glucose.graph.AppBarStateListener;

import app.device.ConnectedDevice;

import app.dialog.OptionsDialog;

import app.events.DeviceHolder;
import app.events.DialogClickEvent;
import app.events.GattSession;
import app.events.InitializedEvent;
import app.events.PeerDevice;
import app.events.ReadingBatch;
import app.events.ReadingSnapshot;
import app.events.DeviceConnectedEvent;

import app.ble.gatt.BaseGattCallback;

import pairing.PairingCleaner;

import receiver.BondStateReceiver;

import app.step.PageProgress;
import app.step.ScanDeviceFragment;
import app.step.StepFragment;

import app.sync.SyncRequests;

import app.log.AppPreferences;
import app.log.DialogHelper;

import view.SnackbarFactory;

import java.util.Locale;

public abstract class LinearStepper extends AppCompatActivity implements
        OnSuccessListener<LocationSettingsResponse>, OnFailureListener, ScanDeviceAdapter.OnScanButtonClickListener {
	
	private StepperPagerAdapter adapter;
	
	private HorizontalScrollView scrollView;
	
	private LinearLayout stepsLayout;
	
	private ViewPager viewPager;
	
	private Button prevButton;
	
	private Button nextButton;
	
	public ImageView helpButton;
	
	private View container;
	
	private Snackbar snackbar;
	
	/**
	 * Only written to and read from the instance state bundle under "resolving_error".
	 */
	private boolean resolvingError;
	
	/**
	 * Set once the user advances past the scan step; from then on the current step's indicator
	 * shows the done mark instead of its number.
	 */
	private boolean finalStepReached;
	
	/**
	 * Latest state from the app bar listener, persisted so that a saved state of 2 restores the
	 * bar unexpanded without animation.
	 */
	private int appBarOffset;
	
	private int primaryColor;
	
	private int greyColor;
	
	private int textPrimaryColor;
	
	private int textHintColor;
	
	/**
	 * Non-null only from device initialization until the first records event, a peer disconnect, a
	 * connection failure or onDestroy, so records are saved and synced at most once per
	 * registration.
	 */
	private RecordsTransferListener recordsListener;
	
	/**
	 * Subscribed to the application repository bus for the whole life of the activity, from
	 * onCreate to onDestroy.
	 */
	private final ConnectionEventListener connectionListener = new ConnectionEventListener();
	
	/**
	 * Bound to the looper of the thread that builds the activity; used to delay the automatic scan
	 * after reaching the scan step.
	 */
	private final Handler handler = new Handler();
	
	protected Device device;
	
	protected String parentActivity;
	
	protected BluetoothDevice bluetoothDevice;
	
	protected BluetoothGatt gatt;
	
	/**
	 * Holds the current step index and the total count, which addStep keeps equal to the adapter's
	 * page count.
	 */
	protected final PageProgress steps = new PageProgress();
	
	protected void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}
	
	/**
	 * Creates the adapter on first use and keeps the total in PageProgress equal to the page
	 * count. The pager receives the adapter in onCreate, and the indicator is built only while its
	 * layout is empty, so steps should be added before that point.
	 */
	protected void addStep(int titleResId, StepFragment stepFragment) {
		ensureAdapter();
		
		adapter.setPage(titleResId, stepFragment);
		steps.setTotal(adapter.getCount());
	}
	
	/**
	 * Leaves the wizard: when the parent extra equals "extra_parent_activity_wizard" the activity
	 * just finishes, otherwise MyDevicesActivity is started with CLEAR_TOP so it comes back to the
	 * front instead of stacking another copy.
	 */
	protected void navigateAway() {
		if (TextUtils.equals(parentActivity, "extra_parent_activity_wizard")) {
			finish();
		} else {
			final Intent intent = new Intent(this, MyDevicesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Sets up views, reads the device and parent extras, restores state, draws the indicator and
	 * subscribes to the bus. It also stops the auto-connect service so it does not compete with
	 * this wizard for the device.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stepper_linear);
		
		primaryColor = ContextCompat.getColor(this, R.color.primary);
		greyColor = ContextCompat.getColor(this, R.color.grey);
		textPrimaryColor = ContextCompat.getColor(this, R.color.text_primary);
		textHintColor = ContextCompat.getColor(this, R.color.text_hint);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigateAway();
				}
			});
		}
		
		if (getIntent().hasExtra("com.prirorio.esysta.extra.DEVICE")) {
			device = (Device) getIntent().getSerializableExtra("com.prirorio.esysta.extra.DEVICE");
			// The title uses the model of the device passed in the extra; when the extra is
			// missing, device stays null.
			setTitle(getString(R.string.title_connect_device, device.getModel()));
		}
		
		if (getIntent().hasExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY")) {
			parentActivity = getIntent().getStringExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY");
		}
		
		final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		if (appBarLayout != null) {
			appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
				@Override
				public void onStateChanged(AppBarLayout appBarLayout, int state) {
					appBarOffset = state;
				}
			});
		}
		
		scrollView = (HorizontalScrollView) findViewById(R.id.stepper);
		stepsLayout = (LinearLayout) findViewById(R.id.steps);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// The offscreen limit is total minus one so every step page stays alive; with four steps,
		// three pages are kept beside the visible one.
		if (viewPager != null) {
			viewPager.setAdapter(adapter);
			// Retain all views
			viewPager.setOffscreenPageLimit(steps.getTotal() - 1);
		}
		prevButton = (Button) findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToPreviousStepFromButton(LinearStepper.this);
			}
		});
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToNextStepFromButton(LinearStepper.this);
			}
		});
		
		container = findViewById(R.id.container);
		helpButton = (ImageView) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onHelpClick();
			}
		});
		
		// Restores the step index before updateStepViews so the indicator, pager and buttons come
		// back on the same step after recreation.
		if (savedInstanceState != null) {
			resolvingError = savedInstanceState.getBoolean("resolving_error", false);
			appBarOffset = savedInstanceState.getInt("app_bar");
			if (appBarOffset == 2 && appBarLayout != null) {
				appBarLayout.setExpanded(false, false);
			}
			
			steps.setCurrent(savedInstanceState.getInt("current"));
		}
		
		updateStepViews();
		
		// Registration must match the unregister call in onDestroy; otherwise the listener would
		// outlive the activity.
		Application.getInstance().getRepository().register(connectionListener);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_in);
		
		DeviceAutoConnectService.stop(this);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(110);
	}
	
	/**
	 * Unsubscribes both listeners; recordsListener is also cleared so a late records event cannot
	 * reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().getRepository().unregister(connectionListener);
		if (recordsListener != null) {
			Application.getInstance().getRepository().unregister(recordsListener);
			recordsListener = null;
		}
	}
	
	/**
	 * Any visible snackbar is dismissed on pause. Only when the activity is really finishing does
	 * it play the exit animation and restart the auto-connect service.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
		if (isFinishing()) {
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
			DeviceAutoConnectService.start(this);
		}
	}
	
	/**
	 * Saves the three values that onCreate reads back: the error flag, the app bar state and the
	 * current step index.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("resolving_error", resolvingError);
		savedInstanceState.putInt("app_bar", appBarOffset);
		savedInstanceState.putInt("current", steps.getCurrent());
	}
	
	/**
	 * Shows a non-cancelable indeterminate progress dialog under OptionsDialog.TAG, so
	 * dismissProgressDialog can find and close it by that tag.
	 */
	private void showInsertProgressDialog() {
		final OptionsDialog dialog = new OptionsDialog();
		final Bundle arguments = new Bundle();
		arguments.putInt("title_id", R.string.dialog_title_insert_records);
		arguments.putInt("view_id", R.layout.dialog_progress);
		arguments.putBoolean("indeterminate", true);
		arguments.putInt("message_id", R.string.dialog_msg_insert_records);
		dialog.setArguments(arguments);
		dialog.setCancelable(false);
		
		DialogHelper.showDialog(getSupportFragmentManager(), dialog, OptionsDialog.TAG);
	}
	
	private void dismissProgressDialog() {
		DialogHelper.dismissDialog(getSupportFragmentManager(), OptionsDialog.TAG);
	}
	
	/**
	 * Maps an activity result to a snackbar text: 102 gives the location-and-Bluetooth message,
	 * 101 the Bluetooth message, RESULT_OK the granted message, and any other code the location
	 * message. Only the granted case is LENGTH_LONG; denials stay until dismissed. Any previous
	 * snackbar is dismissed first so two are never stacked.
	 */
	private void showPermissionResult(final int result) {
		final int snackBarText;
		int duration = BaseTransientBottomBar.LENGTH_INDEFINITE;
		if (result == 102) {
			snackBarText = R.string.permission_location_and_bluetooth_denied;
		} else if (result == 101) {
			snackBarText = R.string.permission_bluetooth_denied;
		} else if (result == Activity.RESULT_OK) {
			snackBarText = R.string.permission_granted;
			duration = BaseTransientBottomBar.LENGTH_LONG;
		} else {
			snackBarText = R.string.permission_location_denied;
		}
		if (snackbar != null) {
			snackbar.dismiss();
		}
		snackbar = SnackbarFactory.make(container, snackBarText, duration);
		snackbar.show();
	}
	
	// Only acts when the step before the last one is shown
	private void syncStepCompletion() {
		// The scan step is total minus two; with four steps, the scan only restarts while index 2
		// is shown, and on any other step this does nothing.
		final int currentSyncStep = steps.getCurrent();
		if (currentSyncStep == steps.getTotal() - 1 - 1) {
			final ScanDeviceFragment page = (ScanDeviceFragment) adapter.getItem(currentSyncStep);
			// The adapter item at that index is assumed to be a ScanDeviceFragment; the scan is
			// started with that page's own canProceed value.
			page.startScan(page.canProceed());
		}
	}
	
	/**
	 * Request code 3 comes back from the location-settings resolution started in onFailure; codes
	 * 1, 4 and 5 come back from the permission screens opened by the dialog listener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 3) {
			if (Activity.RESULT_OK == resultCode) {
				syncStepCompletion();
			}
		} else if (requestCode == 1
				|| requestCode == 4
				|| requestCode == 5) {
			// The snackbar is shown for every result, but the location check continues only on
			// RESULT_OK.
			showPermissionResult(resultCode);
			if (Activity.RESULT_OK == resultCode) {
				checkLocationSettings();
			}
		}
	}
	
	/**
	 * Back follows the same rules as the Back button: it goes one step back, or leaves the wizard
	 * on the first and last steps.
	 */
	@Override
	public void onBackPressed() {
		goToPreviousStep();
	}
	
	/**
	 * Without every permission a location snackbar is shown. With them, the settings client is
	 * asked whether location is on; this activity receives the result as its own success and
	 * failure listener.
	 */
	private void checkLocationSettings() {
		if (PermissionActivity.hasAllPermissions(this)) {
			// setAlwaysShow(true) asks for the resolution dialog to be offered whenever location
			// is off.
			final LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
					.addLocationRequest(LocationRequest.create()).setAlwaysShow(true).build();
			final Task<LocationSettingsResponse> task =
					LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest);
			task.addOnSuccessListener(this);
			task.addOnFailureListener(this);
		} else {
			DialogHelper.showLocationSnackbar(container, snackbar, this);
		}
	}
	
	@Override
	public void onScanButtonClick() {
		checkLocationSettings();
	}
	
	/**
	 * Only RESOLUTION_REQUIRED is handled: the system dialog is started with request code 3, and
	 * its result reaches onActivityResult. Other status codes and a failure to send the intent are
	 * ignored.
	 */
	@Override
	public void onFailure(Exception exception) {
		final int statusCode = ((ApiException) exception).getStatusCode();
		switch (statusCode) {
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try {
					// Show the location settings dialog
					ResolvableApiException resolvable = (ResolvableApiException) exception;
					resolvable.startResolutionForResult(this, 3);
				} catch (IntentSender.SendIntentException ignored) {
				}
				break;
		}
	}
	
	/**
	 * Location is on, so the scan can run at once if the scan step is showing.
	 */
	@Override
	public void onSuccess(LocationSettingsResponse result) {
		syncStepCompletion();
	}
	
	/**
	 * Inflates one indicator item; the label is the index plus one, formatted in the default
	 * locale, so index 0 shows "1". The connector line is hidden on the last item so no line
	 * trails after it.
	 */
	private View createStepView(int index, final int titleResId) {
		View step = getLayoutInflater().inflate(R.layout.step_linear, stepsLayout, false);
		((TextView) step.findViewById(R.id.step)).setText(
				String.format(Locale.getDefault(), "%d", index + 1));
		((TextView) step.findViewById(R.id.title)).setText(titleResId);
		if (index == steps.getTotal() - 1) {
			step.findViewById(R.id.connector_line).setVisibility(View.GONE);
		}
		return step;
	}
	
	/**
	 * Builds the indicator items the first time only, then recolors each one: earlier steps get a
	 * filled circle with the done mark, later steps a grey circle with the number and hint-colored
	 * title, and the current step a filled circle with the number, or the done mark once
	 * finalStepReached is set. It then scrolls and updates the buttons.
	 */
	public void updateStepViews() {
		final int currentStep = steps.getCurrent();
		if (stepsLayout.getChildCount() == 0) {
			for (int i = 0; i < steps.getTotal(); i++) {
				final int titleResId = adapter.getItem(i).getStepTitleResId();
				stepsLayout.addView(createStepView(i, titleResId));
			}
		}
		
		for (int i = 0; i < stepsLayout.getChildCount(); i++) {
			final View step = stepsLayout.getChildAt(i);
			final CircleView circle = (CircleView) step.findViewById(R.id.circle);
			final TextView stepNumber = (TextView) step.findViewById(R.id.step);
			final View done = step.findViewById(R.id.done);
			final TextView title = (TextView) step.findViewById(R.id.title);
			int titleColor;
			if (i < currentStep) {
				circle.setFillColor(primaryColor);
				stepNumber.setVisibility(View.GONE);
				done.setVisibility(View.VISIBLE);
				titleColor = textPrimaryColor;
			} else {
				if (i != currentStep) {
					circle.setFillColor(greyColor);
					stepNumber.setVisibility(View.VISIBLE);
					done.setVisibility(View.GONE);
					titleColor = textHintColor;
				} else {
					if (!finalStepReached) {
						circle.setFillColor(primaryColor);
						stepNumber.setVisibility(View.VISIBLE);
						done.setVisibility(View.GONE);
					} else {
						circle.setFillColor(primaryColor);
						stepNumber.setVisibility(View.GONE);
						done.setVisibility(View.VISIBLE);
					}
					titleColor = textPrimaryColor;
				}
			}
			title.setTextColor(titleColor);
		}
		
		scrollToCurrentStep();
		updateButtons();
	}
	
	/**
	 * With four steps (lastStep 3): Back shows only on steps 1 and 2, and Next hides on step 2,
	 * the scan step, which is left through a successful sync instead. Next reads "done" only on
	 * step 3.
	 */
	private void updateButtons() {
		final int currentStep = steps.getCurrent();
		final int lastStep = steps.getTotal() - 1;
		prevButton.setVisibility(currentStep > 0 && currentStep < lastStep? View.VISIBLE : View.GONE);
		nextButton.setVisibility(currentStep != lastStep - 1 ? View.VISIBLE : View.GONE);
		nextButton.setText(currentStep < lastStep ? R.string.btn_next : R.string.btn_done);
	}
	
	/**
	 * On the last step the indicator scrolls to the item before it. The scroll waits for the next
	 * layout pass so getLeft returns a measured position, and the listener removes itself after
	 * one use.
	 */
	private void scrollToCurrentStep() {
		final int currentStep = steps.getCurrent();
		final int lastStep = steps.getTotal() - 1;
		viewPager.setCurrentItem(currentStep, true);
		final View currentView = stepsLayout.getChildAt(currentStep == lastStep ? currentStep - 1 : currentStep);
		final ViewTreeObserver vto = scrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				scrollView.smoothScrollTo(currentView.getLeft(), 0);
				DialogHelper.removeOnGlobalLayoutListener(scrollView, this);
			}
		});
		stepsLayout.requestLayout();
		scrollView.requestLayout();
	}
	
	/**
	 * On the last step Next leaves the wizard. Leaving the scan step sets finalStepReached before
	 * the index moves. Arriving at the scan step starts the location check and scan after 400 ms;
	 * with four steps, that happens when going from 1 to 2.
	 */
	private void goToNextStep() {
		final int currentStep = steps.getCurrent();
		final int lastStep = steps.getTotal() - 1;
		if (currentStep == lastStep) {
			navigateAway();
			return;
		}
		final int finalStep = lastStep - 1;
		if (currentStep == finalStep) {
			finalStepReached = true;
		}
		steps.setCurrent(currentStep + 1);
		updateStepViews();
		if (currentStep + 1 == finalStep) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onScanButtonClick();
				}
			}, 400);
		}
	}
	
	/**
	 * A pending snackbar is dismissed first. Steps 0 and last both leave the wizard; with four
	 * steps, Back from 3 exits instead of returning to the scan step.
	 */
	private void goToPreviousStep() {
		if (snackbar != null && snackbar.isShownOrQueued()) {
			snackbar.dismiss();
		}
		final int currentStep = steps.getCurrent();
		final int lastStep = steps.getTotal() - 1;
		if (currentStep == 0) {
			navigateAway();
		} else if (currentStep == lastStep) {
			navigateAway();
		} else {
			steps.setCurrent(currentStep - 1);
			updateStepViews();
		}
	}
	
	private static void goToNextStepFromButton(LinearStepper stepper) {
		stepper.goToNextStep();
	}
	
	private static void goToPreviousStepFromButton(LinearStepper stepper) {
		stepper.goToPreviousStep();
	}
	
	private static void showInsertProgress(LinearStepper stepper) {
		stepper.showInsertProgressDialog();
	}
	
	private static void dismissProgress(LinearStepper stepper) {
		stepper.dismissProgressDialog();
	}
	
	private static void syncStepCompletionFromListener(LinearStepper stepper) {
		stepper.syncStepCompletion();
	}
	
	/**
	 * Bus subscriber for permission dialogs and the connection lifecycle. It owns the single
	 * bond-state receiver and creates or releases the records listener.
	 */
	private class ConnectionEventListener {
		
		/**
		 * Registered at most once at a time; each disconnect, records or failure event unregisters
		 * it and sets it to null so it is never unregistered twice.
		 */
		private BondStateReceiver bondStateReceiver;
		
		/**
		 * Only a positive click on one of the three permission dialogs continues. Bluetooth maps
		 * to 4, location to 1 and all to 5, and onActivityResult handles exactly these codes.
		 */
		@com.squareup.otto.Subscribe
		public void onDialogClickEvent(final DialogClickEvent event) {
			final LinearStepper stepper = LinearStepper.this;
			int requestCode;
			switch (event.getClickEventId()) {
				case DialogHelper.CLICK_PERMISSION_BLUETOOTH: {
					if (event.getWhich() != DialogInterface.BUTTON_POSITIVE) {
						return;
					}
					requestCode = 4;
					break;
				}
				case DialogHelper.CLICK_PERMISSION_LOCATION: {
					if (event.getWhich() != DialogInterface.BUTTON_POSITIVE) {
						return;
					}
					requestCode = 1;
					break;
				}
				case DialogHelper.CLICK_PERMISSION_ALL: {
					if (event.getWhich() != DialogInterface.BUTTON_POSITIVE) {
						return;
					}
					requestCode = 5;
					break;
				}
				default: {
					return;
				}
			}
			DialogHelper.startForResult(stepper, requestCode);
		}
		
		/**
		 * Keeps the bonded device and its GATT from the session event in the fields subclasses can
		 * read.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceBondedEvent(final GattSession event) {
			bluetoothDevice = event.getDevice();
			gatt = event.getGatt();
		}
		
		/**
		 * Integer.MIN_VALUE from getBondStateSafe is treated as an unknown state, so no receiver
		 * is registered then.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceConnected(final DeviceConnectedEvent event) {
			final int bondState = BaseGattCallback.getBondStateSafe(event.getDevice());
			// Watch bond state changes while the device is not bonded yet
			if (bondState != Integer.MIN_VALUE && bondState != BluetoothDevice.BOND_BONDED) {
				if (bondStateReceiver == null) {
					final IntentFilter intentFilter =
							new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					bondStateReceiver = new BondStateReceiver();
					registerReceiver(bondStateReceiver, intentFilter);
				}
			}
		}
		
		/**
		 * A disconnect releases the bond receiver and closes the progress dialog, but keeps the
		 * records listener.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceDisconnected(final app.events.ConnectedDevice event) {
			if (bondStateReceiver != null) {
				unregisterReceiver(bondStateReceiver);
				bondStateReceiver = null;
			}
			dismissProgress(LinearStepper.this);
		}
		
		/**
		 * A disconnect by the peer also drops the records listener, so records that arrive later
		 * are not saved or synced.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceDisconnectedByPeer(final PeerDevice event) {
			if (bondStateReceiver != null) {
				unregisterReceiver(bondStateReceiver);
				bondStateReceiver = null;
			}
			dismissProgress(LinearStepper.this);
			
			if (recordsListener != null) {
				Application.getInstance().getRepository().unregister(recordsListener);
				recordsListener = null;
			}
		}
		
		/**
		 * Initialization shows the progress dialog and registers the records listener only if none
		 * is active, so repeated events do not subscribe twice.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceInitializationCompletedEvent(final InitializedEvent event) {
			showInsertProgress(LinearStepper.this);
			if (recordsListener == null) {
				recordsListener = new RecordsTransferListener();
				Application.getInstance().getRepository().register(recordsListener);
			}
		}
		
		/**
		 * Once records arrive, bonding no longer needs watching; the same release happens for
		 * insulin records below.
		 */
		@com.squareup.otto.Subscribe
		public void onGlucoseRecordsTransferredEvent(final ReadingBatch event) {
			if (bondStateReceiver != null) {
				unregisterReceiver(bondStateReceiver);
				bondStateReceiver = null;
			}
		}
		
		@com.squareup.otto.Subscribe
		public void onInsulinRecordsTransferredEvent(ReadingSnapshot event) {
			if (bondStateReceiver != null) {
				unregisterReceiver(bondStateReceiver);
				bondStateReceiver = null;
			}
		}
		
		/**
		 * On failure the progress dialog closes, pairing state is cleared and both receivers are
		 * released before the error snackbar. The last call restarts the scan only if the scan
		 * step is showing.
		 */
		@com.squareup.otto.Subscribe
		public void onConnectionFailureEvent(DeviceHolder event) {
			dismissProgress(LinearStepper.this);
			
			PairingCleaner.clean();
			
			if (bondStateReceiver != null) {
				unregisterReceiver(bondStateReceiver);
				bondStateReceiver = null;
			}
			
			if (recordsListener != null) {
				Application.getInstance().getRepository().unregister(recordsListener);
				recordsListener = null;
			}
			
			snackbar = SnackbarFactory.make(container, R.string.error_connecting, BaseTransientBottomBar.LENGTH_LONG);
			snackbar.show();
			
			syncStepCompletionFromListener(LinearStepper.this);
		}
		
	}
	
	public void onHelpClick() {
		// Does nothing
	}
	
	/**
	 * Searches again: the location check, then a new scan on the scan step (as the scan button
	 * does). TalriNiaStepper also forgets the strongest module seen so far.
	 */
	public void onRefresh() {
		onScanButtonClick();
	}
	
	/**
	 * One-shot subscriber: whichever records event comes first saves the device, unregisters this
	 * listener and starts the sync. The sync callback closes the dialog and, on success, moves
	 * from the scan step to the last step.
	 */
	private class RecordsTransferListener {
		
		@com.squareup.otto.Subscribe
		public void onGlucoseRecordsTransferredEvent(final ReadingBatch event) {
			final LinearStepper stepper = LinearStepper.this;
			final ConnectedDevice device = event.getSource();
			final SanofiSyncService.GlucoseSyncCallback callback =
					new SanofiSyncService.GlucoseSyncCallback() {
						@Override
						public void onSuccess() {
							dismissProgress(LinearStepper.this);
							goToNextStepFromButton(LinearStepper.this);
						}
						
						@Override
						public void onFailure() {
							dismissProgress(LinearStepper.this);
						}
					};
			// The device is saved before the sync starts, even if the sync later fails; the sync
			// failure callback only closes the dialog.
			saveDevice(device, event.getCreatedAt());
			Application.getInstance()
					.getRepository()
					.unregister(recordsListener);
			recordsListener = null;
			SanofiSyncService.syncGlucose(stepper, device, event.getItems(), event.getCreatedAt(), callback);
		}
		
		@com.squareup.otto.Subscribe
		public void onInsulinRecordsTransferredEvent(final ReadingSnapshot event) {
			final LinearStepper stepper = LinearStepper.this;
			final ConnectedDevice device = event.getSource();
			final SanofiSyncService.InsulinSyncCallback callback =
					new SanofiSyncService.InsulinSyncCallback() {
						@Override
						public void onSuccess() {
							dismissProgress(LinearStepper.this);
							goToNextStepFromButton(LinearStepper.this);
						}
						
						@Override
						public void onFailure() {
							dismissProgress(LinearStepper.this);
						}
					};
			saveDevice(device, event.getCreatedAt());
			Application.getInstance()
					.getRepository()
					.unregister(recordsListener);
			recordsListener = null;
			SanofiSyncService.syncInsulin(stepper, device, event.getItems(), event.getCreatedAt(), callback);
		}
		
	}
	
	/**
	 * Looks up the serial number in the devices provider. An existing row whose rest method is not
	 * DELETE counts as already saved: only the found flag is set and nothing is written. A row
	 * marked DELETE is removed and replaced by a new one. The new row copies the connected
	 * device's fields into device, keeping the earlier manufacturer, model and battery when the
	 * new values are empty or null. It is stored as POST with a PENDING transfer, and a sync is
	 * requested.
	 */
	public void saveDevice(ConnectedDevice connectedDevice, long lastConnectionMillis) {
		final ContentResolver resolver = getContentResolver();
		final String[] projection = new String[] {};
		final String[] selectionArgs = new String[] { connectedDevice.getSerialNumber() };
		final Cursor cursor = resolver.query(EsystaContract.DevicesContract.CONTENT_URI, projection, "serial_number = ?",
				selectionArgs, null);
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				final Device.RestMethod restMethod = Device.getRestMethodFromCursor(cursor);
				if (!Device.RestMethod.DELETE.equals(restMethod)) {
					// Device is already saved
					AppPreferences.setDeviceFound(this, true);
					
					cursor.close();
					return;
				}
				resolver.delete(EsystaContract.DevicesContract.CONTENT_URI, "serial_number = ?", selectionArgs);
			}
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		// New device, save it
		device.setName(connectedDevice.getName());
		// Writes go into the device object read from the intent, so its other fields are kept in
		// the inserted row.
		final String manufacturer = connectedDevice.getManufacturer();
		if (!TextUtils.isEmpty(manufacturer)) {
			device.setManufacturer(manufacturer);
		}
		final String model = connectedDevice.getModel();
		if (!TextUtils.isEmpty(model)) {
			device.setModel(model);
		}
		device.setAddress(connectedDevice.getAddress());
		device.setSerialNumber(connectedDevice.getSerialNumber());
		device.setFirmwareRevision(connectedDevice.getFirmwareRevision());
		device.setHardwareRevision(connectedDevice.getHardwareRevision());
		final Integer battery = connectedDevice.getBatteryValue();
		if (battery != null) {
			device.setLastBatteryValue(battery);
		}
		device.setCreated(System.currentTimeMillis());
		device.setRestMethod(Device.RestMethod.POST);
		device.setTransferState(Device.TransferState.PENDING);
		device.setLastConnectionMillis(lastConnectionMillis);
		
		// The insert happens before the preference flag and the sync request, so the sync can see
		// the new row.
		resolver.insert(EsystaContract.DevicesContract.CONTENT_URI, Device.toContentValues(device));
		
		AppPreferences.setDeviceFound(this, true);
		
		SyncRequests.syncConnectedDevices(this);
	}
	
	/**
	 * Returns the fragment at an index in the adapter; indices follow the order of the addStep
	 * calls.
	 */
	protected StepFragment getStep(int step) {
		return adapter.getItem(step);
	}
	
	private void ensureAdapter() {
		if (adapter == null) {
			adapter = new StepperPagerAdapter(getSupportFragmentManager());
		}
	}
	
}
