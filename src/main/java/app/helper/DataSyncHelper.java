package app.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Holds the evaluation screen in its current orientation while evaluations are being requested
 * or the table is being dragged. EvaluationActivity shows the calendar pager in portrait and the
 * table in landscape and swaps them itself on a rotation, so a rotation in the middle of a sync or
 * a drag would replace the fragment that is waiting for the result.
 */
public final class DataSyncHelper {

    private DataSyncHelper() {
    }

    /** Locks the activity in the orientation it has now. */
    public static void lock(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /** Lets the activity follow the device orientation again. */
    public static void unlock(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Before an evaluation request: same as {@link #lock(Activity)}. */
    public static void prepare(Activity activity) {
        lock(activity);
    }

    /** When the evaluation screen cleans up: same as {@link #unlock(Activity)}. */
    public static void release(Activity activity) {
        unlock(activity);
    }
}
