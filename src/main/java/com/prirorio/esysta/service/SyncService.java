/*
 * Runs queued work intents by their action string, calls the REST API with Retrofit callbacks, and
 * writes the answers into the app's content provider, preferences and event bus. Pulled entries go
 * through requestRefresh or requestMore into operation batches that run on their own threads, and
 * a refresh then queues performSync through applyPendingOperations. performSync sends at most one
 * local item per run and marks its row IN_PROGRESS; each callback marks the row complete or failed
 * and queues another sync, so items upload one after another. The pendingRequests counter, the
 * Application syncing flag and the contentResolver field (set in onCreate) are shared by all of
 * these steps. Devices, evaluations, doctors, consents and settings use smaller request-then-store
 * paths.
 */
package com.prirorio.esysta.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Address;
import com.prirorio.esysta.entity.AppSettings;
import com.prirorio.esysta.entity.Carbohydrate;
import com.prirorio.esysta.entity.CloudId;
import com.prirorio.esysta.entity.DataConsent;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.DigaStatus;
import com.prirorio.esysta.entity.Doctor;
import com.prirorio.esysta.entity.DoctorApiExchange;
import com.prirorio.esysta.entity.EmpowermentScore;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;
import com.prirorio.esysta.entity.ExpectedHba1c;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.GlucoseLimits;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.PrivacyConsentResponse;
import com.prirorio.esysta.entity.Profile;
import com.prirorio.esysta.entity.SanofiTalriNiaDevice;
import com.prirorio.esysta.entity.SurveyConsent;
import com.prirorio.esysta.entity.TransferItem;
import com.prirorio.esysta.entity.VoucherCode;
import com.prirorio.esysta.entity.VoucherMessage;
import com.prirorio.esysta.network.RestApi;

import app.log.AppPreferences;
import app.log.DialogHelper;
import app.log.Logger;

import app.sync.SyncRequests;

import app.events.BondedDevicesLoadedEvent;
import app.events.CurrentEvaluationLoadedEvent;
import app.events.DoctorHolder;
import app.events.DoctorList;
import app.events.DoctorListLoadedEvent;
import app.events.EmpowermentScoreLoadedEvent;
import app.events.EntriesLoadedEvent;
import app.events.ExpectedHba1cLoadedEvent;
import app.events.Flag;
import app.events.MoreEntriesAvailableEvent;
import app.events.MoreEntriesLoadedEvent;
import app.events.NameHolder;
import app.events.NoMoreEntriesEvent;
import app.events.Priority;
import app.events.ProfileUpdatedEvent;
import app.events.TitleHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.JobIntentService;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sync service class
 */
public class SyncService extends JobIntentService {

    public static final String TAG = "SyncService";

    /**
     * Taken from the Application singleton when the service is constructed. Every remote call in
     * this class goes through it with a Callback argument, so the Retrofit call returns at once
     * and results are handled later in success or failure.
     */
    private final RestApi restApi;
    /**
     * The three batch runnables post results and Flag(false) through this field. The callbacks
     * post through Application.getInstance().getRepository(), the same call that filled this
     * field.
     */
    private final Bus eventBus;
    /**
     * Stays null until onCreate runs. Every method that reads this field, rather than calling
     * getContentResolver() itself, needs onCreate to have happened first. syncDevices is the one
     * method that calls getContentResolver() directly.
     */
    private ContentResolver contentResolver;
    /**
     * Compared with the "error" member of a 401 response body in deleteConnectedDevice and
     * deleteDoctorAccess. A match means the server no longer has the resource, so the local row is
     * dropped as if the delete had succeeded.
     */
    private final String resourceMissingMessage = "resource does not exist";

    /**
     * Counts upload requests that performSync has started and not yet settled. The count goes up
     * just before each create, update or delete call. It goes down in finishPendingRequest, which
     * is reached through markItemComplete, removeLocalItem and applyCloudItem.
     */
    private int pendingRequests;

    /**
     * The base context is not attached during construction, so only the Application-held objects
     * are fetched here. The content resolver waits for onCreate.
     */
    public SyncService() {
        pendingRequests = 0;
        restApi = Application.getInstance().getRestApi();
        eventBus = Application.getInstance().getRepository();
    }

