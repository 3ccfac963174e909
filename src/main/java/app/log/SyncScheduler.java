package app.log;

import android.content.Context;

/**
 * When a screen's onResume refreshes all data from the server (NavigationActivity.refreshAllData
 * without force). The time of the last refresh is AppPreferences' refresh-triggered time, which
 * refreshAllData stores and an API error clears to 0.
 */
public final class SyncScheduler {

    /** A refresh on resume happens at most once per this period. */
    public static final long SYNC_INTERVAL_MILLIS = 15L * 60L * 1000L;

    private SyncScheduler() {
    }

    /**
     * True when no refresh is recorded (0, never or after an error), when the recorded one lies in
     * the future (the clock was set back), or when at least {@link #SYNC_INTERVAL_MILLIS} have
     * passed since it.
     */
    public static boolean isSyncDue(Context context, long currentTimestamp) {
        long lastRefresh = AppPreferences.getRefreshTriggered(context);
        return lastRefresh <= 0
                || currentTimestamp < lastRefresh
                || currentTimestamp - lastRefresh >= SYNC_INTERVAL_MILLIS;
    }
}
