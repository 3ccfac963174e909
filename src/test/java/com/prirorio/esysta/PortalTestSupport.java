package com.prirorio.esysta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import com.prirorio.esysta.service.SyncService;

import app.events.FullAccessEvent;
import app.log.AppPreferences;
import devices.RalneNexPen;
import nfc.component.NfcSdkProvider;
import pairing.PairingCleaner;
import portal.PortalServer;
import ralnenex.sync.RalneNexSync;
import timeserver.TimeServer;

/** What the job tests share: the portal stand-in, its HTTP API, the time server stand-in, a signed-in user, the looper and the job queue. */
public final class PortalTestSupport {

    /** The app's client credentials, as it sends them to /auth/token/ and the profile routes. */
    public static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString(
            "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));
    public static PortalServer portal;
    public static TimeServer timeServer;

    private PortalTestSupport() {
    }

    /** Call in @BeforeClass: the Application caches its API clients, so the endpoint is set first. */
    public static void startPortal() throws IOException {
        portal = new PortalServer();
        System.setProperty("portal.endpoint", portal.start());
    }

    public static void stopPortal() {
        portal.stop();
        System.clearProperty("portal.endpoint");
    }

    /** The time server stand-in at the address the app's clock check reads (the system property time.server). */
    public static void startTimeServer() throws IOException {
        timeServer = new TimeServer();
        System.setProperty("time.server", timeServer.start());
    }

    public static void stopTimeServer() {
        timeServer.stop();
        System.clearProperty("time.server");
    }

    /** Sends a request to the stand-in; a body starting with '{' goes as JSON, any other as a form. */
    public static HttpURLConnection open(String method, String path, String auth, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(portal.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", auth);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return http;
    }

    /** A request that must succeed; its JSON answer, or null when empty. */
    public static JsonElement call(String method, String path, String auth, String body) throws IOException {
        HttpURLConnection http = open(method, path, auth, body);
        assertTrue(path + " -> " + http.getResponseCode(), http.getResponseCode() < 300);
        try (InputStream in = http.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? null : JsonParser.parseString(text);
        }
    }

    /** GET of a REST route (after /api/v2) with the user's full-scope token: its JSON answer. */
    public static JsonElement rest(String path, JsonObject oauth) {
        try {
            return call("GET", "/api/v2" + path, "Bearer " + oauth.get("access_token").getAsString(), null);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Register (with any further JSON fields in more, e.g. ",\"glucose_unit\":\"mg/dl\"") and activate with the mailed key. */
    public static void registerAndActivate(String email, String password, String more) throws IOException {
        assertEquals(201, open("POST", "/api/v2/profile/register", CLIENT,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"" + more + "}").getResponseCode());
        assertEquals(204, open("POST", "/api/v2/profile/activate/", CLIENT,
                "{\"key\":\"" + portal.lastMail(email).code() + "\"}").getResponseCode());
    }

    /** Register, activate, password grant and 2FA on the stand-in: the full-scope token answer. */
    public static JsonObject fullAccess(String email, String password, String more) throws IOException {
        registerAndActivate(email, password, more);
        String pending = call("POST", "/auth/token/", CLIENT, "grant_type=password&username="
                + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + password)
                .getAsJsonObject().get("access_token").getAsString();
        JsonObject full = call("POST", "/auth/token/", CLIENT, "grant_type=token_2fa&access_token=" + pending
                + "&token_2fa=" + portal.lastMail(email).code()).getAsJsonObject();
        assertEquals("full", full.get("scope").getAsString());
        return full;
    }

    /**
     * What a phone has when the app's process starts, and Robolectric does not: an ANDROID_ID (sent
     * as X_DEVICE_ID), the libraries' providers of the merged manifest (androidx-startup's runs
     * WorkManager's initializer, lifecycle-process's starts the ProcessLifecycleOwner that
     * Application observes), and no work queued nor singletons made by an earlier test.
     */
    public static void startProcess(Context ctx) {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f0c1a9b7d4e63");
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        forgetWorkEnqueuers();
        forgetSingletons();
    }

    /** JobScheduler's part: SyncService handles the work queued for it, in order, until none is left. */
    public static void runQueuedWork() {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        try {
            java.lang.reflect.Method handle = SyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            while (!RecordingJobScheduler.work.isEmpty()) {
                handle.invoke(service, RecordingJobScheduler.work.remove(0));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What TokenCallback.success and the sign-in chain store, then the FullAccess event it posts. */
    public static void storeSignedIn(Context ctx, JsonObject oauth) {
        startProcess(ctx);
        AppPreferences.setTokenType(ctx, oauth.get("token_type").getAsString());
        AppPreferences.setAccessToken(ctx, oauth.get("access_token").getAsString());
        AppPreferences.setAccessTokenExpiresAt(ctx, System.currentTimeMillis() / 1000 + oauth.get("expires_in").getAsLong());
        AppPreferences.setRefreshToken(ctx, oauth.get("refresh_token").getAsString());
        AppPreferences.setGuiLockSeconds(ctx, oauth.get("gui_locks_in").getAsInt());
        AppPreferences.setRefusedUser(ctx, false);
        AppPreferences.markSignedIn(ctx);
        AppPreferences.setTrustedDevice(ctx, true);
        AppPreferences.setGuiLock(ctx, false);
        AppPreferences.markOnboardingWizardDone(ctx);
        Application.getInstance().getRepository().post(new FullAccessEvent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JobIntentService keeps each service's JobScheduler in a static map, which outlives the test that
     * made it (and its shadows): a later test starts with an empty one.
     */
    private static void forgetWorkEnqueuers() {
        try {
            java.lang.reflect.Field cache = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            RecordingJobScheduler.work.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's NFC singletons (RalneNexSync, NfcSdkProvider's scanner with its ComponentManager and
     * StateStore) keep the Context, NFC adapter and listeners of the test that made them,
     * PairingCleaner its bond receiver on that test's application, ProcessLifecycleOwner the
     * activities it counted as started and resumed (so that no later activity would start the
     * process lifecycle again), and Material's SnackbarManager a snackbar of its screen (later ones
     * wait behind it); a new process starts without them.
     */
    private static void forgetSingletons() {
        try {
            field(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager").set(null, null);
            field(RalneNexSync.class, "instance").set(null, null);
            field(NfcSdkProvider.class, "sdk").set(null, null);
            field(PairingCleaner.class, "receiver").set(null, null);
            field(PairingCleaner.class, "watchContext").set(null, null);
            Object process = androidx.lifecycle.ProcessLifecycleOwner.get();
            field(process.getClass(), "mStartedCounter").set(process, 0);
            field(process.getClass(), "mResumedCounter").set(process, 0);
            field(process.getClass(), "mPauseSent").set(process, true);
            field(process.getClass(), "mStopSent").set(process, true);
            Class<?> components = Class.forName("nfc.component.ComponentManager");
            field(components, "context").set(field(components, "instance").get(null), null);
            Class<?> store = Class.forName("nfc.component.StateStore");
            Object states = field(store, "INSTANCE").get(null);
            ((java.util.Set<?>) field(store, "subscribers").get(states)).clear();
            field(store, "pendingError").set(states, null);
            java.lang.reflect.Constructor<?> initial = Class.forName("nfc.component.ReaderState").getDeclaredConstructor();
            initial.setAccessible(true);
            field(store, "state").set(states, initial.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.lang.reflect.Field field(Class<?> owner, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the value is there (the app's requests run on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper until no other thread runs a Retrofit call or the app's own code
     * (SyncService's batches): every request sent is answered and its answer handled. Called after
     * each test, so that no answer reaches the next test's application, and where a test reads what
     * all the answers leave.
     */
    public static void settle() throws InterruptedException {
        java.util.function.BooleanSupplier busy = () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> thread.getKey() != Thread.currentThread()).flatMap(thread -> java.util.Arrays.stream(thread.getValue()))
                .anyMatch(frame -> frame.getClassName().equals("retrofit.CallbackRunnable") || frame.getClassName().startsWith("com.prirorio.esysta."));
        await(() -> {
            if (busy.getAsBoolean()) return null;
            shadowOf(Looper.getMainLooper()).idle();
            return busy.getAsBoolean() ? null : true;
        });
    }

    /** Bus events a test's subclass records in its own @Subscribe methods (Otto reads the subclass's methods). */
    public static class Events {
        public final List<Object> events = new ArrayList<>();

        /** Runs the main looper until an event of that type arrives; takes it off the list. */
        public <T> T await(Class<T> type) throws InterruptedException {
            T event = PortalTestSupport.await(() -> events.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null));
            events.remove(event);
            return event;
        }
    }

    /** Keeps the work that JobIntentService.enqueueWork hands to the JobScheduler (@Config(shadows = ...)). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * Play services' part of LinearStepper's location-settings check on a phone with location and
     * Bluetooth on: the settings are satisfied (@Config(shadows = ...)).
     */
    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class LocationSettingsSatisfied {

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(), new Class<?>[] {SettingsClient.class},
                    (proxy, method, args) -> {
                        if (!method.getName().equals("checkLocationSettings")) throw new UnsupportedOperationException(method.getName());
                        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                                new LocationSettingsStates(true, true, true, true, true, true))));
                    });
        }
    }

    /** The IsoDep of a discovered tag talks to the NFC pen stand-in held to the phone (@Config(shadows = ...)). */
    @Implements(IsoDep.class)
    public static class PenIsoDep extends ShadowIsoDep {

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            return RalneNexPen.inField().transceive(apdu);
        }
    }

    /** The newest work enqueued, which must carry that action: what JobIntentService hands to SyncService.onHandleWork. */
    public static Intent work(String action) {
        Intent last = RecordingJobScheduler.work.get(RecordingJobScheduler.work.size() - 1);
        assertEquals("com.prirorio.esysta.action." + action, last.getAction());
        return last;
    }

    /** The diary timeline's row that shows the value, or null. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView timeline, String value) {
        for (int i = 0; i < timeline.getChildCount(); i++) {
            android.widget.TextView text = timeline.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && value.equals(text.getText().toString())) {
                return timeline.getChildAt(i);
            }
        }
        return null;
    }

    /** The table's rows (items by event), each with its columns joined by spaces. */
    public static List<String> rows(android.net.Uri uri, String columns) {
        List<String> rows = new ArrayList<>();
        try (android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                columns.split(", "), null, null, uri.equals(com.prirorio.esysta.data.EsystaContract.ItemsContract.CONTENT_URI) ? "event_date" : null)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    /** A stored Bluetooth glucose meter (serial number = address) as a pairing or the device sync leaves it: its URI. */
    public static android.net.Uri storeMeter(String address, int lastSequence, String restMethod, String transferState, Long cloudId) {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("created", System.currentTimeMillis());
        row.put("product", "GENERIC_BGM");
        row.put("kind", "BGM");
        row.put("type", "BLE");
        row.put("address", address);
        row.put("manufacturer", "");
        row.put("model", "Bluetooth glucose meter");
        row.put("name", "BGM " + address.substring(address.length() - 2));
        row.put("serial_number", address);
        row.put("last_sequence_number", lastSequence);
        row.put("last_connection", 0L);
        row.put("cloud_id", cloudId);
        row.put("rest_method", restMethod);
        row.put("transfer_state", transferState);
        AppPreferences.setDeviceFound(org.robolectric.RuntimeEnvironment.getApplication(), true);
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(com.prirorio.esysta.data.EsystaContract.DevicesContract.CONTENT_URI, row);
    }

    /** A glucose reading that the user's other phone stored at the stand-in (POST with the user's token): its cloud id. */
    public static String postGlucose(JsonObject oauth, long eventMillis, int mgdl) throws IOException {
        return call("POST", "/api/v2/data/glucose", "Bearer " + oauth.get("access_token").getAsString(),
                "{\"uuid\":\"" + java.util.UUID.randomUUID() + "\",\"event_datetime\":" + eventMillis / 1000
                        + ",\"value_mgdl\":" + mgdl + ",\"mark\":\"unmarked\",\"measurement_status\":\"valid\","
                        + "\"temperature_status\":\"none\"}").getAsJsonObject().get("cloud_id").getAsString();
    }

    /** The texts of the visible TextViews under view, in layout order: what the user reads. */
    public static List<String> visibleTexts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == android.view.View.VISIBLE) {
            if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
                texts.add(((android.widget.TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * WorkManager's part: the work queued under that unique name, waiting for its delay and a
     * network, is run once by its worker (the worker's class name is one of the work's tags).
     */
    public static void runUniqueWork(Context ctx, String name) throws Exception {
        List<androidx.work.WorkInfo> queued = androidx.work.WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
        assertEquals(1, queued.size());
        androidx.work.WorkInfo work = queued.get(0);
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, work.getState());
        String worker = work.getTags().stream().filter(tag -> tag.contains(".")).findFirst().get();
        androidx.work.WorkerFactory factory = androidx.work.WorkerFactory.getDefaultWorkerFactory();
        androidx.work.WorkerParameters parameters = new androidx.work.WorkerParameters(work.getId(), androidx.work.Data.EMPTY,
                work.getTags(), new androidx.work.WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), Runnable::run,
                null, factory, null, null);
        ((androidx.work.Worker) factory.createWorkerWithDefaultFallback(ctx, worker, parameters)).doWork();
    }

    /** Android's part for the services the app started: each start of that service runs its onStartCommand; other starts are dropped. */
    public static void runStartedServices(Context ctx, Class<? extends android.app.Service> service) {
        Intent started;
        while ((started = shadowOf((android.app.Application) ctx.getApplicationContext()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * AlarmManager's part: the alarm set with that request code goes off, its broadcast reaches the
     * manifest's receiver. Returns when it was due.
     */
    public static long fireAlarm(Context ctx, int requestCode) throws android.app.PendingIntent.CanceledException {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() == requestCode)
                .findFirst().orElseThrow(() -> new AssertionError("no alarm " + requestCode));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return alarm.getTriggerAtMs();
    }

    /**
     * A device wizard on its last step: no dialog is shown above it, and its Done opens My devices
     * (with CLEAR_TOP: the system finishes the wizard above it).
     */
    public static void doneWithNoDialog(androidx.fragment.app.FragmentActivity wizard) {
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            assertTrue(f.getTag() + " is shown", !(f instanceof androidx.fragment.app.DialogFragment d) || d.getDialog() == null || !d.getDialog().isShowing());
        }
        wizard.findViewById(com.prirorio.esysta.R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.prirorio.esysta.ui.MyDevicesActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
