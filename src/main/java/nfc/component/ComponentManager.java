package nfc.component;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.dose.RalneNexSession;

/**
 * Central service provider for SDK components (Context, NFC adapter, executors).
 *
 * <p>This class is the SDK’s lightweight “composition root”: a single place to obtain the core
 * helpers that components need (Android Context, NFC adapter access, background work execution).</p>
 *
 * <h2>Lifecycle</h2>
 * <p>
 * Call {@link #init(Context)} once during app/SDK startup (typically from
 * {@link NfcSdkProvider#get(Context)}). After initialization, other SDK components
 * can call static accessors such as {@link #getContext()} or {@link #getNfcAdapter()}.
 * </p>
 *
 * <h2>Custom components</h2>
 * <p>
 * A custom executor and component factory can be supplied via
 * {@link #initialize(Context, SdkExecutor, ComponentFactory)}.
 * {@link #init(Context)} uses the defaults.
 * </p>
 *
 * <h2>Threading</h2>
 * <p>
 * This class itself is designed for simple initialization and lookup. The {@link SdkExecutor}
 * stored in this component is used by the SDK to dispatch UI callbacks and background tasks.
 * </p>
 *
 * <h2>Error handling</h2>
 * <p>
 * Most accessors throw {@link IllegalStateException} if called before the component is initialized.
 * </p>
 */
class ComponentManager {
    /**
     * Singleton holder instance.
     */
    static final ComponentManager instance = new ComponentManager();

    /**
     * Application Context used by SDK components.
     */
    private Context context;

    /**
     * Executor used by the SDK for public callbacks and background work.
     */
    private SdkExecutor sdkExecutor;

    /**
     * Factory used to create lower-level Android NFC objects (adapter, IsoDep, connection).
     */
    private ComponentFactory componentFactory;

    /**
     * Creates the singleton instance.
     *
     * <p>Fields are initialized by {@link #initialize(Context, SdkExecutor, ComponentFactory)}.</p>
     */
    private ComponentManager() {
        // No-op: initialization happens via init/initialize.
    }

    /**
     * Initializes the component manager with the given executor and factory.
     *
     * @param context          non-null context (the stored reference is the application context)
     * @param sdkExecutor      non-null executor used by SDK components
     * @param componentFactory non-null factory for NFC-related component creation
     * @throws IllegalArgumentException if any parameter is null
     */
    static synchronized void initialize(Context context,
                                        SdkExecutor sdkExecutor,
                                        ComponentFactory componentFactory) {
        // All three arguments are checked before any field is written, so a rejected call leaves
        // the manager exactly as it was.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        if (sdkExecutor == null) {
            throw new IllegalArgumentException("sdkExecutor can not be null");
        }
        if (componentFactory == null) {
            throw new IllegalArgumentException("componentFactory can not be null");
        }

        // Only the application context is kept, so this process-wide singleton holds no Activity.
        // A non-null context is the sole marker that checkInitialized looks at, and it is written
        // only after every argument passed its check. Unlike init, this method does not refuse a
        // repeat call; it overwrites all three fields.
        instance.context = context.getApplicationContext();
        instance.sdkExecutor = sdkExecutor;
        instance.componentFactory = componentFactory;
    }

    /**
     * Throws if the manager has not been initialized.
     *
     * @throws IllegalStateException if {@link #init(Context)} has not been called yet
     */
    static void checkInitialized() {
        // The context field doubles as the initialized flag; the executor and factory are never
        // checked on their own.
        if (instance.context == null) {
            throw new IllegalStateException("ComponentManager has not been properly initialized, " +
                    "please ensure to call init once during application lifecycle");
        }
    }

    /**
     * Creates a new RalneNex session wrapper for the given tag transceiver.
     *
     * @param connection IsoDep transceiver for an activated PICC
     * @return a new {@link RalneNexSession}
     * @throws IllegalStateException if the manager is not initialized
     */
    static RalneNexSession createConnection(IsoDep connection) {
        checkInitialized();
        return instance.componentFactory.createConnection(connection);
    }

    /**
     * Returns the application Context used by the SDK.
     *
     * @throws IllegalStateException if the manager is not initialized
     */
    static Context getContext() {
        checkInitialized();
        return instance.context;
    }

    /**
     * Creates an {@link IsoDep} instance for a discovered tag through the {@link ComponentFactory}.
     *
     * @param tag discovered tag object
     * @return an {@link IsoDep} instance, or {@code null} if this tag does not support ISO-DEP
     * @throws IllegalStateException if the manager is not initialized
     */
    static IsoDep getIsoDep(Tag tag) {
        checkInitialized();
        // Null means the tag does not support ISO-DEP, so callers must check for it.
        return instance.componentFactory.createIsoDep(tag);
    }

    /**
     * Returns the device’s default {@link NfcAdapter}, or {@code null} if NFC is unavailable.
     *
     * @throws IllegalStateException if the manager is not initialized
     */
    static NfcAdapter getNfcAdapter() {
        checkInitialized();
        // The factory is asked again on every call and nothing is cached. Callers must handle null
        // on devices without NFC.
        return instance.componentFactory.createNfcAdapter(instance.context);
    }

    /**
     * Returns the SDK executor used for listener callbacks and background work.
     *
     * @throws IllegalStateException if the manager is not initialized
     */
    static SdkExecutor getSdkExecutor() {
        checkInitialized();
        return instance.sdkExecutor;
    }

    /**
     * One-time initialization for the component manager.
     *
     * <p>
     * Called by {@link NfcSdkProvider#get(Context)} before the SDK is created.
     * Subsequent calls are not allowed.
     * </p>
     *
     * @param context non-null context; stored as {@link Context#getApplicationContext()}
     * @throws IllegalStateException if already initialized
     */
    static synchronized void init(Context context) {
        // Repeat calls are refused here, so through this path only the first context takes effect,
        // together with the default executor and factory.
        if (instance.context != null) {
            throw new IllegalStateException("component manager already initialized. ");
        }
        initialize(context, DefaultSdkExecutor.INSTANCE, new DefaultComponentFactory());
    }

    /**
     * Factory for converting Android NFC primitives into SDK-friendly objects.
     */
    interface ComponentFactory {
        /**
         * Creates a {@link RalneNexSession} for the given {@link IsoDep} transceiver.
         *
         * @param connection tag transceiver
         * @return a session wrapper for APDU exchange
         */
        RalneNexSession createConnection(IsoDep connection);

        /**
         * Creates an {@link IsoDep} transceiver for a discovered tag.
         *
         * @param tag discovered tag object
         * @return an {@link IsoDep} instance, or {@code null} if not supported
         */
        IsoDep createIsoDep(Tag tag);

        /**
         * Creates the default {@link NfcAdapter}.
         *
         * @param context application context
         * @return the default adapter, or {@code null} if NFC is unavailable
         */
        NfcAdapter createNfcAdapter(Context context);
    }

    /**
     * Default implementation that delegates directly to Android framework NFC classes.
     *
     * <p>This is the implementation used by {@link #init(Context)}.</p>
     */
    private static class DefaultComponentFactory implements ComponentFactory {
        /**
         * {@inheritDoc}
         */
        @Override
        public RalneNexSession createConnection(IsoDep connection) {
            return RalneNexSession.fromTag(connection);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IsoDep createIsoDep(Tag tag) {
            // Returns null for tags without ISO-DEP.
            return IsoDep.get(tag);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public NfcAdapter createNfcAdapter(Context context) {
            return NfcAdapter.getDefaultAdapter(context);
        }
    }
}
