/*
 * Controls scanning: start and stop, a timed scan bound to an activity and a filter, listener
 * registration, and removal of known pens.
 */
package app.novo;

import android.app.Activity;

public interface RalneNexScanner {
    void start();

    void stop();

    void startScan(final Activity activity, final ScanFilter scanFilter, final long time);

    void bindActivity(Activity activity);

    void addListener(RalneNexListener listener);

    void removePen(long id);

    void clearPens();
}
