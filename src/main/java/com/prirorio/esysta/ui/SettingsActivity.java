/*
 * Hosts the app's settings screen: the activity adds a preference fragment that loads the
 * preference XML, adjusts it for a signed-in user and wires click listeners that open dialogs,
 * other activities or web pages. Choices made in dialogs come back as bus events handled by
 * @Subscribe methods, which store values through AppPreferences or post them with SyncRequests. A
 * shared-preference listener then refreshes summaries, restarts the device auto-connect service or
 * the access timer, and syncs settings. The static carbohydrate unit holds the last unit shown, so
 * a change can be told apart from a rewrite of the same value.
 */
package com.prirorio.esysta.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.service.DeviceAutoConnectService;

import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.log.FloatFormatter;
import app.log.GlucoseUnitConverter;
import app.onboarding.PrivacySettingsFragment;
import app.dialog.ConfirmDialog;
import app.dialog.ContactDialog;
import app.dialog.GlucoseHighLimitDialog;
import app.dialog.GlucoseLowLimitDialog;
import app.dialog.OptionsDialog;
import app.events.DialogClickEvent;
import app.events.Offset;
import app.events.Priority;
import app.events.Threshold;
import app.sync.SyncRequests;
import androidx.fragment.app.Fragment;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

/**
 * Activity side of the settings screen: owns the container the preference fragments are placed in,
 * handles Up navigation and reacts to the sign-out confirmation.
 */
