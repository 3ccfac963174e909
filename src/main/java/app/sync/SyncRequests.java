/*
 * Turns app actions into work items for SyncService. Most public methods check that the user is
 * signed in, pack their arguments into a Bundle and enqueue an explicit intent carrying an action
 * string built by buildIntent. The two day-evaluation methods also keep a stored in-sync flag, so
 * a new evaluation request is skipped while it is set, and they compute the day range they ask
 * for. requestDigaStatus enqueues without any sign-in check.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.service.SyncService;

import app.log.AppPreferences;
import app.log.DateFormatter;
import app.log.Logger;

import androidx.core.app.JobIntentService;

/**
 * Builds explicit intents for SyncService and enqueues them through JobIntentService. Every request
 * uses the same job id, 100, so all sync work goes into one queue. Most requests are dropped
 * without a log entry when the user is not signed in.
 */
public class SyncRequests {
    /**
     * Tag passed to Logger for every entry written by this class.
     */
    public static final String LOG_TAG = "a";

    /**
     * Returns an explicit intent aimed at SyncService with the given action. Extras are copied
     * only from a non-null, non-empty bundle, so a caller passing an empty bundle gets an intent
     * that carries no extras.
     */
    public static Intent buildIntent(Context context, String action, Bundle data) {
        Intent taskIntent = new Intent(context, SyncService.class);
        taskIntent.setAction(action);

        if (data != null && !data.isEmpty()) {
            taskIntent.putExtras(data);
        }

        return taskIntent;
    }

    // ---- Request remote data ---- //

    public static void performSync(Context context) {
        Logger.log(LOG_TAG, "performSync");
        // The sign-in check comes after the log call, so a skipped request still leaves a log
        // entry.
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        // Job id 100 is shared by every enqueue in this class; JobIntentService expects one id per
        // service class, so new requests must reuse it.
        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.PERFORM_SYNC", null));
    }

    public static void requestBondedDevices(Context context) {
        Logger.log(LOG_TAG, "requestBondedDevices");
        if (!AppPreferences.isSignedIn(context)) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_DEVICES", null));
    }

    public static void requestDoctorList(Context context) {
        Logger.log(LOG_TAG, "requestDoctorList");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_DOCTOR_LIST", null));
    }

    public static void requestProfile(Context context) {
        Logger.log(LOG_TAG, "requestProfile");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_PROFILE", null));
    }

    public static void requestAppSettings(Context context) {
        Logger.log(LOG_TAG, "requestAppSettings");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_APP_SETTINGS", null));
    }

    public static void requestCurrentEvaluation(Context context) {
        Logger.log(LOG_TAG, "requestCurrentEvaluation");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_CURRENT_EVALUATION", null));
    }

    public static void requestEmpowermentScore(Context context) {
        Logger.log(LOG_TAG, "requestEmpowermentScore");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_EMPOWERMENT_SCORE", null));
    }

