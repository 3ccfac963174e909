package nfc.component;

import android.content.Context;

import app.novo.RalneNexScanner;

/**
 * Entry point (singleton provider) for creating and accessing the {@link RalneNexScanner} SDK instance.
 *
 * <p>
 * This class is responsible for:
 * </p>
 * <ul>
 *   <li>Initializing the {@link ComponentManager} with the application {@link Context}</li>
 *   <li>Creating exactly one {@link RalneNexScanner} instance per app process</li>
 *   <li>Returning that instance to callers on subsequent calls (singleton lifetime)</li>
 * </ul>
 *
 * <h2>Threading</h2>
 * <p>
 * {@link #get(Context)} uses double-checked locking. The first call should usually
 * happen during application startup.
 * </p>
 *
 * <h2>Important notes</h2>
 * <ul>
 *   <li>The SDK instance is created once and never replaced for the lifetime of the process.</li>
 *   <li>If {@code context == null} on the first call, {@link #get(Context)} will throw
 *       {@link IllegalArgumentException}.</li>
 * </ul>
 */
public class NfcSdkProvider {

    /**
     * Singleton lifetime for the SDK instance (per process).
     */
    private static volatile RalneNexScanner sdk;

    /**
     * Returns the process-wide {@link RalneNexScanner} instance, creating it on first use.
     *
     * <p>
     * On the first call, this method:
     * </p>
     * <ol>
     *   <li>Verifies the provided {@link Context} is non-null</li>
     *   <li>Initializes {@link ComponentManager} with the context (SDK wiring + defaults)</li>
     *   <li>Constructs the default SDK implementation ({@link DefaultNfcSdk})</li>
     * </ol>
     *
     * <p>
     * Subsequent calls return the cached instance and do not read the {@code context} value.
     * </p>
     *
     * <h3>About Context</h3>
     * <p>
     * The SDK will internally store only the application {@link Context} (via
     * {@link Context#getApplicationContext()}).
     * </p>
     *
     * @param context required Android context used to initialize SDK components; must be non-null
     *                on the first call
     * @return the singleton {@link RalneNexScanner} instance for this process
     * @throws IllegalArgumentException if {@code context} is null when the SDK has not been created yet
     * @throws IllegalStateException    if {@link ComponentManager#init(Context)} throws because it
     *                                  was already initialized
     */
    public static RalneNexScanner get(Context context) {
        // The first check, without the lock, keeps the path for an already-created SDK lock-free.
        // The second check, inside the lock, stops two first callers from both running init, which
        // would throw for the second.
        if (sdk == null) {
            synchronized (NfcSdkProvider.class) {
                if (sdk == null) {
                    // The context is only looked at while sdk is still null; later calls may pass
                    // null.
                    if (context == null) {
                        throw new IllegalArgumentException("Context can not be null");
                    }
                    // Sets up global SDK wiring (Context + defaults) before creating the SDK instance.
                    ComponentManager.init(context);
                    // If init throws, sdk stays null, and each later call repeats init and throws
                    // again.
                    sdk = new DefaultNfcSdk();
                }
            }
        }
        return sdk;
    }
}