public class SettingsActivity extends NavigationActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
	/**
	 * Keep the current carbohydrate unit for comparison when it changes
	 */
	private static Profile.CarbohydrateUnit carbohydrateUnit;

	static void setCarbohydrateUnit(final Profile.CarbohydrateUnit carbohydrateUnit)
	{
		SettingsActivity.carbohydrateUnit = carbohydrateUnit;
	}

	static Profile.CarbohydrateUnit getCarbohydrateUnit()
	{
		return carbohydrateUnit;
	}

	/**
	 * Every nested fragment request opens PrivacySettingsFragment, whatever fragment the
	 * preference names; the preference's extras become its arguments and the calling fragment
	 * becomes its target.
	 */
	@Override
	public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller, final Preference pref)
	{
		// Instantiate the new Fragment
		final Bundle args = pref.getExtras();
		final Fragment frag = new PrivacySettingsFragment();
		frag.setArguments(args);
		// Added to the back stack so that Back returns to the main settings list instead of
		// closing the activity.
		frag.setTargetFragment(caller, 0);
		// Replace the existing Fragment with the new Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).addToBackStack(null).commit();

		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		final ActionBar actionBar = getSupportActionBar();

		// The action bar can be absent depending on the theme, so Up is enabled only when it
		// exists.
		if (null != actionBar) actionBar.setDisplayHomeAsUpEnabled(true);

		// Add the fragment only when the activity is newly created
		if (null == savedInstanceState)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment()).commit();
		}
	}

	@Subscribe
	public void onDialogClickEvent(final DialogClickEvent dialogClickEvent)
	{
		// Id 1 matches the click_event_id that showSignOutDialog puts into the confirm dialog's
		// arguments, so only a positive press on that sign-out dialog resets the data; other
		// dialogs' clicks and the cancel button are ignored.
		if (1 == dialogClickEvent.getClickEventId()
			&& DialogInterface.BUTTON_POSITIVE == dialogClickEvent.getWhich())
		{
			Application.getInstance().resetData(false, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The title is set back before leaving, since a nested settings fragment may have
				// been on screen.
				setTitle(R.string.title_settings);
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Registration is limited to the resumed state, so a sign-out confirmation is acted on
		// only while this activity is in the foreground.
		Application.getInstance().getRepository().unregister(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Application.getInstance().getRepository().register(this);
	}

	/**
	 * Main preference list; it builds the preferences once in onCreatePreferences, listens to
	 * shared-preference changes until onDestroy and listens to repository events only between
	 * onResume and onPause.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Looks up every preference by key, so each key used below must exist in
		 * R.xml.preferences; a missing one would make findPreference return null and the following
		 * call fail.
		 */
		private void setupPreferences()
		{
			addPreferencesFromResource(R.xml.preferences);

			final PreferenceGroup signOutCategory = (PreferenceCategory) findPreference(getString(com.prirorio.esysta.R.string.pref_category_signout));
			final Preference evaluationDisclaimer = findPreference(getString(com.prirorio.esysta.R.string.pref_key_evaluation_disclaimer));
			final Preference doctors = findPreference(getString(com.prirorio.esysta.R.string.pref_key_doctors));
			final Preference voucher = findPreference(getString(com.prirorio.esysta.R.string.pref_key_voucher));
			final Preference trustedDevice = findPreference(getString(com.prirorio.esysta.R.string.pref_key_trusted_device));
			final Preference carbohydrateUnit = findPreference(getString(com.prirorio.esysta.R.string.pref_key_carbohydrate_unit));
			final ListPreference glucoseUnit = (ListPreference) findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_unit));

			// The signed-in entry arrays replace whatever unit list the XML declares, so both
			// arrays must stay the same length and in matching order.
			glucoseUnit.setEntries(com.prirorio.esysta.R.array.pref_glucose_units_signed_in);
			glucoseUnit.setEntryValues(com.prirorio.esysta.R.array.pref_glucose_unit_values_signed_in);

			trustedDevice.setVisible(true);

			// The reset entry is removed and only sign-out stays in that category; sign-out goes
			// through a confirm dialog whose positive button resets data in the activity.
			signOutCategory.removePreference(findPreference(getString(com.prirorio.esysta.R.string.pref_key_reset)));

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_sign_out)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					onSignOutClicked(SettingsFragment.this);

					return true;
				}
			});

			evaluationDisclaimer.setVisible(true);
			evaluationDisclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					onEvaluationDisclaimerClicked(SettingsFragment.this);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_portal_report)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// The base address is passed as a format argument to the URL string resource;
					// the export and account-delete entries below build their links the same way.
					final Uri uri = Uri.parse(getString(com.prirorio.esysta.R.string.pref_url_portal_report, "https://portal.example"));
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_portal_export)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Uri uri = Uri.parse(getString(com.prirorio.esysta.R.string.pref_url_portal_export, "https://portal.example"));
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_portal_account_delete)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Uri uri = Uri.parse(getString(com.prirorio.esysta.R.string.pref_url_portal_account_delete, "https://portal.example"));
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_low_limit)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					onGlucoseLowLimitClicked(SettingsFragment.this);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_high_limit)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					onGlucoseHighLimitClicked(SettingsFragment.this);

					return true;
				}
			});

			// The list value is set from the ordinal of the stored unit, so the entry order of the
			// list resource must match the declaration order of Profile.CarbohydrateUnit.
			carbohydrateUnit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// Select current unit in preference
					((ListPreference) carbohydrateUnit).setValueIndex(AppPreferences.getCarbohydrateUnit(getActivity()).ordinal());

					return true;
				}
			});

			// Summaries are filled once here from stored values; later changes reach them through
			// onSharedPreferenceChanged.
			updateGlucoseUnitSummary();
			updateGlucoseLimitSummaries();
			updateCarbohydrateUnitSummary();

			// Without Bluetooth LE support the auto-connect switch is left visible but disabled,
			// so it can't be toggled.
			if (!DeviceSupport.isBluetoothLeSupported(getActivity()))
				findPreference(getString(com.prirorio.esysta.R.string.pref_key_device_auto_connect)).setEnabled(false);

			doctors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Intent intent = new Intent(SettingsFragment.this.getActivity(), MyDoctorsActivity.class);
					startActivity(intent);

					return true;
				}
			});

			voucher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Intent intent = new Intent(SettingsFragment.this.getActivity(), VoucherActivity.class);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_product_tour)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Intent intent = new Intent(SettingsFragment.this.getActivity(), ProductTourActivity.class);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_contact)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					onContactClicked(SettingsFragment.this);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_legal_notice)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Intent intent = new Intent(SettingsFragment.this.getActivity(), LegalNoticeActivity.class);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_licenses)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final Intent intent = new Intent(SettingsFragment.this.getActivity(), LicensesActivity.class);
					startActivity(intent);

					return true;
				}
			});

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_version)).setSummary("2.6.12");
			// Shows the year the device clock reports when the screen is built, not a fixed value.
			findPreference(getString(com.prirorio.esysta.R.string.pref_production_year)).setSummary(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		}

		/**
		 * The dialog helpers below all show dialog fragments through DialogHelper under each
		 * dialog's TAG.
		 */
		private void showGlucoseHighLimitDialog()
		{
			final GlucoseHighLimitDialog dialogFragment = new GlucoseHighLimitDialog();

			DialogHelper.show(getFragmentManager(), dialogFragment, GlucoseHighLimitDialog.TAG);
		}

		private void showGlucoseLowLimitDialog()
		{
			final GlucoseLowLimitDialog dialogFragment = new GlucoseLowLimitDialog();

			DialogHelper.show(getFragmentManager(), dialogFragment, GlucoseLowLimitDialog.TAG);
		}

		private void showSignOutDialog()
		{
			// An item counts as unsent when its transfer_state is neither COMPLETE nor ERROR; both
			// names fill the two placeholders of the NOT IN selection.
			final String[] selectionArgs = new String[]{Item.TransferState.COMPLETE.name(), Item.TransferState.ERROR.name()};

			final Cursor cursor = getActivity().getContentResolver().query(
				EsystaContract.ItemsContract.CONTENT_URI, null, "transfer_state NOT IN (?, ?)",
				selectionArgs, null);

			// When at least one such row exists the dialog gets the undelivered-items message;
			// with zero rows it shows only the title and buttons.
			final boolean hasUnsent = cursor.moveToFirst() && cursor.getCount() > 0;

			// Closed right after reading, before the dialog opens, since only the yes/no answer is
			// needed.
			cursor.close();

			final ConfirmDialog dialogFragment = new ConfirmDialog();
			final Bundle args = new Bundle();
			args.putInt("title_id", R.string.sign_out_msg);

			if (hasUnsent)
			{
				args.putInt("message_id", R.string.error_undelivered_items);
			}

			args.putInt("positive_button_id", R.string.pref_title_sign_out);
			args.putInt("negative_button_id", android.R.string.cancel);
			// The activity's onDialogClickEvent matches this id to tell the sign-out confirmation
			// apart from other dialogs.
			args.putInt("click_event_id", 1);

			dialogFragment.setArguments(args);

			DialogHelper.show(getFragmentManager(), dialogFragment, ConfirmDialog.TAG);
		}

		private void showContactDialog()
		{
			final ContactDialog dialogFragment = new ContactDialog();

			DialogHelper.show(getFragmentManager(), dialogFragment, ContactDialog.TAG);
		}

		private void showEvaluationDisclaimerDialog()
		{
			final OptionsDialog dialogFragment = new OptionsDialog();
			final Bundle args = new Bundle();
			args.putInt("icon_id", R.drawable.ic_din_warning_black_24dp);
			args.putInt("title_id", R.string.dialog_title_evaluation_disclaimer);
			args.putInt("message_id", R.string.dialog_msg_evaluation_disclaimer);
			args.putInt("positive_button_id", R.string.accept);
			dialogFragment.setArguments(args);

			DialogHelper.show(getFragmentManager(), dialogFragment, OptionsDialog.TAG);
		}

		/**
		 * The voucher entry and its header are shown or hidden together from the stored status; it
		 * runs at creation and again whenever pref_diga_status changes.
		 */
		private void updateVoucherVisibility()
		{
			final boolean digaActive = AppPreferences.isDigaStatus(getContext());

			findPreference(getString(com.prirorio.esysta.R.string.pref_key_voucher)).setVisible(digaActive);
			findPreference(getString(com.prirorio.esysta.R.string.pref_header_voucher)).setVisible(digaActive);
		}

		private void updateDeviceAutoConnect(final boolean isEnabled)
		{
			// On devices without Bluetooth LE the toggle is ignored completely: nothing is stored,
			// no service is started or stopped and no settings are sent.
			if (DeviceSupport.hasBluetoothLe(getContext()))
			{
				AppPreferences.setDeviceAutoConnect(getContext(), isEnabled);

				if (isEnabled)
					DeviceAutoConnectService.start(getContext());
				else
					DeviceAutoConnectService.stop(getContext());

				SyncRequests.transmitAppSettings(getContext());
			}
		}

		/**
		 * Also refreshes the static unit, so after this call getCarbohydrateUnit matches the
		 * stored preference; BE shows the bu text, KHE the cu text and any other unit the g text.
		 */
		private void updateCarbohydrateUnitSummary()
		{
			final Preference carbohydrateUnit = findPreference(getString(com.prirorio.esysta.R.string.pref_key_carbohydrate_unit));
			setCarbohydrateUnit(AppPreferences.getCarbohydrateUnit(getActivity()));
			final boolean isBe = Profile.CarbohydrateUnit.BE == getCarbohydrateUnit();
			final boolean isKhe = Profile.CarbohydrateUnit.KHE == getCarbohydrateUnit();
			carbohydrateUnit.setSummary(getString(isBe ? R.string.carbohydrate_unit_bu : isKhe ?
				R.string.carbohydrate_unit_cu : R.string.carbohydrate_unit_g));
		}

		private void updateGlucoseUnitSummary()
		{
			final Preference glucoseUnit = findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_unit));
			final Profile.GlucoseUnit profileGlucoseUnit = AppPreferences.getGlucoseUnit(getActivity());
			// In portal mode the summary reads the portal label with the unit in parentheses, for
			// example "label (unit)"; otherwise just the unit value.
			glucoseUnit.setSummary(AppPreferences.isGlucoseUnitPortal(getActivity()) ?
				TextUtils.concat(getString(R.string.pref_glucose_unit_portal), " (", profileGlucoseUnit.getValue(), ")") :
				profileGlucoseUnit.getValue());

			// Sends the app settings on every call, including the first one during
			// setupPreferences.
			SyncRequests.transmitAppSettings(getContext());
		}

		/**
		 * Limits are stored as integers; for MMOLL they are converted and formatted as decimals,
		 * for any other unit printed as stored, so a low limit of 70 shows as "70 " followed by
		 * the unit value.
		 */
		private void updateGlucoseLimitSummaries()
		{
			final Preference glucoseLimitLow = findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_low_limit));
			final Preference glucoseLimitHigh = findPreference(getString(com.prirorio.esysta.R.string.pref_key_glucose_high_limit));
			final Profile.GlucoseUnit profileGlucoseUnit = AppPreferences.getGlucoseUnit(getActivity());
			final int profileGlucoseMinLimit = AppPreferences.getGlucoseLimitLow(getActivity());
			final int profileGlucoseMaxLimit = AppPreferences.getGlucoseLimitHigh(getActivity());
			String minValue;
			String maxValue;

			if (Profile.GlucoseUnit.MMOLL == profileGlucoseUnit)
			{
				minValue = FloatFormatter.format(GlucoseUnitConverter.toMmolL(profileGlucoseMinLimit));
				maxValue = FloatFormatter.format(GlucoseUnitConverter.toMmolL(profileGlucoseMaxLimit));
			}
			else
			{
				minValue = Integer.toString(profileGlucoseMinLimit);
				maxValue = Integer.toString(profileGlucoseMaxLimit);
			}

			glucoseLimitLow.setSummary(minValue + " " + profileGlucoseUnit.getValue());

			glucoseLimitHigh.setSummary(maxValue + " " + profileGlucoseUnit.getValue());
		}

		@Override
		public void onPause()
		{
			super.onPause();

			// Counterpart of the registration in onResume; repository events reach this fragment only
			// while registered.
			Application.getInstance().getRepository().unregister(this);
		}

		@Override
		public void onResume()
		{
			super.onResume();

			Application.getInstance().getRepository().register(this);
		}

		/**
		 * setupPreferences must run before the listener is registered, so the static carbohydrate
		 * unit is set before any change callback can read it; voucher visibility comes last
		 * because it needs the loaded preferences.
		 */
		@Override
		public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
		{
			setupPreferences();
			AppPreferences.registerPreferenceListener(getActivity(), this);

			updateVoucherVisibility();
		}

		@Subscribe
		public void onCarbohydrateUnitClickEvent(final Priority priorityEvent)
		{
			// The event level is used as an ordinal index, so it must be between 0 and the number
			// of units minus one; any other value throws.
			final Profile.CarbohydrateUnit carbohydrateUnit = Profile.CarbohydrateUnit.values()[priorityEvent.getLevel()];
			AppPreferences.setCarbohydrateUnit(getContext(), carbohydrateUnit);

			// Check if value has changed
			if (!carbohydrateUnit.equals(getCarbohydrateUnit()))
			{
				updateCarbohydrateUnitSummary();
			}
		}

		/**
		 * A new high limit is sent together with the currently stored low limit; nothing is stored
		 * here, and the summaries change only once the limit preferences are written.
		 */
		@Subscribe
		public void onGlucoseMaxLimitClickEvent(final Offset offsetEvent)
		{
			final int value = offsetEvent.getOffset();

			SyncRequests.postGlucoseLimits(getContext(), AppPreferences.getGlucoseLimitLow(getContext()), value);
		}

		/**
		 * Mirror of the high-limit handler: the new low value is paired with the stored high
		 * limit.
		 */
		@Subscribe
		public void onGlucoseMinLimitClickEvent(final Threshold thresholdEvent)
		{
			final int value = thresholdEvent.getValue();

			SyncRequests.postGlucoseLimits(getContext(), value, AppPreferences.getGlucoseLimitHigh(getContext()));
		}

		/**
		 * The keys are compared as literal strings, so they must match the values of the
		 * corresponding key resources used in setupPreferences.
		 */
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
		{
			if ("pref_glucose_unit".equals(key))
			{
				updateGlucoseUnitSummary();
			}
			else if ("pref_glucose_limit_low".equals(key) || "pref_glucose_limit_high".equals(key))
			{
				updateGlucoseLimitSummaries();
			}
			else if ("pref_carbohydrate_unit".equals(key))
			{
				// Compares the unit kept in the static field with the newly stored one and posts a
				// sync request only when they differ, so rewriting the same unit sends nothing.
				if (!getCarbohydrateUnit().equals(AppPreferences.getCarbohydrateUnit(getActivity())))
				{
					SyncRequests.postCarbohydrateUnit(getActivity(), getCarbohydrateUnit());
				}
			}
			else if ("pref_device_auto_connect".equals(key))
			{
				updateDeviceAutoConnect(sharedPreferences.getBoolean(key, false));
			}
			else if ("pref_trusted_device".equals(key))
			{
				// A trusted device starts the access timer with 0 seconds; otherwise the stored
				// GUI lock seconds are used.
				Application.getInstance().startAccessTimer(AppPreferences.isTrustedDevice(getActivity()) ?
					0L : AppPreferences.getGuiLockSeconds(getActivity()));
			}
			else if ("pref_diga_status".equals(key))
			{
				updateVoucherVisibility();
			}
		}

		/**
		 * Unregistered here rather than in onPause, so summaries keep following changes made while
		 * the fragment is paused, for example from a dialog on top.
		 */
		@Override
		public void onDestroy()
		{
			super.onDestroy();

			AppPreferences.unregisterPreferenceListener(getActivity(), this);
		}

		/**
		 * These static helpers are what the anonymous click listeners call, passing
		 * SettingsFragment.this, so each listener only forwards to the matching show method.
		 */
		static void onSignOutClicked(final SettingsFragment fragment)
		{
			fragment.showSignOutDialog();
		}

		static void onContactClicked(final SettingsFragment fragment)
		{
			fragment.showContactDialog();
		}

		static void onEvaluationDisclaimerClicked(final SettingsFragment fragment)
		{
			fragment.showEvaluationDisclaimerDialog();
		}

		static void onGlucoseHighLimitClicked(final SettingsFragment fragment)
		{
			fragment.showGlucoseHighLimitDialog();
		}

		static void onGlucoseLowLimitClicked(final SettingsFragment fragment)
		{
			fragment.showGlucoseLowLimitDialog();
		}
	}
}
