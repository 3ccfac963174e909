/*
 * Shows one insulin device record, loaded from the content URI in the launching intent together
 * with its matching TalriNia row, and lets the user edit the insulin preparation and type, connect
 * to the device or delete it. onCreate loads both rows and fills the views. onResume attaches the
 * text watcher, refreshes connection and pen status, and registers the activity on the Otto bus so
 * its subscriber methods receive events; onPause undoes the watcher and the registration. Any edit
 * sets a dirty flag, and back navigation and connecting check that flag first. Saving writes the
 * preparation fields to the device row, marks the row pending for upload unless it already is, and
 * requests a sync. When insulin records arrive and auto-connect is off, the nested listener syncs
 * them and then posts or cancels a notification with the count of unconfirmed injections.
 */
package com.prirorio.esysta.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.SanofiSyncService;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.log.AppContext;
import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.DialogHelper;
import app.log.InsulinUtils;

import app.dialog.ConfirmActionDialog;
import app.dialog.DeleteConfirmDialog;
import app.dialog.DismissActionDialog;
import app.dialog.PreparationDialog;


import app.sync.SyncRequests;

import app.events.ConnectedDevice;
import app.events.DeleteClickEvent;
import app.events.DeviceBinding;
import app.events.DeviceConnectedEvent;
import app.events.DeviceHolder;
import app.events.DiscardClickEvent;
import app.events.EasyLogStatusEvent;
import app.events.PeerDevice;
import app.events.ReadingSnapshot;
import app.events.SaveClickEvent;
import app.events.TypedText;

/**
 * Serves as the click listener only for the preparation row; the other buttons get their own
 * anonymous listeners in onCreate.
 */
public class TalriNiaActivity extends BluetoothDeviceActivity implements View.OnClickListener
{

	/**
	 * A fixed id, so each notify call replaces the same notification and cancel removes it.
	 */
	private final static int NOTIFICATION_ID_UNCONFIRMED = 110;

	private CollapsingToolbarLayout collapsingToolbar;
	private Device device;
	private SanofiTalriNiaDevice sanofiDevice;
	private MaterialEditText deviceStatusView;
	private MaterialEditText connectionStatusView;
	private MaterialEditText nameView;
	private MaterialEditText typeView;
	private ImageView iconView;

	private ContentResolver contentResolver;
	private NotificationManager notificationManager;

	/**
	 * Holds the result of the last updateConnectionStatus call; refreshDeviceStatus reads it to
	 * decide whether to show the stored pen status or clear the field.
	 */
	private boolean connected;
	/**
	 * Set by the text watcher and cleared only by a successful save. The name set in onCreate does
	 * not set it, because the watcher is attached later, in onResume.
	 */
	private boolean dirty;
	/**
	 * Starts true, so saving with a filled-in name closes the screen. saveInsulinPreparation sets
	 * it false on an empty name, and onOptionsItemSelected then keeps the screen open.
	 */
	private boolean valid = true;
	private Uri deviceUri;
	/**
	 * MIN_VALUE means no type chosen yet. saveInsulinPreparation and showPreparationDialog check
	 * for it explicitly, so it is never used as an array index or passed as a dialog argument.
	 */
	private int insulinTypeIndex = Integer.MIN_VALUE;
	/**
	 * Set from the preparation name by updateIconColor and used as an Insulin.Color ordinal when
	 * saving.
	 */
	private int insulinColorIndex = Integer.MIN_VALUE;
	private String[] insulinTypeNames;
	/**
	 * The tint colors are resolved once in onCreate, so updateIconColor only has to pick one.
	 */
	private int noneColor;
	private int palmTreeColor;
	private int camelRedColor;
	private int cosmicCobaltColor;
	private int pompadourColor;
	private int burningCoalsColor;
	private int oldPruneColor;

	/**
	 * Skips the NONE ordinal and any repeat of the current value, so a NONE type from the stored
	 * row or from the dialog leaves the earlier choice and label in place. The same index selects
	 * the label from the insulin_types array, so that array has to follow the Insulin.Type ordinal
	 * order.
	 */
	private void setInsulinTypeIndex(final int insulinTypeIndex) {
		if (this.insulinTypeIndex != insulinTypeIndex && Insulin.Type.NONE.ordinal() != insulinTypeIndex) {
			this.insulinTypeIndex = insulinTypeIndex;
			this.typeView.setText(this.insulinTypeNames[insulinTypeIndex]);
		}
	}

