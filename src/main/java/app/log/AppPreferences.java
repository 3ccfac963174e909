/*
 * Keeps the app's settings, session values, flags and counters as separate keys in the default
 * SharedPreferences, through static getters and setters that each fetch that one store from the
 * given Context. Every write ends with apply(), so later reads in the same process see the value
 * at once while the disk write runs in the background. Getters supply a default when a key is
 * missing, and most Long getters return null instead, which separates "never stored" from a stored
 * zero. Two device-name lists are kept as JSON string arrays via Gson and rewritten whole on each
 * change. The glucose unit is resolved from two keys read together.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirorio.esysta.entity.Profile;

import java.util.ArrayList;

/**
 * Holds no state of its own; the key strings are written inline in each method, and some are
 * shared across methods (the glucose and insulin counters are also written by markSignedIn), so a
 * key renamed in one place but not the others makes the reading side fall back to its default.
 */
public class AppPreferences {

    public static void clearPreferences(Context context) {
        // Removes every key at once, tokens, flags, lists and counters included, so each getter
        // afterwards returns its default: isDeviceAutoConnect and isRefusedUser then report true,
        // getGlucoseCount and getInsulinCount 8, and the nullable Long getters null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }

    /**
     * Registers the preference change listener.
     */
    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener) {
        // The store keeps registered listeners only by weak reference, so the caller has to hold
        // its own reference for callbacks to keep arriving; writes made by any setter in this
        // class trigger it.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Unregisters the preference change listener.
     */
    public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener) {
        // Pass the same listener instance that was given to registerPreferenceListener.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    public static void setTrustedDevice(Context context, boolean trustedDevice) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_trusted_device", trustedDevice).apply();
    }