    /**
     * Reads the action, pulls the extras it needs with defaults, and hands off to one private
     * method. Each method starts an asynchronous request, so this returns before any result is
     * stored.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        // A null or empty action does nothing; TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(action))
            return;

        final BaseBundle extras = intent.getExtras();
        Logger.debug(TAG, action);

        switch (action) {
            case "com.prirorio.esysta.action.REQUEST_REFRESH": {
                // A boxed Long keeps "no lower bound" apart from 0. getLong would return 0 for a
                // missing key, so it is read only when the key is present; otherwise null is
                // passed on to getEntries.
                Long from = null;
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.FROM")) {
                    from = extras.getLong("com.prirorio.esysta.extra.FROM");
                }
                requestRefresh(from);
                break;
            }
            case "com.prirorio.esysta.action.REQUEST_APP_SETTINGS":
                requestAppSettings();
                break;
            case "com.prirorio.esysta.action.TRANSMIT_APP_SETTINGS":
                // The mobile glucose unit is sent as null when the user follows the portal unit,
                // and as the stored unit's value otherwise. requestAppSettings reads null back the
                // same way.
                AppSettings appSettings = new AppSettings();
                appSettings.setMobileglucoseUnit(AppPreferences.isGlucoseUnitPortal(this)
                        ? null : AppPreferences.getGlucoseUnit(this).getValue());
                appSettings.setAutoSyncData(AppPreferences.isDeviceAutoConnect(this));
                transmitAppSettings(appSettings);
                break;
            case "com.prirorio.esysta.action.REQUEST_MORE": {
                // Same pattern as FROM: a missing TO extra leaves the bound null instead of 0.
                Long to = null;
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.TO")) {
                    to = extras.getLong("com.prirorio.esysta.extra.TO");
                }
                requestMore(to);
                break;
            }
            case "com.prirorio.esysta.action.REQUEST_PROFILE":
                requestProfile();
                break;
            case "com.prirorio.esysta.action.PERFORM_SYNC":
                performSync();
                break;
            case "com.prirorio.esysta.action.REQUEST_CURRENT_EVALUATION":
                requestCurrentEvaluation();
                break;
            case "com.prirorio.esysta.action.VERIFY_VOUCHER": {
                // A missing extra sends an empty voucher code, so the server answers it like any
                // other code.
                String voucher = "";
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.VOUCHER")) {
                    voucher = extras.getString("com.prirorio.esysta.extra.VOUCHER");
                }
                verifyVoucher(voucher);
                break;
            }
            case "com.prirorio.esysta.action.REQUEST_DEVICES":
                requestBondedDevices();
                break;
            case "com.prirorio.esysta.action.POST_CARBOHYDRATE_UNIT": {
                // Defaults to the empty string. postCarbohydrateUnit only uses this name in its
                // failure branch, where "" is not a valid constant and nothing is posted.
                String name = "";
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.CARBOHYDRATE_UNIT")) {
                    name = extras.getString("com.prirorio.esysta.extra.CARBOHYDRATE_UNIT");
                }
                // The unit stored in preferences before this request is the one sent to the
                // server, not the name from the extra.
                Profile.CarbohydrateUnit previous = AppPreferences.getCarbohydrateUnit(this);
                postCarbohydrateUnit(previous, name);
                break;
            }
            case "com.prirorio.esysta.action.POST_GLUCOSE_LIMITS": {
                // Stored limits are the starting point, and each extra replaces only its own
                // bound. For example, with stored limits 70 and 180 and only a LOW extra of 60,
                // the limits posted are 60 and 180.
                int lowLimit = AppPreferences.getGlucoseLimitLow(this);
                int highLimit = AppPreferences.getGlucoseLimitHigh(this);
                if (extras != null) {
                    if (extras.containsKey("com.prirorio.esysta.extra.GLUCOSE_LIMIT_LOW"))
                        lowLimit = extras.getInt("com.prirorio.esysta.extra.GLUCOSE_LIMIT_LOW");
                    if (extras.containsKey("com.prirorio.esysta.extra.GLUCOSE_LIMIT_HIGH"))
                        highLimit = extras.getInt("com.prirorio.esysta.extra.GLUCOSE_LIMIT_HIGH");
                }
                GlucoseLimits glucoseLimits = new GlucoseLimits(lowLimit, highLimit);
                postGlucoseLimits(glucoseLimits);
                break;
            }
            case "com.prirorio.esysta.action.GRANT_DOCTOR_ACCESS":
                // The doctor id is required. Without it the intent is dropped, because getInt on a
                // missing key would give 0.
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.DOCTOR_ID")) {
                    grantDoctorAccess(extras.getInt("com.prirorio.esysta.extra.DOCTOR_ID"));
                }
                break;
            case "com.prirorio.esysta.action.DELETE_DOCTOR_ACCESS":
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.DOCTOR_ID")) {
                    deleteDoctorAccess(extras.getInt("com.prirorio.esysta.extra.DOCTOR_ID"));
                }
                break;
            case "com.prirorio.esysta.action.SEARCH_AVAILABLE_DOCTORS":
                // A search runs only when name, city and number are all present. A missing key
                // skips the request, and no event is posted.
                if (extras != null
                        && extras.containsKey("com.prirorio.esysta.extra.DOCTOR_NAME")
                        && extras.containsKey("com.prirorio.esysta.extra.DOCTOR_CITY")
                        && extras.containsKey("com.prirorio.esysta.extra.DOCTOR_NUMBER")) {
                    searchAvailableDoctors(extras.getString("com.prirorio.esysta.extra.DOCTOR_NAME"),
                            extras.getString("com.prirorio.esysta.extra.DOCTOR_CITY"),
                            extras.getString("com.prirorio.esysta.extra.DOCTOR_NUMBER"));
                }
                break;
            case "com.prirorio.esysta.action.REQUEST_DOCTOR_LIST":
                requestDoctorList();
                break;
            case "com.prirorio.esysta.action.REQUEST_EXPECTED_HBA1C": {
                // Without a TIMESTAMP extra no request is made. This keeps requestExpectedHba1c
                // from comparing against a made-up 0.
                Long timestamp = null;
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.TIMESTAMP")) {
                    timestamp = extras.getLong("com.prirorio.esysta.extra.TIMESTAMP");
                }
                if (timestamp != null) {
                    requestExpectedHba1c(timestamp);
                }
                break;
            }
            case "com.prirorio.esysta.action.REQUEST_EMPOWERMENT_SCORE":
                requestEmpowermentScore();
                break;
            case "com.prirorio.esystaaction.REQUEST_DIGA_STATUS":
                requestDigaStatus();
                break;
            case "com.prirorio.esysta.action.UPDATE_SURVEY_CONSENT":
                // The consent change is sent only when ALLOWED is present, so a missing extra
                // never turns consent off by default.
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.ALLOWED")) {
                    updateSurveyConsent(extras.getBoolean("com.prirorio.esysta.extra.ALLOWED"));
                }
                break;
            case "com.prirorio.esysta.action.UPDATE_DATA_CONSENT":
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.ALLOWED")) {
                    updateDataConsent(extras.getBoolean("com.prirorio.esysta.extra.ALLOWED"));
                }
                break;
            case "com.prirorio.esysta.action.REQUEST_DAYS_EVALUATION": {
                // This action reads TIMESTAMP as a string and passes it unchanged to
                // getDaysEvaluation. An absent key sends the empty string.
                String date = "";
                if (extras != null && extras.containsKey("com.prirorio.esysta.extra.TIMESTAMP")) {
                    date = extras.getString("com.prirorio.esysta.extra.TIMESTAMP");
                }
                requestDaysEvaluation(date);
                break;
            }
            case "com.prirorio.esysta.action.SYNC_DEVICES":
                syncDevices();
                break;
        }
    }

    /**
     * Walks every PENDING device and sends it according to its rest method. Each callback that
     * succeeds sets the row to COMPLETE or deletes it. A failure only logs, except the 401 case in
     * deleteConnectedDevice, so the row stays PENDING and is picked up again on the next
     * SYNC_DEVICES.
     */
    private void syncDevices() {
        ContentResolver resolver = getContentResolver();
        // Only PENDING devices are sent. A linked TalriNia record, found by device_id, is
        // attached before sending. Rest methods other than POST, PUT and DELETE are ignored.
        Cursor cursor = resolver.query(EsystaContract.DevicesContract.CONTENT_URI,
                EsystaContract.DevicesContract.PROJECTION,
                "transfer_state = ?",
                new String[]{Device.TransferState.PENDING.name()}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Device device = Device.fromCursor(cursor);
                Cursor pairedDevice = resolver.query(EsystaContract.DevicesTalriniaContract.CONTENT_URI,
                        EsystaContract.DevicesTalriniaContract.PROJECTION,
                        "device_id = ?",
                        new String[]{String.valueOf(device.getId())}, null);
                // Only the first matching TalriNia row is attached. A device with no linked row is
                // sent without one.
                if (pairedDevice != null && pairedDevice.moveToFirst()) {
                    device.setSanofiTalriNiaDevice(SanofiTalriNiaDevice.fromCursor(pairedDevice));
                    pairedDevice.close();
                }

                // Uploads for one device are not ordered against the others. Each call returns at
                // once and its callback runs later.
                switch (device.getRestMethod()) {
                    case POST:
                        transmitConnectedDevice(device);
                        break;
                    case PUT:
                        updateConnectedDevice(device);
                        break;
                    case DELETE:
                        deleteConnectedDevice(device);
                        break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Fetches the evaluations for the given day string, upserts each one with its details, and
     * reports how many arrived together with the newest valid date.
     */
    private void requestDaysEvaluation(String timestamp) {
        restApi.getDaysEvaluation(timestamp, new Callback<Evaluation[]>() {
            @Override
            public void success(Evaluation[] evaluations, Response response) {
                Object event;
                // An empty array means the server has nothing for that day, which is reported as
                // NoMoreEntriesEvent.
                if (evaluations.length > 0) {
                    // Only valid evaluations count toward the newest date, but invalid ones are
                    // still saved. For dates 100 (valid), 300 (invalid) and 200 (valid) the event
                    // carries a count of 3 and a date of 200. If none are valid the date stays 0.
                    long latestEvaluationDate = 0;
                    for (Evaluation evaluation : evaluations) {
                        if (evaluation.isValid()) {
                            latestEvaluationDate = Math.max(latestEvaluationDate, evaluation.getDate());
                        }
                        saveEvaluation(evaluation);
                    }
                    event = new MoreEntriesLoadedEvent(evaluations.length, latestEvaluationDate);
                } else {
                    event = new NoMoreEntriesEvent();
                }
                // Posted after every evaluation has been written, because saveEvaluation works
                // synchronously inside this callback.
                Application.getInstance().getRepository().post(event);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestDaysEvaluation failure ; error = " + error);
                // Failure posts Flag(true). The batch runnables post Flag(false) when applyBatch
                // throws, so listeners can tell the two apart.
                Application.getInstance().getRepository().post(new Flag(true));
            }
        });
    }

    /**
     * Upserts one evaluation keyed by its date, so the same date fetched twice updates the
     * existing row instead of adding a second one. The row id found or created is then used to
     * store the details.
     */
    private void saveEvaluation(Evaluation evaluation) {
        ContentValues contentValues = Evaluation.toContentValues(evaluation);
        ContentResolver resolver = contentResolver;
        Uri uri = EsystaContract.EvaluationsContract.CONTENT_URI;
        String[] projection = EsystaContract.EvaluationsContract.PROJECTION;
        String[] selectionArgs = new String[]{String.valueOf(evaluation.getDate())};
        Cursor cursor = resolver.query(uri, projection, "date = ?",
                selectionArgs, null);

        if (cursor != null) {
            // getCount() > 0 is checked first, so moveToFirst runs only when a row can be read.
            boolean evaluationExists = cursor.getCount() > 0 && cursor.moveToFirst();
            int evaluationId;
            if (evaluationExists) {
                resolver.update(uri, contentValues, "date = ?",
                        selectionArgs);
                // The id comes from the existing row's _id column. getColumnIndexOrThrow throws if
                // PROJECTION does not include _id.
                evaluationId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            } else {
                Uri result = resolver.insert(uri, contentValues);
                // The provider's insert returns a URI whose last segment is the new row id, for
                // example ".../evaluations/42" gives 42. parseInt needs that segment to be
                // numeric.
                evaluationId = Integer.parseInt(result.getLastPathSegment());
            }
            cursor.close();

            // Details are stored after the parent row exists, because they are linked through its
            // id.
            saveEvaluationDetails(evaluation, evaluationId);
        }
    }

    /**
     * Chooses insert or update for the details as a whole. Any existing detail row for this
     * evaluation means every detail is treated as an update.
     */
    private void saveEvaluationDetails(Evaluation evaluation, int evaluationId) {

        Cursor details = contentResolver.query(EsystaContract.EvaluationDetailsContract.CONTENT_URI,
                new String[]{},
                "evaluation_id = ?",
                new String[]{String.valueOf(evaluationId)}, null);

        if (details != null) {
            // In the update path each detail is matched by evaluation_id and type. A type with no
            // existing row therefore matches nothing and is not added.
            if (details.getCount() > 0) {
                updateEvaluationDetails(evaluation, evaluationId);
            } else {
                // insert details
                insertEvaluationDetails(evaluation, evaluationId);
            }

            details.close();
        }
    }

    private void insertEvaluationDetails(Evaluation evaluation, int evaluationId) {
        // Each detail gets the parent id before conversion, so the stored row points at the
        // evaluation found or created in saveEvaluation.
        for (EvaluationDetails detail : evaluation.getDetails()) {
            detail.setEvaluationId(evaluationId);
            ContentValues detailValues = EvaluationDetails.toContentValues(detail);
            contentResolver.insert(EsystaContract.EvaluationDetailsContract.CONTENT_URI,
                    detailValues);
        }
    }

    private void updateEvaluationDetails(Evaluation evaluation, int evaluationId) {
        for (EvaluationDetails detail : evaluation.getDetails()) {
            // Two placeholders bind the parent id and the detail type. Together they pick the one
            // detail row of that type under the evaluation.
            String where = "evaluation_id = ?  AND type = ?";
            String[] whereArgs = new String[]{String.valueOf(evaluationId),
                    String.valueOf(detail.getType())};
            detail.setEvaluationId(evaluationId);
            ContentValues detailValues = EvaluationDetails.toContentValues(detail);
            contentResolver.update(EsystaContract.EvaluationDetailsContract.CONTENT_URI,
                    detailValues, where, whereArgs);
        }
    }

    /**
     * Copies the server's app settings into preferences: the glucose unit choice and the auto-sync
     * flag.
     */
    private void requestAppSettings() {
        restApi.getAppSettings(new Callback<AppSettings>() {
            @Override
            public void success(AppSettings appSettings, Response response) {
                // A null unit from the server means the portal's unit is used. transmitAppSettings
                // sends null for the same choice.
                if (appSettings.getMobileglucoseUnit() == null) {
                    AppPreferences.setGlucoseUnitToPortal(SyncService.this);
                } else {
                    String unitFromPortal = appSettings.getMobileglucoseUnit();
                    // Any unit string other than the MGDL value, including an unknown one, is
                    // stored as MMOLL.
                    Profile.GlucoseUnit unit = Profile.GlucoseUnit.MMOLL;
                    if (Profile.GlucoseUnit.MGDL.getValue().equals(unitFromPortal)) {
                        unit = Profile.GlucoseUnit.MGDL;
                    }
                    AppPreferences.setGlucoseUnit(SyncService.this, unit);
                }

                // Applied on every success, whichever glucose unit branch ran.
                AppPreferences.setDeviceAutoConnect(SyncService.this, appSettings.getAutoSyncData());
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestAppSettings failure ; error = " + error);
            }
        });
    }

    /**
     * Sends the settings built in onHandleWork. The echoed settings on success are not used, and a
     * failure is only logged.
     */
    private void transmitAppSettings(AppSettings appSettings) {
        restApi.transmitAppSettings(appSettings, new Callback<AppSettings>() {
            @Override
            public void success(AppSettings appSettings, Response response) {
                //do nothing
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "transmitAppSettings failure ; error = " + error);
            }
        });
    }

    /**
     * Pulls entries from the given lower bound, or without one when from is null. It merges the
     * three item lists and reconciles them fully with local rows. It then queues pending local
     * work for upload.
     */
    private void requestRefresh(Long from) {
        restApi.getEntries(from, null, null, new Callback<TransferItem>() {

            @Override
            public void success(TransferItem transferItem, Response response) {
                ArrayList<Item> cloudItems = new ArrayList<>();

                // Glucose, insulin and carbohydrate entries are put into one list, and
                // Collections.sort orders them by Item's own compareTo before reconciliation.
                cloudItems.addAll(transferItem.getGlucose());
                cloudItems.addAll(transferItem.getInsulin());
                cloudItems.addAll(transferItem.getCarbohydrate());

                Collections.sort(cloudItems);

                Object result = new EntriesLoadedEvent();

                // The reconcile batch is built here on the callback's thread and applied on a new
                // thread. applyPendingOperations then starts a second thread of its own. Nothing
                // makes one thread wait for the other.
                applyItemsAndNotify(cloudItems, transferItem.getPeriodMin(), transferItem.getPeriodMax(), result);
                applyPendingOperations();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestRefresh failure ; error = " + error);
            }
        });
    }

    private void requestMore(Long to) {
        // Pages backward: only the upper bound is sent, with 28 as the third argument to
        // getEntries. New items are only inserted, never reconciled.
        restApi.getEntries(null, to, 28, new Callback<TransferItem>() {

            @Override
            public void success(TransferItem transferItem, Response response) {

                ArrayList<Item> cloudItems = new ArrayList<>();

                cloudItems.addAll(transferItem.getGlucose());
                cloudItems.addAll(transferItem.getInsulin());
                cloudItems.addAll(transferItem.getCarbohydrate());

                Collections.sort(cloudItems);

                Object result;

                Long periodMin = transferItem.getPeriodMin();

                // Any one of three cases ends paging: no items came back, the server sent no
                // periodMin, or periodMin equals the value already stored. For example, a stored
                // periodMin of 1000 and a reply periodMin of 1000 gives NoMoreEntriesEvent, while
                // a reply of 900 gives MoreEntriesAvailableEvent.
                if (cloudItems.isEmpty()) {
                    result = new NoMoreEntriesEvent();
                } else if (periodMin == null) {
                    result = new NoMoreEntriesEvent();
                } else if (periodMin.equals(AppPreferences.getPeriodMin(SyncService.this))) {
                    result = new NoMoreEntriesEvent();
                } else {
                    result = new MoreEntriesAvailableEvent();
                }

                // The event is chosen before the insert, but it is posted only after the batch and
                // the period preferences are written.
                applyItemsInBackground(cloudItems, periodMin, transferItem.getPeriodMax(), result);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestMore failure ; error = " + error);
            }
        });
    }

    /**
     * Copies the profile into preferences field by field, posts ProfileUpdatedEvent and then
     * cancels the running sync.
     */
    private void requestProfile() {
        restApi.getProfile(new Callback<Profile>() {
            @Override
            public void success(Profile profile, Response response) {
                AppPreferences.setName(SyncService.this, profile.getName());
                AppPreferences.setHashedEmail(SyncService.this, DialogHelper.hash(profile.getEmail().trim().toLowerCase()));
                AppPreferences.setHashedUsername(SyncService.this, DialogHelper.hash(profile.getUsername().trim().toLowerCase()));
                AppPreferences.setGlucoseLimitLow(SyncService.this, profile.getGlucoseLimits().getLow());
                AppPreferences.setGlucoseLimitHigh(SyncService.this, profile.getGlucoseLimits().getHigh());
                AppPreferences.setPortalGlucoseUnit(SyncService.this, profile.getGlucoseUnit());
                AppPreferences.setCarbohydrateUnit(SyncService.this, profile.getCarbohydrateUnit());
                AppPreferences.setVoucherFeaturesAssistant(SyncService.this, profile.getVoucherFeatures().getAssistant());
                AppPreferences.setVoucherFeaturesConnect(SyncService.this, profile.getVoucherFeatures().getConnect());
                AppPreferences.setSurveySwitch(SyncService.this, profile.getSurveyConsent());
                AppPreferences.setDataAnalysisSwitch(SyncService.this, profile.getDataConsent());
                // 24L * 3600 * 14000 is 1,209,600,000 ms, which is 14 days. A user registered at
                // time R counts as new while the current time is below R + 1,209,600,000.
                AppPreferences.setNewUser(SyncService.this, System.currentTimeMillis() < profile.getRegistrationDate() + 24L * 3600 * 14000);
                AppPreferences.setDigaStatus(SyncService.this, profile.isDigaEnabled());
                Application.getInstance().getRepository().post(new ProfileUpdatedEvent());
                // cancelSync runs only after preferences are written and the event is posted. A
                // failed profile request does not cancel the sync.
                Application.getInstance().cancelSync();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestProfile failure ; error = " + error);
            }
        });
    }

    /**
     * Creates the device on the server. The local cloud id is cleared first, so the POST body
     * carries none. On success the row found by serial number gets the returned cloud id and the
     * state COMPLETE.
     */
    private void transmitConnectedDevice(Device device) {
        device.setCloudId(null);
        restApi.transmitConnectedDevice(device, new Callback<CloudId>() {
            @Override
            public void success(CloudId cloudId, Response response) {
                // mark local connectedDevice as complete
                ContentValues contentValues = new ContentValues();
                contentValues.put("transfer_state", Device.TransferState.COMPLETE.name());
                contentValues.put("cloud_id", cloudId.getCloudId());
                // Rows are matched by serial number, not _id, so every local row with this serial
                // is marked.
                contentResolver.update(EsystaContract.DevicesContract.CONTENT_URI,
                        contentValues,
                        "serial_number = ?",
                        new String[]{device.getSerialNumber()});
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "transmitConnectedDevice failure ; error = " + error);
            }
        });
    }

    /**
     * Sends the whole device to its cloud id. The serial number is kept in a final local so the
     * callback can find the row and mark it COMPLETE.
     */
    private void updateConnectedDevice(Device device) {
        final String serialNumber = device.getSerialNumber();
        restApi.updateConnectedDevice(String.valueOf(device.getCloudId()), device,
                new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // mark local connectedDevice as complete
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("transfer_state", Device.TransferState.COMPLETE.name());
                        contentResolver.update(EsystaContract.DevicesContract.CONTENT_URI,
                                contentValues,
                                "serial_number = ?",
                                new String[]{serialNumber});
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error(TAG, "updateConnectedDevice failure ; error = " + error);
                    }
                });
    }

    /**
     * Deletes the device on the server, then deletes every local row with its serial number and
     * restarts DeviceAutoConnectService so the device list it works from is read again.
     */
    private void deleteConnectedDevice(Device device) {
        final String serialNumber = device.getSerialNumber();
        restApi.deleteConnectedDevice(String.valueOf(device.getCloudId()), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // remove local device
                contentResolver.delete(EsystaContract.DevicesContract.CONTENT_URI,
                        "serial_number = ?",
                        new String[]{serialNumber});
                DeviceAutoConnectService.start(SyncService.this);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "deleteConnectedDevice failure ; error = " + error);
                Response errorResponse = error.getResponse();
                // Only a 401 whose JSON body has an "error" equal to resourceMissingMessage is
                // treated as success. Any other failure leaves the row PENDING with method DELETE
                // for the next device sync.
                if (errorResponse != null && errorResponse.getStatus() == 401) {
                    // getBodyAs with JsonElement lets Gson parse the body. The cast needs that
                    // body to be a JSON object, and a null body gives a null errorMessage.
                    JsonObject errorBody = (JsonObject) error.getBodyAs(JsonElement.class);
                    String errorMessage = errorBody == null || !errorBody.has("error") ? null : errorBody.get("error").getAsString();
                    if (resourceMissingMessage.equals(errorMessage)) {
                        contentResolver.delete(EsystaContract.DevicesContract.CONTENT_URI,
                                "serial_number = ?",
                                new String[]{serialNumber});
                        DeviceAutoConnectService.start(SyncService.this);
                    }
                }
            }
        });
    }

    /**
     * Inserts each server device that has no local row with the same serial number, restarts
     * auto-connect, and posts BondedDevicesLoadedEvent. An empty array still does both of the last
     * two steps.
     */
    private void requestBondedDevices() {
        restApi.getBondedDevices(new Callback<Device[]>() {
            @Override
            public void success(Device[] devices, Response response) {
                for (Device device : devices) {
                    insertDeviceIfAbsent(device);
                }
                DeviceAutoConnectService.start(SyncService.this);
                Application.getInstance().getRepository().post(new BondedDevicesLoadedEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestBondedDevices failure ; error = " + error);
            }
        });
    }

    /**
     * The device-found flag is set for every device passed in, even one that is already stored
     * locally.
     */
    private void insertDeviceIfAbsent(Device device) {
        AppPreferences.setDeviceFound(this, true);
        Cursor cursor = contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI,
                new String[0],
                "serial_number = ?",
                new String[]{device.getSerialNumber()},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                cursor.close();
                if (count > 0) {
                    // already exists
                    return;
                }
            }
        }

        // GET with COMPLETE marks the row as already in step with the server. syncDevices selects
        // only PENDING rows, so it never sends this row back.
        device.setRestMethod(Device.RestMethod.GET);
        device.setTransferState(Device.TransferState.COMPLETE);
        ContentValues values = Device.toContentValues(device);
        contentResolver.insert(EsystaContract.DevicesContract.CONTENT_URI, values);

        SanofiTalriNiaDevice talriNiaDevice = device.getSanofiTalriNiaDevice();
        if (talriNiaDevice != null) {
            // The row is queried again by serial number to get its local _id, which links the
            // TalriNia row to it.
            cursor = contentResolver.query(EsystaContract.DevicesContract.CONTENT_URI,
                    new String[]{"_id"},
                    "serial_number = ?",
                    new String[]{device.getSerialNumber()},
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // assign deviceId to talriNiaDevice
                    talriNiaDevice.setDeviceId(Device.getIdFromCursor(cursor));
                    cursor.close();
                }
            }

            // The ContentValues object is cleared and then replaced with the TalriNia values. The
            // device id used is the local _id found just above.
            values.clear();
            values = SanofiTalriNiaDevice.toContentValues(talriNiaDevice);

            contentResolver.insert(EsystaContract.DevicesTalriniaContract.CONTENT_URI, values);
            AppPreferences.setTalriniaFound(this, true);
        }
    }

    /**
     * Fetches the current evaluation and upserts it through saveEvaluation.
     * CurrentEvaluationLoadedEvent is posted even when the server returns null.
     */
    private void requestCurrentEvaluation() {
        restApi.getCurrentEvaluation(new Callback<Evaluation>() {

            @Override
            public void success(Evaluation evaluation, Response response) {

                if (evaluation != null) {
                    saveEvaluation(evaluation);
                }

                CurrentEvaluationLoadedEvent event = new CurrentEvaluationLoadedEvent();
                Application.getInstance().getRepository().post(event);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestCurrentEvaluation failure ; error = " + error);
            }
        });
    }

    /**
     * Sends the voucher code. Success refreshes the profile, whose voucher features may change,
     * and posts the server's message in a TitleHolder. A failure with a response posts the body's
     * error in a NameHolder. A failure without a response, such as a network error, posts nothing.
     */
    private void verifyVoucher(String voucher) {
        VoucherCode voucherCode = new VoucherCode(voucher);
        restApi.transmitVoucher(voucherCode, new Callback<VoucherMessage>() {
            @Override
            public void success(VoucherMessage voucherMessage, Response response) {
                requestProfile();
                Application.getInstance().getRepository().post(new TitleHolder(voucherMessage.getMessage()));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "verifyVoucher failure ; error = " + error);
                if (error.getResponse() == null) {
                    return;
                }
                // The error body is parsed as VoucherMessage, and getError is called on the result
                // without a null check.
                VoucherMessage voucherMessage = (VoucherMessage) error.getBodyAs(VoucherMessage.class);
                Application.getInstance().getRepository().post(new NameHolder(voucherMessage.getError()));
            }
        });
    }

    /**
     * Replaces the whole empowerment table. A delete of all rows is followed by one insert, and a
     * null score leaves the table empty. Both run in one applyBatch on a new thread, and the event
     * follows the batch.
     */
    private void requestEmpowermentScore() {
        restApi.getEmpowermentScore(new Callback<EmpowermentScore>() {
            @Override
            public void success(EmpowermentScore empowermentScore, Response response) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                operations.add(ContentProviderOperation.newDelete(EsystaContract.EmpowermentContract.CONTENT_URI).build());
                if (empowermentScore != null) {
                    operations.add(ContentProviderOperation.newInsert(EsystaContract.EmpowermentContract.CONTENT_URI).withValues(EmpowermentScore.toContentValues(empowermentScore)).build());
                }

                Object result = new EmpowermentScoreLoadedEvent();
                new Thread(new OperationBatchRunnable(operations, result)).start();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestEmpowermentScore failure ; error = " + error);
            }
        });
    }

    /**
     * Stores the diga flag from the server. Any failure stores false, so a failed request turns
     * the flag off instead of keeping the old value.
     */
    private void requestDigaStatus() {

        restApi.getDigaStatus(new Callback<DigaStatus>() {
            @Override
            public void success(DigaStatus digaStatus, Response response) {
                AppPreferences.setDigaStatus(getApplicationContext(), digaStatus.isDigaEnabled());
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "updateSurveyConsent failure ; error = " + error);
                AppPreferences.setDigaStatus(getApplicationContext(), false);
            }
        });
    }

    /**
     * Replaces the doctors table in one batch: delete everything, then add one row for each doctor
     * and address. A doctor with two addresses gives two rows, and a doctor with none gives one
     * row built without address fields. A null list leaves the table empty.
     */
    private void requestDoctorList() {
        restApi.getDoctorList(new Callback<ArrayList<Doctor>>() {
            @Override
            public void success(ArrayList<Doctor> doctors, Response response) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                operations.add(ContentProviderOperation.newDelete(EsystaContract.DoctorsContract.CONTENT_URI).build());

                if (doctors != null) {
                    for (Doctor doctor : doctors) {
                        if (doctor.getAddresses().size() > 0) {
                            for (Address address : doctor.getAddresses()) {
                                operations.add(ContentProviderOperation.newInsert(EsystaContract.DoctorsContract.CONTENT_URI)
                                        .withValues(Doctor.doctorWithAddressToContentValues(doctor, address))
                                        .build());

                            }
                        } else {
                            operations.add(ContentProviderOperation.newInsert(EsystaContract.DoctorsContract.CONTENT_URI)
                                    .withValues(Doctor.doctorWithoutAddressToContentValues(doctor))
                                    .build());
                        }
                    }
                }

                Object result = new DoctorListLoadedEvent();
                new Thread(new OperationBatchRunnable(operations, result)).start();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "updateSurveyConsent failure ; error = " + error);
            }
        });
    }

    /**
     * Sends the survey consent. The stored switch is set from the outcome of this call, not
     * directly from the request.
     */
    private void updateSurveyConsent(Boolean allowed) {

        final SurveyConsent surveyConsent = new SurveyConsent(allowed);
        restApi.transmitSurveyConsent(surveyConsent, new Callback<PrivacyConsentResponse>() {
            @Override
            public void success(PrivacyConsentResponse privacyConsentResponse, Response response) {
                // The == operators group from the left, so this stores (status == 204) == allowed.
                // With allowed true, 204 gives true and 200 gives false. With allowed false, 204
                // gives false and 200 gives true.
                AppPreferences.setSurveySwitch(SyncService.this, response.getStatus() == 204 == allowed);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "updateSurveyConsent failure ; error = " + error);
                // On failure the switch is set to the opposite of the requested value.
                AppPreferences.setSurveySwitch(SyncService.this, !allowed);
            }
        });
    }

    private void updateDataConsent(Boolean allowed) {
        final DataConsent dataConsent = new DataConsent(allowed);
        restApi.transmitDataConsent(dataConsent, new Callback<PrivacyConsentResponse>() {
            @Override
            public void success(PrivacyConsentResponse privacyConsentResponse, Response response) {
                // Same rule as the survey switch: (status == 204) == allowed, so the answer for
                // allowed false is inverted by a 204.
                AppPreferences.setDataAnalysisSwitch(SyncService.this, response.getStatus() == 204 == allowed);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "updateDataConsent failure ; error = " + error);
                AppPreferences.setDataAnalysisSwitch(SyncService.this, !allowed);
            }
        });
    }

    /**
     * Stores the expected HbA1c only when the reply's timestamp equals the requested one. A reply
     * for another timestamp is dropped, and no event is posted.
     */
    private void requestExpectedHba1c(long requestTimestamp) {

        restApi.getExpectedHba1c(requestTimestamp, new Callback<ExpectedHba1c>() {
            @Override
            public void success(ExpectedHba1c expectedHba1cData, Response response) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                long responseTimestamp = expectedHba1cData.getTimestamp();
                if (responseTimestamp == requestTimestamp) {
                    operations.add(ContentProviderOperation.newDelete(EsystaContract.ExpectedHba1cContract.CONTENT_URI).build());
                    // The stored row gets a calculation timestamp at the end of the reply's day,
                    // set by normalizeHba1cTimestamp. The old table content is deleted in the same
                    // batch.
                    operations.add(ContentProviderOperation.newInsert(EsystaContract.ExpectedHba1cContract.CONTENT_URI).withValues(ExpectedHba1c.toContentValues(normalizeHba1cTimestamp(expectedHba1cData))).build());

                    Object result = new ExpectedHba1cLoadedEvent();
                    new Thread(new OperationBatchRunnable(operations, result)).start();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "requestExpectedHba1c failure ; error = " + error);
            }
        });
    }

    /**
     * Sets the calculation timestamp to 23:59:59.000 on the calendar day of the reply's timestamp,
     * in the device's default time zone. A timestamp at 08:15 local time on some day becomes
     * 23:59:59.000 local time on that same day. The object passed in is changed and returned.
     */
    private ExpectedHba1c normalizeHba1cTimestamp(ExpectedHba1c expectedHba1cData) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(expectedHba1cData.getTimestamp());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        expectedHba1cData.setCalculationTimestamp(calendar.getTimeInMillis());
        return expectedHba1cData;
    }

    /**
     * Searches doctors by name, city and number, with no id. A 200 posts the list and a 204 posts
     * a DoctorList holding null. Any other success status posts nothing.
     */
    private void searchAvailableDoctors(String name, String city, String number) {
        DoctorApiExchange doctorSearch = new DoctorApiExchange(name, city, number, null);
        restApi.searchAvailableDoctors(doctorSearch, new Callback<ArrayList<Doctor>>() {
            @Override
            public void success(ArrayList<Doctor> doctors, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        Application.getInstance().getRepository().post(new DoctorList(doctors));
                        break;
                    case 204:
                        Application.getInstance().getRepository().post(new DoctorList(null));
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "searchAvailableDoctors failure ; error = " + error);
            }
        });
    }

    /**
     * Grants access to the doctor with this id, which is the only field set in the exchange
     * object. The doctor returned by the server is posted in a DoctorHolder.
     */
    private void grantDoctorAccess(int id) {
        final DoctorApiExchange doctorAccess = new DoctorApiExchange(null, null, null, id);
        restApi.grantDoctorAccess(doctorAccess, new Callback<Doctor>() {
            @Override
            public void success(Doctor doctor, Response response) {
                Application.getInstance().getRepository().post(new DoctorHolder(doctor));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "grantDoctorAccess failure ; error = " + error);
            }
        });
    }

    /**
     * The body is the unit that was stored before the change. On success the Priority event
     * carries the ordinal of the unit stored in preferences when the answer arrives.
     */
    private void postCarbohydrateUnit(Profile.CarbohydrateUnit previous, final String currentName) {
        restApi.postCarbohydrateUnit(previous, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Application.getInstance().getRepository().post(new Priority(AppPreferences.getCarbohydrateUnit(SyncService.this).ordinal()));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "postCarbohydrateUnit failure ; error = " + error);
                // currentName must be the exact name of a CarbohydrateUnit constant. Otherwise,
                // including for the empty default from onHandleWork, nothing is posted.
                Profile.CarbohydrateUnit unit;
                try {
                    // valueOf needs an exact, case-sensitive constant name and throws on null or
                    // unknown names. Both exceptions return without posting.
                    unit = Profile.CarbohydrateUnit.valueOf(currentName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                Application.getInstance().getRepository().post(new Priority(unit.ordinal()));
            }
        });
    }

    /**
     * Preferences are updated only after the server accepts the limits. A failure keeps the
     * previous stored limits.
     */
    private void postGlucoseLimits(final GlucoseLimits glucoseLimits) {
        restApi.postGlucoseLimits(glucoseLimits, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                AppPreferences.setGlucoseLimitLow(SyncService.this, glucoseLimits.getLow());
                AppPreferences.setGlucoseLimitHigh(SyncService.this, glucoseLimits.getHigh());
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "postGlucoseLimits failure ; error = " + error);
            }
        });
    }

    /**
     * Deletes access on the server. On success it removes every local doctor row with this
     * doctor_id, because one doctor can have a row for each address, and posts an empty
     * DoctorHolder.
     */
    private void deleteDoctorAccess(int id) {
        final int doctorId = id;
        restApi.deleteDoctorAccess(String.valueOf(doctorId), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                contentResolver.delete(EsystaContract.DoctorsContract.CONTENT_URI,
                        "doctor_id = ?",
                        new String[]{String.valueOf(doctorId)});
                Application.getInstance().getRepository().post(new DoctorHolder(null));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error(TAG, "deleteDoctorAccess failure ; error = " + error);
                Response errorResponse = error.getResponse();
                // The same resource-missing rule as device deletion applies: only a 401 with that
                // exact error text clears the local rows.
                if (errorResponse != null && errorResponse.getStatus() == 401) {
                    JsonObject errorBody = (JsonObject) error.getBodyAs(JsonElement.class);
                    String errorMessage = errorBody == null || !errorBody.has("error") ? null : errorBody.get("error").getAsString();
                    if (resourceMissingMessage.equals(errorMessage)) {
                        contentResolver.delete(EsystaContract.DoctorsContract.CONTENT_URI,
                                "doctor_id = ?",
                                new String[]{String.valueOf(doctorId)});
                        Application.getInstance().getRepository().post(new DoctorHolder(null));
                    }
                }
            }
        });
    }

    /**
     * Marks the cloud item itself as GET and COMPLETE, then builds values with the converter for
     * its kind. An item of any other kind gets an empty ContentValues.
     */
    private ContentValues contentValuesFor(Item cloudItem) {
        cloudItem.setRestMethod(Item.RestMethod.GET);
        cloudItem.setTransferState(Item.TransferState.COMPLETE);

        ContentValues result = new ContentValues();

        Item.Kind kind = cloudItem.getKind();
        if (Item.Kind.GLUCOSE == kind) {
            result = Glucose.toContentValues((Glucose) cloudItem);
        } else if (Item.Kind.INSULIN == kind) {
            result = Insulin.toContentValues((Insulin) cloudItem);
        } else if (Item.Kind.CARBOHYDRATE == kind) {
            result = Carbohydrate.toContentValues((Carbohydrate) cloudItem);
        }

        return result;
    }

    /**
     * Reconciles pulled items with local rows in three passes. First, rows matched by cloud_id are
     * deleted or overwritten. Next, rows matched by uuid get their new cloud id. Last, the cloud
     * items still unmatched are inserted. Local rows that are not COMPLETE keep their edits.
     */
    private ArrayList<ContentProviderOperation> buildSyncOperations(ArrayList<Item> cloudItems) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Map<String, Item> itemMap = new HashMap<>();

        for (Item cloudItem : cloudItems) {
            // Items sharing a cloud id collapse to the last one in sorted order.
            itemMap.put(cloudItem.getCloudId(), cloudItem);
        }

        final int size = cloudItems.size();
        String selectionUpdate = null;
        String[] selectionUpdateArgs = null;
        // Up to 1000 ids are bound as placeholders. Above that the selection is null and every
        // item row is read; the map lookup then does the filtering. With zero items both helpers
        // return null, so all rows are read and none match.
        if (size <= 1000) {
            selectionUpdate = buildInClause("cloud_id", size);
            selectionUpdateArgs = toStringArray(new ArrayList<>(itemMap.keySet()));
        }

        Cursor cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                EsystaContract.ItemsContract.PROJECTION,
                selectionUpdate,
                selectionUpdateArgs,
                null);

        while (cursor.moveToNext()) {
            final Item localItem = Item.fromCursor(cursor);
            final long rowId = localItem.getId();
            final String cloudId = localItem.getCloudId();
            Item cloudItem = itemMap.get(cloudId);
            if (cloudItem != null) {
                itemMap.remove(cloudId);
                Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, rowId);
                ContentProviderOperation.Builder builder;
                // A deletion from the cloud removes the local row in any transfer state. An update
                // only replaces a COMPLETE row. The id was already removed from the map before
                // continue, so a skipped row is not inserted again either.
                if (cloudItem.isDeleted()) {
                    builder = ContentProviderOperation.newDelete(uri);
                } else {
                    if (Item.TransferState.COMPLETE != localItem.getTransferState())
                        continue;
                    ContentValues values = contentValuesFor(cloudItem);
                    builder = ContentProviderOperation.newUpdate(uri).withValues(values);
                }
                operations.add(builder.build());
            }
        }
        // Cloud items still unmatched by cloud_id are tried by uuid. This finds local rows that
        // were sent but have not yet stored their cloud id.
        Map<String, Item> uuidMap = new HashMap<>();
        for (Item cloudItem : itemMap.values()) {
            if (cloudItem.getUuid() != null) {
                uuidMap.put(cloudItem.getUuid(), cloudItem);
            }
        }

        if (!uuidMap.isEmpty()) {
            final int uuidCount = uuidMap.size();
            String selectionUpdateUuid = null;
            String[] selectionUpdateArgsUuid = null;
            if (uuidCount <= 1000) {
                selectionUpdateUuid = buildInClause("uuid", uuidCount);
                selectionUpdateArgsUuid = toStringArray(new ArrayList<>(uuidMap.keySet()));
            }

            // The first cursor is closed here only on this path. When uuidMap is empty, the close
            // further down handles it.
            cursor.close();
            cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                    EsystaContract.ItemsContract.PROJECTION,
                    selectionUpdateUuid,
                    selectionUpdateArgsUuid,
                    null);
            while (cursor.moveToNext()) {
                final Item localItem = Item.fromCursor(cursor);
                final long rowId = localItem.getId();
                final String uuid = localItem.getUuid();
                Item cloudItem = uuidMap.get(uuid);
                if (cloudItem != null) {
                    itemMap.remove(cloudItem.getCloudId());
                    Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, rowId);
                    ContentValues values = new ContentValues();
                    values.put("cloud_id", cloudItem.getCloudId());
                    // Only the link fields are written. The local row's own values stay as they
                    // are.
                    values.put("persist_date", cloudItem.getPersistDateTimeInMillis());
                    // mark item as complete, consider all the changes already handled
                    if (localItem.getRestMethod().equals(Item.RestMethod.POST)) {
                        values.put("transfer_state", Item.TransferState.COMPLETE.name());
                    }
                    ContentProviderOperation.Builder builder;
                    builder = ContentProviderOperation.newUpdate(uri).withValues(values);
                    operations.add(builder.build());
                }
            }
        }

        cursor.close();

        // Whatever is left matched no local row at all. Those not marked deleted become new local
        // rows, and deleted ones are simply dropped.
        for (Item cloudItem : itemMap.values()) {
            if (!cloudItem.isDeleted()) {
                ContentValues values = contentValuesFor(cloudItem);
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(EsystaContract.ItemsContract.CONTENT_URI).withValues(values);
                operations.add(builder.build());
            }
        }

        return operations;
    }

    /**
     * Used when paging back: inserts only items whose cloud_id is not stored yet and leaves
     * existing rows as they are. The 1000-placeholder rule is the same as in buildSyncOperations.
     */
    private ArrayList<ContentProviderOperation> insertOperationsFor(ArrayList<Item> cloudItems) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Map<String, Item> itemMap = new HashMap<>();

        for (Item cloudItem : cloudItems) {
            itemMap.put(cloudItem.getCloudId(), cloudItem);
        }

        // exclude items already available
        String[] projection = {"cloud_id"};
        String selectionQuery = null;
        String[] selectionQueryArgs = null;

        int size = cloudItems.size();
        if (size <= 1000) {
            selectionQuery = buildInClause("cloud_id", size);
            ArrayList<String> keySet = new ArrayList<>(itemMap.keySet());
            selectionQueryArgs = toStringArray(keySet);
        }

        Cursor cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                projection,
                selectionQuery,
                selectionQueryArgs,
                null);

        while (cursor.moveToNext()) {
            // Only the cloud_id column is read. Each stored id found in the map removes that item
            // from the insert list.
            String cloudId = Item.getCloudIdFromCursor(cursor);
            Item itemFromResponse = itemMap.get(cloudId);
            if (itemFromResponse != null) {
                itemMap.remove(cloudId);
            }
        }

        cursor.close();

        for (Item cloudItem : itemMap.values()) {
            ContentValues values = contentValuesFor(cloudItem);
            operations.add(ContentProviderOperation.newInsert(EsystaContract.ItemsContract.CONTENT_URI).withValues(values).build());
        }

        return operations;
    }

    /**
     * The queries that build the batch run on the caller's thread. Only applyBatch, the period
     * preferences and the event run on the new thread.
     */
    private void applyItemsAndNotify(ArrayList<Item> cloudItems, Long periodMin, Long periodMax,
                                     final Object result) {

        ArrayList<ContentProviderOperation> batch = buildSyncOperations(cloudItems);

        new Thread(new BatchPrefsRunnable(batch, periodMin, periodMax, result)).start();
    }

    /**
     * Same threading as applyItemsAndNotify, but the batch comes from insertOperationsFor.
     */
    private void applyItemsInBackground(ArrayList<Item> cloudItems, Long periodMin, Long periodMax,
                                        final Object result) {

        ArrayList<ContentProviderOperation> batch = insertOperationsFor(cloudItems);

        new Thread(new BatchPrefsRunnable(batch, periodMin, periodMax, result)).start();
    }

    /**
     * Builds a placeholder list for an IN selection. For "uuid" and 3 it returns "uuid IN (?, ?,
     * ?)". A size of 0 or less returns null, so the query has no selection.
     */
    private String buildInClause(String fieldName, int size) {
        if (size <= 0) {
            return null;
        }
        StringBuilder result = new StringBuilder(fieldName);
        result.append(" IN (");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append("?");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * An empty list returns null, to match the null selection that buildInClause returns for size
     * 0.
     */
    private String[] toStringArray(ArrayList<String> source) {
        if (source.isEmpty()) {
            return null;
        }
        int size = source.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = source.get(i);
        }
        return result;
    }

    /**
     * Marks the row before the request goes out. The conditional updates in markItemComplete and
     * markItemFailed can then tell whether the row changed during the request.
     */
    private void markItemInProgress(long id) {
        ContentValues values = new ContentValues();
        values.put("transfer_state", Item.TransferState.IN_PROGRESS.name());
        contentResolver.update(ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id),
                values,
                null, null);
    }

    /**
     * The first update sets COMPLETE only if the row is still IN_PROGRESS. If a local edit changed
     * the state while the request ran, the update matches nothing, so the cloud fields are written
     * without touching the state. That keeps the edit queued.
     */
    private void markItemComplete(long id, Item cloudItem) {
        Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id);
        ContentValues values = Item.mapCloudFieldsToContentValues(cloudItem);
        values.put("transfer_state", Item.TransferState.COMPLETE.name());

        int count = contentResolver.update(uri, values,
                "transfer_state = ?",
                new String[]{Item.TransferState.IN_PROGRESS.name()});

        if (count == 0) {  // entry has been updated meanwhile
            values.remove("transfer_state"); // do not change its transfer state
            contentResolver.update(uri, values, null, null);
        }

        // Reached on both update paths, so a completed item always lowers the pending count.
        finishPendingRequest();
    }

    /**
     * Maps the failure to a transfer state. A 400 becomes ERROR. A 404 or 410 deletes the local
     * row. Any other HTTP status, and any non-HTTP failure, becomes RETRY. The state is written
     * only while the row is still IN_PROGRESS.
     */
    private void markItemFailed(long id, RetrofitError error) {
        ContentValues values = new ContentValues();
        Item.TransferState transferState;

        Response response = error.getResponse();
        if (RetrofitError.Kind.HTTP == error.getKind() && response != null) {
            int status = response.getStatus();
            if (status == 400) { // Bad Request
                transferState = Item.TransferState.ERROR;
            } else if (status == 410 || status == 404) { // GONE, NOT FOUND
                // Only this branch lowers the pending count, through removeLocalItem. ERROR and
                // RETRY leave the count unchanged.
                removeLocalItem(id);
                return;
            } else {
                transferState = Item.TransferState.RETRY;
            }
        } else {
            // Network, conversion and unexpected errors have kinds other than HTTP, so all of them
            // land here.
            transferState = Item.TransferState.RETRY;
        }

        values.put("transfer_state", transferState.name());
        contentResolver.update(ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id),
                values,
                "transfer_state = ?",
                new String[]{Item.TransferState.IN_PROGRESS.name()});
    }

    /**
     * Deletes the row by _id and lowers the pending count. A delete that succeeded on the server
     * and a 404 or 410 failure both end here.
     */
    private void removeLocalItem(long id) {
        contentResolver.delete(ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id),
                null, null);
        finishPendingRequest();
    }

    /**
     * While this flag is set, performSync returns at once. finishTransmission and
     * onDataTransmissionFailure clear it.
     */
    private void startSyncing() {
        Application.getInstance().setSyncing(true);
    }

    /**
     * IN_PROGRESS rows are reset and PUT or DELETE rows without a cloud id are fixed, then
     * performSync is queued from the same thread. The reset matters because performSync never
     * selects an IN_PROGRESS row.
     */
    private void applyPendingOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.addAll(pendingInProgressResetOperations());
        operations.addAll(pendingRestOperations());
        new Thread(new SyncFinishRunnable(operations)).start();
    }

    /**
     * Sends at most one local item per call. A callback that succeeds, or a failure with status
     * 400, 404 or 410, queues the next run, so items go up one at a time in _id order.
     */
    private void performSync() {
        if (Application.getInstance().isSyncing())
            return;

        final ContentResolver resolver = contentResolver;
        // A row qualifies when its state is PENDING or RETRY and it is either a create or already
        // has a cloud id. Ordering by _id with LIMIT 1 picks the oldest. PUT or DELETE rows
        // without a cloud id are left for pendingRestOperations.
        final Cursor cursor = resolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                EsystaContract.ItemsContract.PROJECTION,
                "transfer_state IN (?, ?) AND (rest_method = ?  OR cloud_id IS NOT NULL)",
                new String[]{Item.TransferState.PENDING.name(),
                        Item.TransferState.RETRY.name(),
                        Item.RestMethod.POST.name()},
                "_id ASC LIMIT 1");

        // The query returns at most one row, so this loop runs once or not at all. A row of an
        // unknown kind is marked IN_PROGRESS without any request being made.
        while (cursor.moveToNext()) {
            final long id = Item.getIdFromCursor(cursor);
            Item.RestMethod method = Item.getRestMethodFromCursor(cursor);
            Item.Kind kind = Item.getKindFromCursor(cursor);
            if (Item.RestMethod.POST == method) {
                markItemInProgress(id);
                if (kind == Item.Kind.GLUCOSE) {
                    startSyncing();
                    pendingRequests++;
                    final Glucose glucose = Glucose.fromCursor(cursor);
                    restApi.createGlucose(glucose, new Callback<Glucose>() {
                        public void success(Glucose glucose2, Response response) {
                            // A 200 goes through applyCloudItem, which first checks whether
                            // another local row already holds the returned cloud id. A 201 goes
                            // straight to markItemComplete. Any other success status updates
                            // nothing and leaves the pending count as it is.
                            switch (response.getStatus()) {
                                case 200:
                                    applyCloudItem(id, glucose2);
                                    break;
                                case 201:
                                    markItemComplete(id, glucose2);
                                    break;
                            }
                            // Runs after every success, whatever the status, and queues the next
                            // performSync.
                            finishTransmission();
                        }

                        public void failure(RetrofitError error) {
                            Logger.error(TAG, "createGlucose failure ; error = " + error);
                            // The row's state is written first. onDataTransmissionFailure then
                            // clears the syncing flag and decides whether to queue another sync.
                            markItemFailed(id, error);
                            onDataTransmissionFailure(error);
                        }
                    });
                } else if (kind == Item.Kind.INSULIN) {
                    startSyncing();
                    pendingRequests++;
                    final Insulin insulin = Insulin.fromCursor(cursor);
                    restApi.createInsulin(insulin,
                            new Callback<Insulin>() {
                                public void success(Insulin insulin2, Response response) {
                                    switch (response.getStatus()) {
                                        case 200:
                                            applyCloudItem(id, insulin2);
                                            break;
                                        case 201:
                                            markItemComplete(id, insulin2);
                                            break;
                                    }
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "createInsulin failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                } else if (kind == Item.Kind.CARBOHYDRATE) {
                    startSyncing();
                    pendingRequests++;
                    final Carbohydrate carbohydrate = Carbohydrate.fromCursor(cursor);
                    restApi.createCarbohydrate(carbohydrate,
                            new Callback<Carbohydrate>() {
                                public void success(Carbohydrate carbohydrate2, Response response) {
                                    switch (response.getStatus()) {
                                        case 200:
                                            applyCloudItem(id, carbohydrate2);
                                            break;
                                        case 201:
                                            markItemComplete(id, carbohydrate2);
                                            break;
                                    }
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "createCarbohydrate failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                }
            } else if (Item.RestMethod.PUT == method) {
                markItemInProgress(id);
                if (kind == Item.Kind.GLUCOSE) {
                    startSyncing();
                    pendingRequests++;
                    final Glucose glucose = Glucose.fromCursor(cursor);
                    // The cloud id goes in the path. The selection in performSync guarantees that
                    // a PUT row has one.
                    restApi.updateGlucose(glucose.getCloudId(), glucose,
                            new Callback<Glucose>() {
                                public void success(Glucose glucose2, Response response) {
                                    markItemComplete(id, glucose2);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "updateGlucose failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                } else if (kind == Item.Kind.INSULIN) {
                    startSyncing();
                    pendingRequests++;
                    final Insulin insulin = Insulin.fromCursor(cursor);
                    restApi.updateInsulin(insulin.getCloudId(), insulin,
                            new Callback<Insulin>() {
                                public void success(Insulin insulin2, Response response) {
                                    markItemComplete(id, insulin2);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "updateInsulin failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                } else if (kind == Item.Kind.CARBOHYDRATE) {
                    startSyncing();
                    pendingRequests++;
                    final Carbohydrate carbohydrate = Carbohydrate.fromCursor(cursor);
                    restApi.updateCarbohydrate(carbohydrate.getCloudId(), carbohydrate,
                            new Callback<Carbohydrate>() {
                                public void success(Carbohydrate carbohydrate2, Response response) {
                                    markItemComplete(id, carbohydrate2);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "updateCarbohydrate failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                }
            } else if (Item.RestMethod.DELETE == method) {
                // The cloud id is read before the row is marked. The delete request needs only
                // this id, not the item body.
                final String cloudId = Item.getCloudIdFromCursor(cursor);
                markItemInProgress(id);
                if (kind == Item.Kind.GLUCOSE) {
                    startSyncing();
                    pendingRequests++;
                    restApi.deleteGlucose(cloudId,
                            new Callback<Response>() {
                                public void success(Response response, Response response2) {
                                    // After a server-side delete the local row goes away
                                    // completely instead of being marked COMPLETE.
                                    removeLocalItem(id);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "deleteGlucose failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                } else if (kind == Item.Kind.INSULIN) {
                    startSyncing();
                    pendingRequests++;
                    restApi.deleteInsulin(cloudId,
                            new Callback<Response>() {
                                public void success(Response response, Response response2) {
                                    removeLocalItem(id);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "deleteInsulin failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                } else if (kind == Item.Kind.CARBOHYDRATE) {
                    startSyncing();
                    pendingRequests++;
                    restApi.deleteCarbohydrate(cloudId,
                            new Callback<Response>() {
                                public void success(Response response, Response response2) {
                                    removeLocalItem(id);
                                    finishTransmission();
                                }

                                public void failure(RetrofitError error) {
                                    Logger.error(TAG, "deleteCarbohydrate failure ; error = " + error);
                                    markItemFailed(id, error);
                                    onDataTransmissionFailure(error);
                                }
                            });
                }
            }
        }

        cursor.close();
    }

    /**
     * Handles a create answered with 200. If exactly one other row already has the returned cloud
     * id, this row is deleted as a duplicate. Otherwise this row takes the cloud values and is set
     * COMPLETE.
     */
    private void applyCloudItem(long id, Item cloudItem) {

        Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id);

        String cloudId = cloudItem.getCloudId();
        Cursor checkCloudId = contentResolver.query(
                EsystaContract.ItemsContract.CONTENT_URI,
                new String[]{"_id"},
                "cloud_id = ? AND _id != ?",
                new String[]{cloudId, String.valueOf(id)},
                null
        );

        boolean existsConflictingItem = false;
        if (checkCloudId != null) {
            // Only a count of exactly 1 counts as a conflict. For example, if rows 5 and 9 both
            // end up with cloud id "c1" and row 9 is being applied, row 9 is deleted and row 5
            // stays.
            if (checkCloudId.getCount() == 1) {
                existsConflictingItem = true;
            }
            checkCloudId.close();
        }

        if (existsConflictingItem) {
            contentResolver.delete(uri, null, null);
        } else {
            // The shared cloud fields are the fallback. A known kind replaces them with its full
            // converter values, and those are then set COMPLETE unconditionally.
            ContentValues values = Item.mapCloudFieldsToContentValues(cloudItem);
                //set values from child class
                if (Item.Kind.GLUCOSE == cloudItem.getKind()) {
                    values = Glucose.toContentValues((Glucose) cloudItem);
                } else if (Item.Kind.INSULIN == cloudItem.getKind()) {
                    values = Insulin.toContentValues((Insulin) cloudItem);
                } else if (Item.Kind.CARBOHYDRATE == cloudItem.getKind()) {
                    values = Carbohydrate.toContentValues((Carbohydrate) cloudItem);
                }

            values.put("transfer_state",
                    Item.TransferState.COMPLETE.name());

            contentResolver.update(uri, values, null, null);
        }

        // Called on both paths, so a 200 answer always lowers the pending count.
        finishPendingRequest();
    }

    /**
     * Clears the syncing flag before queueing the next sync. Otherwise that run would return at
     * once.
     */
    private void finishTransmission() {
        Application.getInstance().setSyncing(false);
        SyncRequests.performSync(this);
    }

    /**
     * Always clears the syncing flag. Statuses 400 and 404 queue another sync, and 410 queues a
     * refresh and then a sync. Other statuses and all network errors queue nothing, so uploading
     * stops until something else triggers performSync.
     */
    private void onDataTransmissionFailure(RetrofitError error) {
        Application.getInstance().setSyncing(false);
        Response response = error.getResponse();
        if (response != null) {
            Logger.error(TAG, "onDataTransmissionFailure, status=" + response.getStatus());
        }
        if (RetrofitError.Kind.HTTP == error.getKind() && response != null) {
            switch (response.getStatus()) {
                case 400: // BAD REQUEST
                    SyncRequests.performSync(this);
                    break;
                case 404: // NOT FOUND
                    SyncRequests.performSync(this);
                    break;
                case 410: // GONE
                    SyncRequests.requestRefresh(this);
                    SyncRequests.performSync(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the count drops to zero, the current evaluation and the empowerment score are requested
     * again. With two uploads started, only the second one to finish brings the count from 1 to 0
     * and triggers them.
     */
    private void finishPendingRequest() {
        pendingRequests--;
        if (pendingRequests == 0) {
            SyncRequests.requestCurrentEvaluation(this);
            SyncRequests.requestEmpowermentScore(this);
        }
    }

    /**
     * Builds updates that set every IN_PROGRESS row back to PENDING. performSync skips IN_PROGRESS
     * rows, so otherwise a row left in that state would never be sent.
     */
    private ArrayList<ContentProviderOperation> pendingInProgressResetOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                new String[]{"_id"},
                "transfer_state = ?",
                new String[]{Item.TransferState.IN_PROGRESS.name()},
                null);
        while (cursor.moveToNext()) {
            long id = Item.getIdFromCursor(cursor);
            Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id);
            ContentValues values = new ContentValues();
            values.put("transfer_state", Item.TransferState.PENDING.name());
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
        }
        cursor.close();
        return operations;
    }

    /**
     * Handles changes to items the server never received, which have no cloud id. An edit becomes
     * a create, since there is nothing to update yet. A delete removes the row locally, since
     * there is nothing to delete on the server.
     */
    private ArrayList<ContentProviderOperation> pendingRestOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor cursor = contentResolver.query(EsystaContract.ItemsContract.CONTENT_URI,
                new String[]{"_id", "rest_method"},
                "rest_method IN (?, ?) AND cloud_id IS NULL",
                new String[]{Item.RestMethod.PUT.name(), Item.RestMethod.DELETE.name()},
                null);
        while (cursor.moveToNext()) {
            long id = Item.getIdFromCursor(cursor);
            Item.RestMethod method = Item.getRestMethodFromCursor(cursor);
            Uri uri = ContentUris.withAppendedId(EsystaContract.ItemsContract.CONTENT_URI, id);
            ContentProviderOperation.Builder builder = null;
            if (method.equals(Item.RestMethod.PUT)) {
                ContentValues values = new ContentValues();
                values.put("rest_method", Item.RestMethod.POST.name());
                builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            } else if (method.equals(Item.RestMethod.DELETE)) {
                builder = ContentProviderOperation.newDelete(uri);
            }
            if (builder != null) {
                operations.add(builder.build());
            }
        }
        cursor.close();
        return operations;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the field that every content operation here reads. The base context is only ready
        // from this point on.
        contentResolver = getContentResolver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies an item batch, then stores the period bounds and posts the result event, in that
     * order. If applyBatch throws, the bounds and the event are both skipped and Flag(false) is
     * posted instead.
     */
    private class BatchPrefsRunnable implements Runnable {
        private final ArrayList<ContentProviderOperation> operations;
        private final Long fromTime;
        private final Long toTime;
        private final Object result;

        BatchPrefsRunnable(ArrayList<ContentProviderOperation> operations, Long fromTime, Long toTime,
                           Object result) {
            this.operations = operations;
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.result = result;
        }

        @Override
        public void run() {
            // Lowers this thread's priority so the batch competes less with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                if (!operations.isEmpty()) {
                    // An empty list skips applyBatch, but the period bounds and the event are
                    // still handled.
                    contentResolver.applyBatch("com.prirorio.esysta.provider", operations);
                }
                // A null bound leaves the stored value unchanged. In requestMore a reply with no
                // periodMin keeps the previous minimum.
                if (fromTime != null) {
                    AppPreferences.setPeriodMin(SyncService.this, fromTime);
                }
                if (toTime != null) {
                    AppPreferences.setPeriodMax(SyncService.this, toTime);
                }
                if (result != null) {
                    eventBus.post(result);
                }
            } catch (RemoteException | OperationApplicationException e) {
                eventBus.post(new Flag (false));
            }
        }
    }

    /**
     * Applies the reset and rest-method fixes and then queues performSync. A batch failure posts
     * Flag(false) and queues no sync.
     */
    private class SyncFinishRunnable implements Runnable {
        private final ArrayList<ContentProviderOperation> operations;

        SyncFinishRunnable(ArrayList<ContentProviderOperation> operations) {
            this.operations = operations;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                if (!operations.isEmpty()) {
                    contentResolver.applyBatch("com.prirorio.esysta.provider", operations);
                }
                // Queued only after the batch commits, so the next upload query already sees the
                // reset rows.
                SyncRequests.performSync(SyncService.this);
            } catch (RemoteException | OperationApplicationException e) {
                eventBus.post(new Flag (false));
            }
        }
    }

    /**
     * Applies a table-replacing batch, then posts its event. It is used for the empowerment score,
     * the doctor list and the expected HbA1c, where the delete and insert have to commit together.
     */
    private class OperationBatchRunnable implements Runnable {
        private final ArrayList<ContentProviderOperation> operations;
        private final Object result;

        OperationBatchRunnable(ArrayList<ContentProviderOperation> operations, Object result) {
            this.operations = operations;
            this.result = result;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                if (!operations.isEmpty()) {
                    contentResolver.applyBatch("com.prirorio.esysta.provider", operations);
                }
                if (result != null) {
                    eventBus.post(result);
                }
            } catch (RemoteException | OperationApplicationException e) {
                eventBus.post(new Flag (false));
            }
        }
    }
}
