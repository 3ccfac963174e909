/*
 * Process-wide singleton that lazily builds and caches the network stack: a Gson converter, OkHttp
 * clients, Retrofit OAuth and REST APIs, an error handler, the event bus and a token manager. It
 * also schedules sync work through WorkManager, runs an auto-logout timer and wipes all local
 * data. onCreate stores the static instance and subscribes this object to the bus. A
 * FullAccessEvent drops the cached API client so the next getRestApi picks up the stored token; an
 * UnauthorizedEvent triggers a token refresh. An inner lifecycle observer tracks foreground and
 * background and locks the GUI when the process is created.
 */
package com.prirorio.esysta;

import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.events.FullAccessEvent;
import events.UnauthorizedEvent;
import app.events.MainThreadObserver;
import app.log.AppPreferences;
import app.network.ApiErrorHandler;
import app.network.AuthHeaderInterceptor;
import app.network.ClientHeaderInterceptor;
import app.network.TokenCallback;
import app.sync.SyncRequests;

import com.prirorio.esysta.data.Provider;
import com.prirorio.esysta.network.OAuthApi;
import com.prirorio.esysta.network.RestApi;
import com.prirorio.esysta.service.DeviceAutoConnectService;
import com.prirorio.esysta.service.DeviceUnbondService;
import com.prirorio.esysta.service.SevenDaysTrendService;
import com.prirorio.esysta.service.WorkerService;
import com.prirorio.esysta.ui.PermissionActivity;
import com.prirorio.esysta.ui.RegainAccessActivity;
import com.prirorio.esysta.ui.StartScreenActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import ralnenex.sync.RalneNexSync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class Application extends android.app.Application {

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static Application instance;

    private GsonConverter gsonConverter;
    private OkHttpClient apiClient;
    private ApiErrorHandler errorHandler;
    /**
     * Cached client for getOAuthApi, filled by createOAuthClient.
     */
    private OkHttpClient httpClient;
    private TokenCallback sessionManager;
    private OAuthApi oauthApi;
    private RestApi restApi;
    private MainThreadObserver events;
    /**
     * Read and written only through the synchronized isSyncing and setSyncing.
     */
    private boolean syncing;
    /**
     * Updated by ApplicationLifecycleObserver on process start and stop.
     */
    private boolean inBackground;
    private CountDownTimer accessTimer = null;
    /**
     * Built once, so every scheduleSync enqueues the same request.
     */
    private final OneTimeWorkRequest syncWork;
    /**
     * Set by scheduleSync and cleared only by cancelSync, so after one schedule further calls
     * enqueue nothing until cancelSync runs.
     */
    private boolean syncScheduled;

    public Application() {
        // The work starts 10 s after enqueueing, needs a connected network and retries with linear
        // backoff from 10 s: 10, 20, 30 s and so on.
        syncWork = new OneTimeWorkRequest.Builder(WorkerService.class).addTag(WorkerService.TAG)
                .setInitialDelay(10, TimeUnit.SECONDS).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        syncScheduled = false;
    }

    private Gson buildGson() {
        // Only @Expose fields are serialized; complex map keys are written as arrays instead of
        // strings.
        return new GsonBuilder().enableComplexMapKeySerialization().excludeFieldsWithoutExposeAnnotation().create();
    }

    private OkHttpClient createHttpClient() {
        OkHttpClient httpClient = new OkHttpClient();

        // Restricted to HTTP/1.1; connect and write time out after 15 s, reads after 60 s.
        List<Protocol> list = Arrays.asList(Protocol.HTTP_1_1);
        httpClient.setProtocols(list);
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(15, TimeUnit.SECONDS);
        httpClient.setReadTimeout(60, TimeUnit.SECONDS);

        return httpClient;
    }

    /**
     * Not cached: each call builds a fresh client and reads the token type and access token from
     * preferences at that moment, so newOAuthApi always uses the current token.
     */
    private OkHttpClient createSignedClient() {
        OkHttpClient httpClient = createHttpClient();

        httpClient.interceptors().add(
                new ClientHeaderInterceptor(getApplicationContext(), true, AppPreferences.getTokenType(getApplicationContext()), AppPreferences.getAccessToken(getApplicationContext())));

        return httpClient;
    }

    /**
     * The OAuth client carries the client headers without a token, and is built once and reused.
     */
    private OkHttpClient createOAuthClient() {
        if (httpClient == null) {
            httpClient = createHttpClient();

            httpClient.interceptors().add(
                    new ClientHeaderInterceptor(getApplicationContext(), false, null, null));
        }

        return httpClient;
    }

    /**
     * The token is captured when the client is first built; onFullAccessEvent nulls apiClient and
     * restApi so the next getRestApi rebuilds it with the newly stored token.
     */
    private OkHttpClient createApiClient() {
        if (apiClient == null) {
            apiClient = createHttpClient();

            apiClient.interceptors().add(
                    new AuthHeaderInterceptor(getApplicationContext(), AppPreferences.getTokenType(getApplicationContext()), AppPreferences.getAccessToken(getApplicationContext())));
        }

        return apiClient;
    }

    /**
     * Synchronized on the Application object, the same monitor as the other lazy getters, so only
     * one instance is created.
     */
    private synchronized ApiErrorHandler getErrorHandler() {
        if (errorHandler == null) {
            errorHandler = new ApiErrorHandler();
        }

        return errorHandler;
    }

    private synchronized GsonConverter getGsonConverter() {
        if (gsonConverter == null) {
            gsonConverter = new GsonConverter(buildGson());
        }

        return gsonConverter;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Clearing the flag lets the next scheduleSync enqueue again.
     */
    public void cancelSync() {
        WorkManager.getInstance(this).cancelAllWorkByTag(WorkerService.TAG);
        syncScheduled = false;
    }

    /**
     * Unlike getOAuthApi, every call builds a new adapter around a freshly signed client.
     */
    public synchronized OAuthApi newOAuthApi() {
        return new RestAdapter.Builder().setConverter(getGsonConverter())
                .setClient(new OkClient(createSignedClient())).setEndpoint(portalEndpoint())
                .setErrorHandler(getErrorHandler()).build().create(OAuthApi.class);
    }

    /** The portal's base address: the system property portal.endpoint, which a run on a test machine sets. */
    static String portalEndpoint() {
        return System.getProperty("portal.endpoint", "https://portal.service.example");
    }

    /**
     * ThreadEnforcer.ANY lets events be posted and subscribers registered from any thread.
     */
    public synchronized MainThreadObserver getRepository() {
        if (events == null) {
            events = new MainThreadObserver(ThreadEnforcer.ANY);
        }

        return events;
    }

    public synchronized OAuthApi getOAuthApi() {
        if (oauthApi == null) {
            oauthApi = new RestAdapter.Builder().setConverter(getGsonConverter())
                    .setClient(new OkClient(createOAuthClient())).setEndpoint(portalEndpoint())
                    .setErrorHandler(getErrorHandler()).build().create(OAuthApi.class);
        }

        return oauthApi;
    }

    public synchronized TokenCallback getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new TokenCallback(getApplicationContext());
        }

        return sessionManager;
    }

    public synchronized RestApi getRestApi() {
        if (restApi == null) {
            // REST calls go to the /api/v2 path under the portal endpoint, through the
            // token-bearing client.
            restApi = new RestAdapter.Builder().setConverter(getGsonConverter())
                    .setClient(new OkClient(createApiClient()))
                    .setEndpoint(portalEndpoint() + "/api/v2")
                    .setErrorHandler(getErrorHandler()).build().create(RestApi.class);
        }

        return restApi;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so anything started below that calls getInstance sees this object.
        instance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Subscribes onFullAccessEvent and onUnauthorizedEvent to the bus.
        getRepository().register(this);

        /* Detect revoked permissions */
        if (!PermissionActivity.hasBluetoothPermissions(this)) {
            AppPreferences.setBluetoothPermissionRevoked(this, true);
        }
        if (!PermissionActivity.hasLocationPermission(this)) {
            AppPreferences.setLocationPermissionRevoked(this, true);
        }

        DeviceAutoConnectService.start(this);
        DeviceUnbondService.start(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifecycleObserver());
    }

    /**
     * Resets the API client and triggers a full data synchronization.
     *
     * @param _ignored not interested in the event data, therefore we ignore it.
     */
    @Subscribe
    public void onFullAccessEvent(FullAccessEvent _ignored) {
        // Both caches must be cleared together; otherwise getRestApi would keep returning an
        // adapter bound to the old client and token.
        apiClient = null;
        restApi = null;

        SyncRequests.performSync(this);
    }

    /**
     * Refreshes the access token if the user is still signed in.
     *
     * @param _ignored not interested in the event data, therefore we ignore it.
     */
    @Subscribe
    public void onUnauthorizedEvent(UnauthorizedEvent _ignored) {
        // A signed-out user gets no refresh attempt.
        if (AppPreferences.isSignedIn(getApplicationContext())) {
            getInstance().getSessionManager().refreshToken();
        }
    }

    public synchronized boolean isSyncing() {
        return syncing;
    }

    /**
     * Enqueues the synchronization work unless it was already scheduled.
     */
    public void scheduleSync() {
        // REPLACE swaps out any pending work with the same unique name.
        if (!syncScheduled) {
            syncScheduled = true;
            WorkManager.getInstance(this).enqueueUniqueWork(WorkerService.TAG, ExistingWorkPolicy.REPLACE, syncWork);
        }
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * autologout is in seconds: 300 gives a 300,000 ms countdown; a value of 0 or less only
     * cancels the timer. The previous timer is always cancelled first, so at most one runs.
     */
    public void startAccessTimer(long autologout) {
        if (accessTimer != null) {
            accessTimer.cancel();
        }

        if (autologout <= 0) {
            accessTimer = null;
            return;
        }

        // Ticks every minute but onTick does nothing; only the finish matters.
        accessTimer = new CountDownTimer(autologout * 1000, 60 * 1000) {
            @Override
            public void onFinish() {
                // The GUI lock is stored before the access screen opens, and the flags start it in
                // a new task that replaces the current one.
                AppPreferences.setGuiLock(getApplicationContext(), true);

                startActivity(new Intent(getApplicationContext(), RegainAccessActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }

            @Override
            public void onTick(long _ignored) {

            }
        }.start();
    }

    public synchronized void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Always shows the start screen after the wipe.
     */
    public void resetData(boolean invalidGrant, boolean sessionTimeout) {
        wipeAllData(invalidGrant, sessionTimeout, true);
    }

    public void wipeAllData(boolean invalidGrant, boolean sessionTimeout, boolean startStartScreen) {
        // The whole wipe runs only when deleteDatabase reports the database file deleted;
        // otherwise nothing below happens.
        if (deleteDatabase("esysta.db")) {
            // Zero cancels any running auto-logout timer.
            startAccessTimer(0);

            ContentProviderClient client = getContentResolver()
                    .acquireContentProviderClient("com.prirorio.esysta.provider");

            // The cast only works because the provider runs in this process;
            // getLocalContentProvider returns null otherwise.
            Provider provider = (Provider) client.getLocalContentProvider();

            provider.resetDatabase();
            client.release();

            AppPreferences.clearPreferences(getApplicationContext());
            // Marked as refused immediately after all preferences are cleared, so this flag
            // survives the wipe.
            AppPreferences.setRefusedUser(getApplicationContext(), true);

            RalneNexSync.getInstance(getApplicationContext()).onStart();

            SevenDaysTrendService.stop(getApplicationContext());
            SevenDaysTrendService.cancelAlarm(getApplicationContext(), 0);
            SevenDaysTrendService.cancelAlarm(getApplicationContext(), 1);
            SevenDaysTrendService.cancelAlarm(getApplicationContext(), 2);
            SevenDaysTrendService.cancelAlarm(getApplicationContext(), 3);

            if (startStartScreen) {
                Intent intent = new Intent(getApplicationContext(), StartScreenActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When both flags are true the invalid-grant action wins; with neither, the start
                // screen gets no action.
                if (invalidGrant) {
                    intent.setAction("com.prirorio.esysta.action.INVALID_GRANT");
                } else if (sessionTimeout) {
                    intent.setAction("com.prirorio.esysta.action.SESSION_TIMEOUT");
                }

                startActivity(intent);
            }

            DeviceAutoConnectService.stop(getApplicationContext());

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(110);

            DeviceUnbondService.stop(this);
        }
    }

    /**
     * Registered on ProcessLifecycleOwner in onCreate, so its events describe the whole process,
     * not a single activity.
     */
    public class ApplicationLifecycleObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            setInBackground(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            setInBackground(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            // On process creation a signed-in user on a device that is not trusted gets the GUI
            // lock, unless it is already set.
            if (AppPreferences.isSignedIn(getInstance().getApplicationContext())
                    && !AppPreferences.isGuiLock(getInstance().getApplicationContext())
                    && !AppPreferences.isTrustedDevice(getInstance().getApplicationContext())) {
                AppPreferences.setGuiLock(getInstance().getApplicationContext(), true);
            }
        }
    }
}