    public static boolean isTrustedDevice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_trusted_device", false);
    }

    public static void setGuiLock(Context context, boolean guiLock) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_gui_lock", guiLock).apply();
    }

    public static boolean isGuiLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gui_lock", false);
    }

    public static int getGuiLockSeconds(Context context) {
        // Falls back to 60 * 30 = 1800 seconds while nothing is stored; setGuiLockSeconds writes
        // whatever int it is given.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_gui_lock_seconds", 60 * 30);
    }

    public static void setGuiLockSeconds(Context context, int guiLockSeconds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_gui_lock_seconds", guiLockSeconds).apply();
    }

    public static void setDataAnalysisSwitch(Context context, boolean dataAnalysisSwitch) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_data_analysis_switch", dataAnalysisSwitch).apply();
    }

    public static boolean isDataAnalysisSwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_data_analysis_switch", false);
    }

    public static void setSurveySwitch(Context context, boolean surveySwitch) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_survey_switch", surveySwitch).apply();
    }

    public static boolean isSurveySwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_survey_switch", false);
    }

    /**
     * Stores the level as given; getInactivityNotificationLevel reads 0 until the first call.
     */
    public static void setInactivityNotificationLevel(Context context, int inactivityNotificationLevel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_inactivity_notification_level", inactivityNotificationLevel).apply();
    }

    public static int getInactivityNotificationLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_inactivity_notification_level", 0);
    }

    /**
     * Stores the level as given; getOnboardingNotificationLevel reads 0 until the first call.
     */
    public static void setOnboardingNotificationLevel(Context context, int onboardingNotificationLevel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_onboarding_notification_level", onboardingNotificationLevel).apply();
    }

    public static int getOnboardingNotificationLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_onboarding_notification_level", 0);
    }

    public static boolean isDigaStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_diga_status", false);
    }

    public static void setDigaStatus(Context context, boolean digaStatus) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_diga_status", digaStatus).apply();
    }

    public static void setDeviceAutoConnect(Context context, boolean deviceAutoConnect) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_device_auto_connect", deviceAutoConnect).apply();
    }

    public static boolean isDeviceAutoConnect(Context context) {
        // Unlike the other flags here it falls back to true, so auto-connect counts as on until
        // setDeviceAutoConnect(false) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_device_auto_connect", true);
    }

    public static void setBluetoothDenied(Context context, boolean bluetoothDenied) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_bluetooth_denied", bluetoothDenied).apply();
    }

    public static boolean isBluetoothDenied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_bluetooth_denied", false);
    }

    public static void setBluetoothPermissionRevoked(Context context, boolean bluetoothPermissionRevoked) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_bluetooth_permission_revoked", bluetoothPermissionRevoked).apply();
    }

    public static boolean isBluetoothPermissionRevoked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_bluetooth_permission_revoked", false);
    }

    public static void setLocationDenied(Context context, boolean locationDenied) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_location_denied", locationDenied).apply();
    }

    public static boolean isLocationDenied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_location_denied", false);
    }

    public static void setLocationPermissionRevoked(Context context, boolean locationPermissionRevoked) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_location_permission_revoked", locationPermissionRevoked).apply();
    }

    public static boolean isLocationPermissionRevoked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_location_permission_revoked", false);
    }

    public static void setNoConnectionTalriniaAlarmTime(Context context, long alarmTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_no_connection_talrinia_alarmtime", alarmTime).apply();
    }

    public static Long getNoConnectionTalriniaAlarmTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null rather than 0 when no alarm time was stored; because contains() is checked
        // first, the 0 passed to getLong is never what comes back.
        return prefs.contains("pref_no_connection_talrinia_alarmtime") ? prefs.getLong("pref_no_connection_talrinia_alarmtime", 0) : null;
    }

    /**
     * Merges the given names into the stored list: reads the current list, appends each name not
     * yet present in input order, then writes the whole list back. The contains check runs against
     * the growing list, so duplicates inside the input are dropped as well: stored [A] plus input
     * [B, A, B] gives [A, B].
     */
    public static void addNoConnectionTalriniaDevices(Context context, ArrayList<String> devices) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> noConnectionTalrinia = getNoConnectionTalrinia(context);
        for (String device : devices) {
            if (!noConnectionTalrinia.contains(device)) {
                noConnectionTalrinia.add(device);
            }
        }

        // The full list is serialised and replaces the previous JSON string; nothing is appended
        // in place.
        Gson gson = new Gson();
        String json = gson.toJson(noConnectionTalrinia);
        prefs.edit().putString("pref_no_connection_talrinia", json).apply();
    }

    /**
     * Removes the first entry equal to device and writes the list back; a name not in the list
     * leaves it unchanged, though the same JSON is still rewritten.
     */
    public static void removeNoConnectionTalriniaDevice(Context context, String device) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> noConnectionTalrinia = getNoConnectionTalrinia(context);

        noConnectionTalrinia.remove(device);

        Gson gson = new Gson();
        String json = gson.toJson(noConnectionTalrinia);
        prefs.edit().putString("pref_no_connection_talrinia", json).apply();
    }

    /**
     * Builds a new list on every call, so changes to the returned list reach the store only when
     * an add or remove method writes it back; with no stored JSON the result is an empty list,
     * never null.
     */
    public static ArrayList<String> getNoConnectionTalrinia(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> ucd = new ArrayList<>();
        Gson gson = new Gson();

        String json = prefs.getString("pref_no_connection_talrinia", null);
        if (json != null) {
            // The anonymous TypeToken subclass hands Gson the generic type ArrayList<String>,
            // which a plain class literal cannot carry because of type erasure.
            ucd = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        return ucd;
    }

    /**
     * Same read, merge-without-duplicates and rewrite as addNoConnectionTalriniaDevices, applied
     * to the unbonded list.
     */
    public static void addUnbondedDevices(Context context, ArrayList<String> devices) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> unbondedDevices = getUnbondedDevices(context);
        for (String device : devices) {
            if (!unbondedDevices.contains(device)) {
                unbondedDevices.add(device);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(unbondedDevices);
        prefs.edit().putString("pref_unbonded_devices", json).apply();
    }

    /**
     * Like getNoConnectionTalrinia: a fresh list per call, empty when nothing is stored or after
     * clearUnbondedDevices.
     */
    public static ArrayList<String> getUnbondedDevices(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> ucd = new ArrayList<>();
        Gson gson = new Gson();

        String json = prefs.getString("pref_unbonded_devices", null);
        if (json != null) {
            ucd = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        return ucd;
    }

    public static void clearUnbondedDevices(Context context) {
        // Under the SharedPreferences.Editor contract a null string value removes the key, so
        // getUnbondedDevices afterwards returns an empty list.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_unbonded_devices", null).apply();
    }

    public static void setPeriodMax(Context context, long periodMax) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_period_max", periodMax).apply();
    }

    public static Long getPeriodMax(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset, otherwise the stored long; the 0 default is never returned because
        // contains() is checked first.
        return prefs.contains("pref_period_max") ? prefs.getLong("pref_period_max", 0) : null;
    }

    public static void setPeriodMin(Context context, long periodMin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_period_min", periodMin).apply();
    }

    public static Long getPeriodMin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same null-when-unset rule as getPeriodMax, on its own key.
        return prefs.contains("pref_period_min") ? prefs.getLong("pref_period_min", 0) : null;
    }

    public static void setEvaluationLastSync(Context context, long evaluationSyncTimestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_evaluation_last_sync", evaluationSyncTimestamp).apply();
    }

    public static Long getEvaluationLastSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the neighbouring getters this falls back to 0 instead of null, so the returned
        // Long is never null; the int 0 in the ternary is widened to long and boxed.
        return prefs.contains("pref_evaluation_last_sync") ? prefs.getLong("pref_evaluation_last_sync", 0) : 0;
    }

    public static void setEvalPeriodMax(Context context, long evaluationPeriodMax) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_eval_period_max", evaluationPeriodMax).apply();
    }

    public static Long getEvalPeriodMax(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset; clearEvaluationPeriods brings it back to null.
        return prefs.contains("pref_eval_period_max") ? prefs.getLong("pref_eval_period_max", 0) : null;
    }

    public static void setEvalPeriodMin(Context context, long evaluationPeriodMin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_eval_period_min", evaluationPeriodMin).apply();
    }

    public static Long getEvalPeriodMin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset; clearEvaluationPeriods brings it back to null.
        return prefs.contains("pref_eval_period_min") ? prefs.getLong("pref_eval_period_min", 0) : null;
    }

    public static void clearEvaluationPeriods(Context context) {
        // Removes both evaluation-period keys, each in its own edit and apply; getPeriodMax and
        // getPeriodMin use different keys and stay untouched.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove("pref_eval_period_max").apply();
        prefs.edit()
                .remove("pref_eval_period_min").apply();
    }

    public static void setEvalInSync(Context context, boolean evalInSync) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_eval_in_sync", evalInSync).apply();
    }

    public static boolean isEvalInSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both branches give false for a missing key, so the result is the stored flag or false.
        return prefs.contains("pref_eval_in_sync") ? prefs.getBoolean("pref_eval_in_sync", false) : false;
    }


    public static void setRefusedUser(Context context, boolean refusedUser) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_refused_user", refusedUser).apply();
    }

    public static boolean isRefusedUser(Context context) {
        // Falls back to true, so a user counts as refused until setRefusedUser(false) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_refused_user", true);
    }

    public static void setNewUser(Context context, boolean newUser) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_new_user", newUser).apply();
    }

    public static boolean isNewUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_new_user", false);
    }

    public static void markNoLaunchNotification(Context context) {
        // One-way marker: no method here writes false to this key, so only clearPreferences turns
        // it back off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_no_launch_notification", true).apply();
    }

    public static boolean isNoLaunchNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_no_launch_notification", false);
    }

    public static void markSequenceInterrupted(Context context) {
        // Same one-way marker pattern; note the stored key is
        // "pref_sequence_interrupted_notification", which isSequenceInterruptedNotification reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_sequence_interrupted_notification", true).apply();
    }

    public static boolean isSequenceInterruptedNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_sequence_interrupted_notification", false);
    }

    public static String getName(Context context) {
        // Null until setName stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_name", null);
    }

    public static void setName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_name", name).apply();
    }

    public static void setTokenType(Context context, String tokenType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_token_type", tokenType).apply();
    }

    public static String getTokenType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_token_type", null);
    }

    public static void setAccessToken(Context context, String accessToken) {
        // Stored as given; getAccessToken returns null until then.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_access_token", accessToken).apply();
    }

    public static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_access_token", null);
    }

    public static void setAccessTokenExpiresAt(Context context, long expiresAt) {
        // Stored as given; getAccessTokenExpiresAt reads 0 until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_access_token_expires_at", expiresAt).apply();
    }

    public static long getAccessTokenExpiresAt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_access_token_expires_at", 0);
    }

    public static void setRefreshTriggered(Context context, long refreshTriggered) {
        // Stored as given; getRefreshTriggered reads 0 until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_refresh_triggered", refreshTriggered).apply();
    }

    public static long getRefreshTriggered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_refresh_triggered", 0);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_refresh_token", refreshToken).apply();
    }

    public static String getRefreshToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_refresh_token", null);
    }

    public static void storeDeviceRelease(Context context) {
        // Records the OS release string at the moment of the call; getRelease returns that
        // snapshot, or null before the first call, even if the system release later changes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_release", Build.VERSION.RELEASE).apply();
    }

    public static String getRelease(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_release", null);
    }

    public static void setDeviceLocale(Context context, String deviceLocale) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_device_locale", deviceLocale).apply();
    }

    public static String getDeviceLocale(Context context) {
        // Unlike the other string getters it falls back to an empty string rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_device_locale", "");
    }

    public static void setDeviceFound(Context context, boolean deviceFound) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_device_found", deviceFound).apply();
    }

    public static boolean isDeviceFound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_device_found", false);
    }

    public static void setGlucoseUnit(Context context, Profile.GlucoseUnit glucoseUnit) {
        // Writes the enum constant's name(), which getGlucoseUnit turns back with valueOf; a null
        // unit throws NullPointerException before anything is written.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("pref_glucose_unit", glucoseUnit.name());
        prefs.apply();
    }

    public static Profile.GlucoseUnit getGlucoseUnit(Context context) {
        // Resolves in two steps: the portal unit falls back to MGDL, and the user's unit falls
        // back to the portal unit. If the user's value is the marker "PORTAL", the portal unit is
        // used. Examples: nothing stored gives MGDL; user "PORTAL" with portal "MMOLL" gives
        // MMOLL; user "MGDL" gives MGDL whatever the portal holds.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String portalGlucoseUnit = prefs.getString("pref_portal_glucose_unit", Profile.GlucoseUnit.MGDL.name());
        String glucoseUnit = prefs.getString("pref_glucose_unit", portalGlucoseUnit);
        // The marker is tested before valueOf because "PORTAL" is not a constant name; any other
        // stored string that is no constant makes valueOf throw IllegalArgumentException.
        return "PORTAL".equals(glucoseUnit) ? Profile.GlucoseUnit.valueOf(portalGlucoseUnit) : Profile.GlucoseUnit.valueOf(glucoseUnit);
    }

    public static boolean isGlucoseUnitPortal(Context context) {
        // Reads the same key as getGlucoseUnit but only tests it for the "PORTAL" marker.
        return "PORTAL".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_glucose_unit", Profile.GlucoseUnit.MMOLL.getValue()));
    }

    public static void setPortalGlucoseUnit(Context context, Profile.GlucoseUnit glucoseUnit) {
        // Always updates the portal unit and, in the same apply, seeds the user's unit with it
        // when the user has none. After that seeding the user's unit holds a fixed constant, so
        // later portal changes reach getGlucoseUnit only once setGlucoseUnitToPortal has stored
        // the marker.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pref_portal_glucose_unit", glucoseUnit.name());
        if (!prefs.contains("pref_glucose_unit")) edit.putString("pref_glucose_unit", glucoseUnit.name());
        edit.apply();
    }

    public static void setGlucoseUnitToPortal(Context context) {
        // Stores the marker instead of a constant name, which makes getGlucoseUnit follow the
        // portal unit until setGlucoseUnit writes a constant again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_glucose_unit", "PORTAL").apply();
    }

    public static void setCarbohydrateUnit(Context context, Profile.CarbohydrateUnit carbohydrateUnit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_carbohydrate_unit", carbohydrateUnit.name()).apply();
    }

    public static Profile.CarbohydrateUnit getCarbohydrateUnit(Context context) {
        // Falls back to BE when unset; a stored name that is no CarbohydrateUnit constant makes
        // valueOf throw.
        return Profile.CarbohydrateUnit.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_carbohydrate_unit", Profile.CarbohydrateUnit.BE.name()));
    }

    public static void setGlucoseLimitLow(Context context, int mgdLLow) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_glucose_limit_low", mgdLLow).apply();
    }

    public static int getGlucoseLimitLow(Context context) {
        // Falls back to 70 while nothing is stored; setGlucoseLimitLow writes any int as given.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_glucose_limit_low", 70);
    }

    public static void setGlucoseLimitHigh(Context context, int mgdLHigh) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_glucose_limit_high", mgdLHigh).apply();
    }

    public static int getGlucoseLimitHigh(Context context) {
        // Falls back to 140 while nothing is stored; setGlucoseLimitHigh writes any int as given.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_glucose_limit_high", 140);
    }

    public static boolean isSignedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_signed_in", false);
    }

    public static void markSignedIn(Context context) {
        // Sets the signed-in flag, then sets the glucose and insulin counters to 8, the same value
        // their getters report when unset; each write is its own apply, and the insulin-glucose
        // counter is left as it is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("pref_signed_in", true).apply();
        prefs.edit().putInt("pref_count_glucose", 8).apply(); //Reset counter
        prefs.edit().putInt("pref_count_insulin", 8).apply(); //Reset counter
    }

    public static void setHashedEmail(Context context, String hashedEmail) {
        // Stores the string as given; no hashing happens in this method.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_hashed_email", hashedEmail).apply();
    }

    public static String getHashedEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_hashed_email", null);
    }

    public static void setHashedUsername(Context context, String hashedUsername) {
        // Stores the string as given; no hashing happens in this method.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_hashed_username", hashedUsername).apply();
    }

    public static String getHashedUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_hashed_username", null);
    }

    public static void setHashedPassword(Context context, String hashedPassword) {
        // Stores the string as given; no hashing happens in this method.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_hashed_password", hashedPassword).apply();
    }

    public static String getHashedPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_hashed_password", null);
    }

    public static boolean isWelcomeDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_welcome_done", false);
    }

    public static void markWelcomeDone(Context context) {
        // Same one-way marker pattern as markNoLaunchNotification.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_welcome_done", true).apply();
    }

    public static boolean isEvaluationDisclaimerDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_evaluation_disclaimer_done", false);
    }

    public static void markEvaluationDisclaimerDone(Context context) {
        // Same one-way marker pattern as markNoLaunchNotification.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_evaluation_disclaimer_done", true).apply();
    }

    public static boolean isHistoryView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_history_view", false);
    }

    public static void markHistoryViewed(Context context) {
        // One-way marker read back by isHistoryView.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_history_view", true).apply();
    }

    public static boolean isAssistantView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_assistant_view", false);
    }

    public static void markAssistantViewed(Context context) {
        // One-way marker read back by isAssistantView.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_assistant_view", true).apply();
    }

    public static boolean isOnboardingWizardDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_onboarding_wizard_done", false);
    }

    public static void markOnboardingWizardDone(Context context) {
        // Same one-way marker pattern as markNoLaunchNotification.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_wizard_done", true).apply();
    }

    public static void incrementGlucoseCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads through getGlucoseCount, so an unset counter starts from 8 and the first increment
        // stores 9; after resetGlucoseCount the next increment stores 1.
        int countGlucose = getGlucoseCount(context) + 1;
        prefs.edit().putInt("pref_count_glucose", countGlucose).apply();
    }

    public static int getGlucoseCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_count_glucose", 8);
    }

    public static void resetGlucoseCount(Context context) {
        // Stores 0, below the unset default of 8, so a reset counter reads differently from one
        // never written.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_count_glucose", 0).apply();
    }

    public static void incrementInsulinCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads through getInsulinCount, so an unset counter starts from 8 and the first increment
        // stores 9; after resetInsulinCount it stores 1.
        int countInsulin = getInsulinCount(context) + 1;
        prefs.edit().putInt("pref_count_insulin", countInsulin).apply();
    }

    public static int getInsulinCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_count_insulin", 8);
    }

    public static void resetInsulinCount(Context context) {
        // Stores 0, below the unset default of 8 that getInsulinCount would report.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_count_insulin", 0).apply();
    }

    public static void incrementInsulinGlucoseCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads through getInsulinGlucoseCount, so an unset counter starts from 3 and the first
        // increment stores 4; markSignedIn does not touch this key, and only clearPreferences
        // clears it.
        int countInsulinGlucose = getInsulinGlucoseCount(context) + 1;
        prefs.edit().putInt("pref_count_insulin_glucose", countInsulinGlucose).apply();
    }

    public static int getInsulinGlucoseCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_count_insulin_glucose", 3);
    }

    public static void setTalriniaFound(Context context, boolean talriniaFound) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_talrinia_found", talriniaFound).apply();
    }

    public static boolean isTalriniaFound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_talrinia_found", false);
    }

    public static void setVoucherFeaturesConnect(Context context, long voucherFeaturesConnect) {
        // Stored as given; getVoucherFeaturesConnect reads 0 until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_voucher_features_connect", voucherFeaturesConnect).apply();
    }

    public static long getVoucherFeaturesConnect(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_voucher_features_connect", 0);
    }

    public static void setVoucherFeaturesAssistant(Context context, long voucherFeaturesAssistant) {
        // Stored as given; getVoucherFeaturesAssistant reads 0 until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_voucher_features_assistant", voucherFeaturesAssistant).apply();
    }

    public static long getVoucherFeaturesAssistant(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_voucher_features_assistant", 0);
    }

    public static void setVoucherNotificationDate(Context context, long voucherNotificationDate) {
        // Stored as given; getVoucherNotificationDate reads 0 until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_voucher_notification_date", voucherNotificationDate).apply();
    }

    public static long getVoucherNotificationDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_voucher_notification_date", 0);
    }
}