	/**
	 * The channel id must match the one in buildNotificationChannel. The notification is not
	 * auto-cancelled, and it alerts only once, so later updates with a new count don't alert
	 * again. A count above 1 uses the plural text with the count inserted: 3 gives the plural
	 * string formatted with "3". A count of 1, or anything lower, uses the singular text.
	 */
	public static Notification buildUnconfirmedNotification(final Context context, final int unconfirmedCount) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "talrinia_unconfirmed");
		builder.setContentTitle(context.getString(R.string.talrinia_notification_unconfirmed_title))
				.setAutoCancel(false)
				.setOnlyAlertOnce(true)
				.setSmallIcon(R.drawable.ic_stat)
				.setColor(ContextCompat.getColor(context, R.color.primary))
				.setContentIntent(createDiaryPendingIntent(context));
		final String text;
		if (unconfirmedCount > 1) {
			text = String.format(context.getString(R.string.talrinia_notification_unconfirmed_text_plural), String.valueOf(unconfirmedCount));
		} else {
			text = context.getString(R.string.talrinia_notification_unconfirmed_text_singular);
		}

		builder.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		return builder.build();
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent for
	 * DiaryActivity. FLAG_IMMUTABLE stops the receiver from changing the wrapped intent.
	 */
	private static PendingIntent createDiaryPendingIntent(final Context context) {
		final Intent startIntent = new Intent(context, DiaryActivity.class);

		return PendingIntent.getActivity(context, 0 /* RequestCode */, startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void cancelNotification(final int id) {
		this.notificationManager.cancel(id);
	}

	/**
	 * Android ignores a request to create a channel that already exists, so this can run before
	 * every notify.
	 */
	private void createNotificationChannel() {
		this.notificationManager.createNotificationChannel(buildNotificationChannel(this));
	}

	/**
	 * Counts TalriNia items whose preparation has not been confirmed, with the flag matched as
	 * the string "0". Returns 0 when the provider returns no cursor.
	 */
	public static int countUnconfirmedInjections(final Context context) {
		final ContentResolver contentResolver = context.getContentResolver();
		final String selection = "device_product = ? AND insulin_preparation_confirmed = ?";
		final String[] selectionArgs = {Device.Product.TALRINIA.name(), "0"};

		// Only the row count is used; the cursor is closed right after counting.
		final Cursor cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI, EsystaContract.ItemsContract.PROJECTION, selection, selectionArgs, null);
		int count = 0;

		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * IMPORTANCE_LOW shows notifications on this channel without sound.
	 */
	public static NotificationChannel buildNotificationChannel(final Context context) {
		return new NotificationChannel("talrinia_unconfirmed", context.getString(R.string.talrinia_injections_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
	}

	/**
	 * Only afterTextChanged does anything. Any change to the name field, whether typed or made by
	 * setText while the watcher is attached, marks the screen dirty.
	 */
	private final TextWatcher textWatcher = new TextWatcher()
	{

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			markDirty();
		}
	};

	/**
	 * When connected, this builds a status event from the stored code of the TalriNia row: the
	 * device address, a flag that is true for code 1, a flag that is true for codes 2 and 3, and
	 * the code itself. It then passes the event through updateEasyLogStatus, the same path as bus
	 * events, so the code is shown and also written back. When not connected, it just clears the
	 * field.
	 */
	private void refreshDeviceStatus() {
		if (connected) {
			final int state = sanofiDevice.getDeviceStatus();
			final boolean ready = state == 1;
			final boolean active = state == 2 || state == 3;

			updateEasyLogStatus(new EasyLogStatusEvent(device.getAddress(), ready, active, state));
		} else {
			deviceStatusView.setText(null);
		}
	}

	/**
	 * Reads the type, preparation text and color index before validating. An empty name puts an
	 * error on the field, sets valid false and writes nothing. Otherwise it updates the device row
	 * at deviceUri, including the dose per increment that InsulinUtils derives from the name. On
	 * success it clears dirty, sets valid and asks SyncRequests to sync connected devices.
	 */
	private void saveInsulinPreparation() {
		// An unset index (MIN_VALUE) is saved as NONE rather than used to index values().
		final Insulin.Type type = insulinTypeIndex == Integer.MIN_VALUE ? Insulin.Type.NONE : Insulin.Type.values()[insulinTypeIndex];
		final CharSequence preparation = nameView.getText();
		final Insulin.Color color = Insulin.Color.values()[insulinColorIndex];
		final float unitsPerIncrement = InsulinUtils.getDosePerIncrement(this, preparation.toString());

		if (TextUtils.isEmpty(preparation)) {
			nameView.setError(getString(R.string.error_missing));
			valid = false;
		} else {
			final ContentValues values = new ContentValues();

			values.put("insulin_type", type.name());
			values.put("insulin_preparation", preparation.toString());
			values.put("insulin_color", color.name());
			values.put("insulin_dose_per_increment", unitsPerIncrement);

			// Adds PUT and PENDING only when the loaded Device is not already pending, so a change
			// that is already queued is left as it is. The Device object is not updated after the
			// write.
			if (!Device.TransferState.PENDING.equals(device.getTransferState())) {
				values.put("rest_method", Device.RestMethod.PUT.name());
				values.put("transfer_state", Device.TransferState.PENDING.name());
			}

			contentResolver.update(deviceUri, values, null, null);

			dirty = false;
			valid = true;

			SyncRequests.syncConnectedDevices(this);
		}
	}

	/**
	 * Each code from 0 to 10 picks a headline string (ready, in progress, error or not ready). The
	 * detail string goes into the headline's placeholder, and the detail string itself is
	 * formatted with the code; for example, 4 gives the not-ready text around the knob-waiting
	 * detail formatted with 4. Code 1 shows only the ready text, and any other code clears the
	 * field.
	 */
	private void showDeviceStatus(int state) {
		switch (state) {
			case 1:
				deviceStatusView.setText(getString(R.string.device_status_ready));
				break;
			case 2:
				deviceStatusView.setText(String.format(getString(R.string.device_status_in_progress), String.format(getString(R.string.talrinia_state_dose_setting), state)));
				break;
			case 3:
				deviceStatusView.setText(String.format(getString(R.string.device_status_in_progress), String.format(getString(R.string.talrinia_state_injection_progress), state)));
				break;
			case 7:
				deviceStatusView.setText(String.format(getString(R.string.device_status_error), String.format(getString(R.string.talrinia_state_error), state)));
				break;
			case 4:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_knob_waiting), state)));
				break;
			case 0:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_not_ready), state)));
				break;
			case 6:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_offset_requires_refresh), state)));
				break;
			case 5:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_autocalibration), state)));
				break;
			case 8:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_magnetic_field), state)));
				break;
			case 9:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_assembled_incorrectly), state)));
				break;
			case 10:
				deviceStatusView.setText(String.format(getString(R.string.device_status_not_ready), String.format(getString(R.string.talrinia_state_not_mounted), state)));
				break;
			default:
				deviceStatusView.setText(null);
		}

	}

	/**
	 * Replaces the navigation icon with a close icon and sends its clicks through onBackPressed,
	 * so the unsaved-changes check applies there too.
	 */
	private void setupToolbar() {
		final Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Used when connecting while edits are unsaved. The arguments hold string resource ids for the
	 * title, the message and both buttons, and the positive button uses the save label.
	 */
	private void showConnectNoticeDialog() {
		final DismissActionDialog dialog = new DismissActionDialog();
		final Bundle args = new Bundle();

		args.putInt("title_id", R.string.dialog_title_connect_notice);
		args.putInt("message_id", R.string.dialog_msg_connect_notice);
		args.putInt("positive_button_id", R.string.menu_save);
		args.putInt("negative_button_id", android.R.string.cancel);
		dialog.setArguments(args);

		DialogHelper.show(getSupportFragmentManager(), dialog, DismissActionDialog.TAG);
	}

	/**
	 * The actual removal happens in onDeleteClickEvent when that event reaches this activity.
	 */
	private void showDeleteDeviceDialog() {
		final DeleteConfirmDialog dialog = new DeleteConfirmDialog();
		final Bundle args = new Bundle();

		args.putInt("title_id", R.string.dialog_delete_device);
		args.putInt("positive_button_id", R.string.dialog_btn_delete_device);
		args.putInt("negative_button_id", android.R.string.cancel);
		dialog.setArguments(args);

		DialogHelper.show(getSupportFragmentManager(), dialog, DeleteConfirmDialog.TAG);
	}

	/**
	 * Shown from onBackPressed while edits are unsaved; onDiscardClickEvent finishes the screen
	 * with RESULT_CANCELED.
	 */
	private void showDiscardChangesDialog() {
		final ConfirmActionDialog dialog = new ConfirmActionDialog();
		final Bundle args = new Bundle();

		args.putInt("title_id", R.string.discard_changes);
		args.putInt("positive_button_id", R.string.discard);
		args.putInt("negative_button_id", android.R.string.cancel);
		dialog.setArguments(args);

		DialogHelper.show(getSupportFragmentManager(), dialog, ConfirmActionDialog.TAG);
	}

	private void markDirty() {
		dirty = true;
	}

	/**
	 * Passes the current name, the type only when one is set, and the sanofi and enable_free_input
	 * flags as true and false. onPreparationClickEvent handles the chosen preparation.
	 */
	private void showPreparationDialog() {
		final PreparationDialog dialog = new PreparationDialog();
		final Bundle args = new Bundle();

		args.putCharSequence("name", nameView.getText());

		if (insulinTypeIndex != Integer.MIN_VALUE) {
			args.putInt("type", insulinTypeIndex);
		}

		args.putBoolean("sanofi", true);
		args.putBoolean("enable_free_input", false);

		dialog.setArguments(args);

		DialogHelper.show(getSupportFragmentManager(), dialog, PreparationDialog.TAG);
	}

	/**
	 * Gets the color index from the preparation name through InsulinUtils and stores it for
	 * saving, then tints the icon with the matching color resolved in onCreate. An index with no
	 * branch of its own falls back to the none color.
	 */
	private void updateIconColor(final CharSequence preparation) {
		insulinColorIndex = InsulinUtils.getColorIndex(this, preparation.toString());

		if (insulinColorIndex == Insulin.Color.PALM_TREE.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(palmTreeColor));
		} else if (insulinColorIndex == Insulin.Color.CAMEL_RED.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(camelRedColor));
		} else if (insulinColorIndex == Insulin.Color.COSMIC_COBALT.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(cosmicCobaltColor));
		} else if (insulinColorIndex == Insulin.Color.POMPADOUR.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(pompadourColor));
		} else if (insulinColorIndex == Insulin.Color.BURNING_COALS.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(burningCoalsColor));
		} else if (insulinColorIndex == Insulin.Color.OLD_PRUNE.ordinal()) {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(oldPruneColor));
		} else {
			ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(noneColor));
		}
	}

	/**
	 * With unsaved edits, this asks for confirmation instead of leaving; otherwise it leaves with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (dirty) {
			showDiscardChangesDialog();
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.preparation_view:
				showPreparationDialog();
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_talrinia);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

		insulinTypeNames = getResources().getStringArray(R.array.insulin_types);

		noneColor = ContextCompat.getColor(this, R.color.none);
		palmTreeColor = ContextCompat.getColor(this, R.color.palm_tree);
		camelRedColor = ContextCompat.getColor(this, R.color.camel_red);
		cosmicCobaltColor = ContextCompat.getColor(this, R.color.cosmic_cobalt);
		pompadourColor = ContextCompat.getColor(this, R.color.pompadour);
		burningCoalsColor = ContextCompat.getColor(this, R.color.burning_coals);
		oldPruneColor = ContextCompat.getColor(this, R.color.old_prune);

		setupToolbar();

		contentResolver = getContentResolver();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The nested DeviceEventListener handles connection events for this screen.
		connectionListener = new DeviceEventListener();
		// The intent data must be the URI of the device row; it is used for loading, saving and
		// deleting.
		deviceUri = getIntent().getData();
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

		final FloatingActionButton connectButton = (FloatingActionButton) findViewById(R.id.fab);
		if (connectButton != null) {
			connectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					// With unsaved edits, connecting first shows the notice dialog instead of
					// calling connectDevice.
					if (dirty) {
						showConnectNoticeDialog();
					} else {
						connectDevice(device);
					}
				}
			});
		}

		// Opens TalriNiaHelpActivity; this button does not edit the preparation.
		final FloatingActionButton editPreparatioButton = (FloatingActionButton) findViewById(R.id.fab_help);
		if (editPreparatioButton != null) {
			editPreparatioButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(TalriNiaActivity.this, TalriNiaHelpActivity.class);
					startActivity(intent);
				}
			});
		}

		deviceStatusView = (MaterialEditText) findViewById(R.id.device_status);
		connectionStatusView = (MaterialEditText) findViewById(R.id.connection_status);
		typeView = (MaterialEditText) findViewById(R.id.type);
		nameView = (MaterialEditText) findViewById(R.id.name);

		final View preparationView = findViewById(R.id.preparation_view);
		if (preparationView != null) {
			preparationView.setOnClickListener(this);
		}

		iconView = (ImageView) findViewById(R.id.icon);
		final EditText manufacturerView = (EditText) findViewById(R.id.manufacturer);
		final EditText modelView = (EditText) findViewById(R.id.model);
		final EditText serialNumberView = (EditText) findViewById(R.id.serial_number);
		final EditText softwareRevisionView = (EditText) findViewById(R.id.software_revision);
		final EditText hardwareRevisionView = (EditText) findViewById(R.id.hardware_revision);
		final EditText hardwareSerialNumberView = (EditText) findViewById(R.id.hardware_serial_number);
		final EditText lastBatteryValueView = (EditText) findViewById(R.id.last_battery_value);
		final EditText lastConnectionTimeView = (EditText) findViewById(R.id.last_connection_time);

		final Button deleteButton = (Button) findViewById(R.id.btn_delete);
		if (deleteButton != null) {
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					showDeleteDeviceDialog();
				}
			});
		}

		// The screen leaves with RESULT_CANCELED in three cases: no device cursor, no device row
		// (so device stays null), or no cursor for the TalriNia query. Each case returns, so
		// nothing below runs without a device.
		final Cursor deviceCursor = contentResolver.query(deviceUri, EsystaContract.DevicesContract.PROJECTION, null, null, null);
		if (deviceCursor == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		if (deviceCursor.moveToFirst()) {
			device = Device.fromCursor(deviceCursor);

			collapsingToolbar.setTitle(device.getName());
			// Sets the type before the name. Neither setText call marks the screen dirty, because
			// the watcher is not attached yet.
			setInsulinTypeIndex(device.getInsulinType().ordinal());
			nameView.setText(device.getInsulinPreparation());
			updateIconColor(device.getInsulinPreparation());

			if (manufacturerView != null) {
				manufacturerView.setText(device.getManufacturer());
			}

			if (modelView != null) {
				modelView.setText(device.getModel());
			}

			if (serialNumberView != null) {
				serialNumberView.setText(device.getSerialNumber());
			}

			if (hardwareRevisionView != null) {
				hardwareRevisionView.setText(device.getHardwareRevision());
			}

			if (lastBatteryValueView != null) {
				// The battery value goes into the placeholder of the device_battery_value string.
				lastBatteryValueView.setText(getString(R.string.device_battery_value, device.getLastBatteryValue()));
			}

			if (lastConnectionTimeView != null) {
				final long lastConnectionMillis = device.getLastConnectionMillis();
				// The date and the time are formatted separately and fill the two placeholders of
				// the last-connection string.
				lastConnectionTimeView.setText(String.format(getString(R.string.device_last_connection_time_value), DateFormatter.formatDate(this, lastConnectionMillis), DateFormatter.formatTime(this, lastConnectionMillis)));
			}
		}

		deviceCursor.close();

		if (device == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The TalriNia row is found by device id. If no row matches, sanofiDevice stays null and
		// null is what gets attached at the end.
		final String selection = "device_id = ?";
		final String[] selectionArgs = {String.valueOf(device.getId())};

		final Cursor sanofiDeviceCursor = contentResolver.query(EsystaContract.DevicesTalriniaContract.CONTENT_URI, EsystaContract.DevicesTalriniaContract.PROJECTION, selection, selectionArgs, null);
		if (sanofiDeviceCursor == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		if (sanofiDeviceCursor.moveToFirst()) {
			sanofiDevice = SanofiTalriNiaDevice.fromCursor(sanofiDeviceCursor);

			if (softwareRevisionView != null) {
				softwareRevisionView.setText(sanofiDevice.getSoftwareRevision());
			}

			if (hardwareSerialNumberView != null) {
				hardwareSerialNumberView.setText(sanofiDevice.getHardwareSerialNumber());
			}
		}

		sanofiDeviceCursor.close();

		device.setSanofiTalriNiaDevice(sanofiDevice);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.input, menu);

		return true;
	}

	/**
	 * Stops the auto-connect service before unpairing. It then unpairs the Bluetooth device with
	 * this address if the adapter returns one, removes the address from the no-connection
	 * preference list, and deletes the row through deleteDevice.
	 */
	@com.squareup.otto.Subscribe
	public void onDeleteClickEvent(final DeleteClickEvent event) {
		DeviceAutoConnectService.stop(this);

		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());

		if (bluetoothDevice != null) {
			AppContext.unpairDevice(bluetoothDevice);
		}

		AppPreferences.removeNoConnectionTalriniaDevice(this, device.getAddress());
		deleteDevice(deviceUri);
	}

	@com.squareup.otto.Subscribe
	public void onDiscardClickEvent(final DiscardClickEvent event) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Save closes the screen only when validation passed. An empty name keeps it open with the
	 * field error showing. Both outcomes report the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				saveInsulinPreparation();

				if (valid) {
					finish();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Plays the closing animation only when the screen is finishing. Removing the watcher and
	 * unregistering here pair with onResume, so dirty marking and bus delivery happen only while
	 * the screen is resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (isFinishing()) {
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
		}

		nameView.removeTextChangedListener(textWatcher);

		Application.getInstance().getRepository().unregister(this);
	}

	/**
	 * Sets the name only when it differs, because setText would fire the watcher and mark the
	 * screen dirty even for the same text. A NONE type keeps the current type. The icon color is
	 * always recalculated, and then the keyboard is hidden from whichever view has focus.
	 */
	@com.squareup.otto.Subscribe
	public void onPreparationClickEvent(final TypedText event) {
		final CharSequence preparation = event.getText();
		final Insulin.Type type = event.getType();
		final CharSequence previousPreparation = nameView.getText();

		if (!TextUtils.equals(preparation, previousPreparation)) {
			nameView.setText(event.getText());
		}

		if (Insulin.Type.NONE != type) {
			setInsulinTypeIndex(event.getType().ordinal());
		}

		updateIconColor(preparation);

		final View focusedView = getCurrentFocus();

		if (focusedView != null) {
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	/**
	 * updateConnectionStatus has to run before refreshDeviceStatus, which reads the connected flag
	 * it sets.
	 */
	@Override
	public void onResume() {
		super.onResume();

		nameView.addTextChangedListener(textWatcher);

		updateConnectionStatus();
		refreshDeviceStatus();

		Application.getInstance().getRepository().register(this);
	}

	/**
	 * Saves without finishing, unlike the menu action. If validation fails, only the field error
	 * is shown.
	 */
	@com.squareup.otto.Subscribe
	public void onSaveClickEvent(final SaveClickEvent event) {
		saveInsulinPreparation();
	}

	/**
	 * Asks AppContext whether the device address is connected and stores the answer in connected.
	 * It then styles the field green and connected, or red and not connected. When not connected,
	 * it also clears the device status.
	 */
	private void updateConnectionStatus() {
		connected = AppContext.isDeviceConnected(this, device.getAddress());

		if (connected) {
			connectionStatusView.setPrimaryColor(R.color.green);
			connectionStatusView.setTextColor(ContextCompat.getColor(this, R.color.green));
			connectionStatusView.setHintTextColor(ContextCompat.getColor(this, R.color.green));
			connectionStatusView.setUnderlineColor(ContextCompat.getColor(this, R.color.green));
			connectionStatusView.setText(R.string.device_connection_status_connected);
		} else {
			connectionStatusView.setPrimaryColor(R.color.red);
			connectionStatusView.setTextColor(ContextCompat.getColor(this, R.color.red));
			connectionStatusView.setHintTextColor(ContextCompat.getColor(this, R.color.red));
			connectionStatusView.setUnderlineColor(ContextCompat.getColor(this, R.color.red));
			connectionStatusView.setText(R.string.device_connection_status_not_connected);

			deviceStatusView.setText(null);
		}
	}

	/**
	 * A null event changes nothing. The field turns red when the event is neither enabled nor
	 * active, orange when it is active (enabled or not), and green when it is only enabled. The
	 * event's retries value serves as the status code: showDeviceStatus displays it and
	 * saveDeviceStatus stores it.
	 */
	private void updateEasyLogStatus(final EasyLogStatusEvent event) {
		if (event != null) {
			int color;

			if (!event.isEnabled() && !event.isActive()) {
				color = R.color.red;
			} else if (event.isActive()) {
				color = R.color.orange;
			} else if (event.isEnabled()) {
				color = R.color.green;
			} else {
				return;
			}

			deviceStatusView.setPrimaryColor(color);
			deviceStatusView.setTextColor(ContextCompat.getColor(this, color));
			deviceStatusView.setHintTextColor(ContextCompat.getColor(this, color));
			deviceStatusView.setUnderlineColor(ContextCompat.getColor(this, color));

			final int retries = event.getRetries();
			showDeviceStatus(retries);
			saveDeviceStatus(retries);
		}
	}

	/**
	 * Stores the last status code on the TalriNia row, matched by its unique identifier rather
	 * than by device id.
	 */
	private void saveDeviceStatus(final int retries) {
		final ContentValues values = new ContentValues();

		values.put("device_status", retries);

		final String selection = "unique_identifier = ?";
		final String[] selectionArgs = {sanofiDevice.getUniqueIdentifier()};

		contentResolver.update(EsystaContract.DevicesTalriniaContract.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Handles connection and transfer events on the bus. Several handlers only defer to the parent
	 * class; the rest update this screen.
	 */
	private class DeviceEventListener extends ConnectionEventListener
	{

		@Override
		@com.squareup.otto.Subscribe
		public void onConnectionFailureEvent(final DeviceHolder event) {
			super.onConnectionFailureEvent(event);
		}

		/**
		 * A new connection opens the inherited NFC dialog fragment.
		 */
		@com.squareup.otto.Subscribe
		public void onDeviceConnectedEvent(final DeviceConnectedEvent event) {
			showNfcDialogFragment();
		}

		@com.squareup.otto.Subscribe
		public void onDeviceConnectionChangeEvent(final DeviceBinding event) {
			updateConnectionStatus();
		}

		@Override
		@com.squareup.otto.Subscribe
		public void onDeviceDisconnectedByPeer(final PeerDevice event) {
			super.onDeviceDisconnectedByPeer(event);
		}

		@Override
		@com.squareup.otto.Subscribe
		public void onDeviceDisconnectedEvent(final ConnectedDevice event) {
			super.onDeviceDisconnectedEvent(event);
		}

		/**
		 * The event name is compared with this device's address, so status events from other
		 * devices leave the screen unchanged.
		 */
		@com.squareup.otto.Subscribe
		public void onEasyLogStatusEvent(final EasyLogStatusEvent event) {
			if (event.getName().equals(device.getAddress())) {
				updateEasyLogStatus(event);
			}
		}

		/**
		 * With auto-connect on, this returns without syncing. Otherwise it passes the records,
		 * their source and their creation time to the insulin sync service, and updates the
		 * notification in the callback. On failure the notification is left as it was.
		 */
		@Override
		@com.squareup.otto.Subscribe
		public void onInsulinRecordsTransferredEvent(final ReadingSnapshot event) {
			if (AppPreferences.isDeviceAutoConnect(TalriNiaActivity.this)) {
				return;
			}

			final SanofiSyncService.InsulinSyncCallback callback = new SanofiSyncService.InsulinSyncCallback()
			{
				@Override
				public void onFailure() {

				}

				@Override
				public void onSuccess() {
					// A positive count makes sure the channel exists, then posts or replaces
					// notification 110 with that count. A count of zero cancels it.
					final int unconfirmedCount = countUnconfirmedInjections(TalriNiaActivity.this);

					if (unconfirmedCount > 0) {
						createNotificationChannel();
						notificationManager.notify(NOTIFICATION_ID_UNCONFIRMED, buildUnconfirmedNotification(TalriNiaActivity.this, unconfirmedCount));
					} else {
						cancelNotification(NOTIFICATION_ID_UNCONFIRMED);
					}
				}
			};

			SanofiSyncService.syncInsulin(TalriNiaActivity.this, event.getSource(), event.getItems(), event.getCreatedAt(), callback);
		}
	}

}