    public static void requestMore(Context context) {
        Logger.log(LOG_TAG, "requestMore");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        // The stored period minimum becomes the TO extra. When none is stored the bundle stays
        // empty and buildIntent sends the action alone.
        Long timestamp = AppPreferences.getPeriodMin(context);
        Bundle data = new Bundle();

        if (timestamp != null) {
            data.putLong("com.prirorio.esysta.extra.TO", timestamp);
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_MORE", data));
    }

    public static void requestRefresh(Context context) {
        Logger.log(LOG_TAG, "requestRefresh");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        // Mirrors requestMore, but the stored period maximum becomes the FROM extra.
        Long timestamp = AppPreferences.getPeriodMax(context);
        Bundle data = new Bundle();

        if (timestamp != null) {
            data.putLong("com.prirorio.esysta.extra.FROM", timestamp);
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_REFRESH", data));
    }

    public static void requestDaysEvaluation(Context context) {
        // Returns when signed out or when an evaluation request is already flagged as in progress;
        // neither path writes a log entry.
        if (!AppPreferences.isSignedIn(context) || AppPreferences.isEvalInSync(context)) {
            return;
        }

        // The flag is set before the range is computed, so a second call made in the meantime
        // returns early. Here it is cleared only in the branch below where there is nothing to
        // request.
        AppPreferences.setEvalInSync(context, true);

        // The start of today as given by DateFormatter, used both as the range anchor and, once
        // formatted, as the prefix of the extra.
        long now = DateFormatter.truncateToDay(System.currentTimeMillis());
        String daysString = DateFormatter.formatDate(now)+"-";
        Long timestampMax = AppPreferences.getEvalPeriodMax(context);
        Long timestampMin = AppPreferences.getEvalPeriodMin(context);
        // With no stored minimum the range covers the last 30 days, giving "<today>-30".
        if (timestampMin == null) {
            daysString = daysString+30;
        }else if(now > timestampMax){
            int days = (int)((now - timestampMax) / (24L * 60L * 60L * 1000L));
            daysString = DateFormatter.formatDate(now) + "-"+days;
        } else {
            AppPreferences.setEvalInSync(context, false);
            return;
        }

        Bundle data = new Bundle();
        // The value is a date-and-count string rather than a numeric time, even though
        // requestHba1c uses the same key with a long value.
        data.putString("com.prirorio.esysta.extra.TIMESTAMP", daysString);
        Logger.log(LOG_TAG, "TLE Sync request no date : " + daysString);
        JobIntentService.enqueueWork(context, SyncService.class, 100,SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_DAYS_EVALUATION", data));
    }

    public static void requestDaysEvaluationOn(Context context, String daysString) {
        // Uses the same guard and flag handling as requestDaysEvaluation, but the caller supplies
        // the range string.
        boolean isInSync = AppPreferences.isEvalInSync(context);
        if (!AppPreferences.isSignedIn(context) || isInSync) {
            return;
        }

        AppPreferences.setEvalInSync(context, true);
        // A null range falls back to the last 30 days counted from today, formatted with
        // formatDayString.
        if(daysString == null) {
            long now = DateFormatter.toCalendar(System.currentTimeMillis()).getTimeInMillis();
            String stringDate = DateFormatter.formatDayString(now);
            daysString = stringDate+"-30";
        }
        Bundle data = new Bundle();
        data.putString("com.prirorio.esysta.extra.TIMESTAMP", daysString);
        Logger.log(LOG_TAG, "Sync request : " + daysString);
        JobIntentService.enqueueWork(context, SyncService.class, 100,SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_DAYS_EVALUATION", data));
    }

    public static void requestDigaStatus(Context context) {
        // Enqueued with no sign-in check, no log entry and no extras.
        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esystaaction.REQUEST_DIGA_STATUS", null));
    }

    public static void requestHba1c(Context context, Long timestamp) {
        Logger.log(LOG_TAG, "requestHba1c");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        // A null timestamp means the current time, so the extra is always present.
        if (timestamp == null){
            timestamp = System.currentTimeMillis();
        }

        Bundle data = new Bundle();
        data.putLong("com.prirorio.esysta.extra.TIMESTAMP", timestamp);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.REQUEST_EXPECTED_HBA1C", data));
    }

    public static void searchAvailableDoctors(Context context, String doctorname, String doctorcity, String doctornumber) {
        Logger.log(LOG_TAG, "searchAvailableDoctors");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();

        // All three keys are always written; a null search term is stored as a null string extra
        // rather than left out.
        data.putString("com.prirorio.esysta.extra.DOCTOR_NAME", doctorname);
        data.putString("com.prirorio.esysta.extra.DOCTOR_CITY", doctorcity);
        data.putString("com.prirorio.esysta.extra.DOCTOR_NUMBER", doctornumber);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.SEARCH_AVAILABLE_DOCTORS", data));
    }

    // ---- Transmit data ---- //

    public static void transmitAppSettings(Context context) {
        Logger.log(LOG_TAG, "transmitAppSettings");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.TRANSMIT_APP_SETTINGS", null));
    }

    public static void syncConnectedDevices(Context context) {
        Logger.log(LOG_TAG, "syncConnectedDevices");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.SYNC_DEVICES", null));
    }

    // ---- Permissions and consent ---- //

    public static void updateDataConsent(Context context, Boolean allowed) {
        Logger.log(LOG_TAG, "updateDataConsent");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        // The Boolean is unboxed here, so a null value throws NullPointerException before anything
        // is enqueued.
        data.putBoolean("com.prirorio.esysta.extra.ALLOWED", allowed);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.UPDATE_DATA_CONSENT", data));
    }

    public static void updateSurveyConsent(Context context, Boolean allowed) {
        Logger.log(LOG_TAG, "updateSurveyConsent");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        // Unboxes the Boolean the same way as updateDataConsent and uses the same ALLOWED key;
        // only the action differs.
        data.putBoolean("com.prirorio.esysta.extra.ALLOWED", allowed);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.UPDATE_SURVEY_CONSENT", data));
    }

    public static void verifyVoucher(Context context, String voucher) {
        Logger.log(LOG_TAG, "verifyVoucher");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("com.prirorio.esysta.extra.VOUCHER", voucher);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.VERIFY_VOUCHER", data));
    }

    public static void deleteDoctorAccess(Context context, int doctorId) {
        Logger.log(LOG_TAG, "deleteDoctorAccess");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        // The doctor id alone identifies the access to remove; grantDoctorAccess sends the same
        // extra under a different action.
        data.putInt("com.prirorio.esysta.extra.DOCTOR_ID", doctorId);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.DELETE_DOCTOR_ACCESS", data));
    }

    public static void grantDoctorAccess(Context context, int doctorId) {
        Logger.log(LOG_TAG, "grantDoctorAccess");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        data.putInt("com.prirorio.esysta.extra.DOCTOR_ID", doctorId);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.GRANT_DOCTOR_ACCESS", data));
    }

    // ---- Update settings ---- //

    public static void postGlucoseLimits(Context context, int glucoseLimitLow, int glucoseLimitHigh) {
        Logger.log(LOG_TAG, "postGlucoseLimits");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        // Both limits are sent as given, and no ordering between low and high is checked here.
        data.putInt("com.prirorio.esysta.extra.GLUCOSE_LIMIT_LOW", glucoseLimitLow);
        data.putInt("com.prirorio.esysta.extra.GLUCOSE_LIMIT_HIGH", glucoseLimitHigh);

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.POST_GLUCOSE_LIMITS", data));
    }

    public static void postCarbohydrateUnit(Context context, Profile.CarbohydrateUnit carbohydrateUnit) {
        Logger.log(LOG_TAG, "postCarbohydrateUnit");
        if (!AppPreferences.isSignedIn(context) ) {
            return;
        }

        Bundle data = new Bundle();
        // The enum constant's name is sent, so SyncService receives a string. A null unit throws
        // NullPointerException at this line.
        data.putString("com.prirorio.esysta.extra.CARBOHYDRATE_UNIT", carbohydrateUnit.name());

        JobIntentService.enqueueWork(context, SyncService.class, 100, SyncRequests.buildIntent(context, "com.prirorio.esysta.action.POST_CARBOHYDRATE_UNIT", data));
    }
}
