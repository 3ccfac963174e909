package nfc.component;

import android.os.SystemClock;

import app.novo.Timestamped;

/**
 * Wall-clock time for one tag session, anchored at the reference time the scan was started with.
 * It runs on with the elapsed real time, so a session that lasts a few seconds reads the time of
 * each step, and a change of the phone's clock during the session does not move it.
 */
class RalneNexClock implements Timestamped {

    private final long referenceMillis;
    private final long referenceElapsed;

    RalneNexClock(long referenceMillis) {
        this.referenceMillis = referenceMillis;
        this.referenceElapsed = SystemClock.elapsedRealtime();
    }

    @Override
    public long getTimeMillis() {
        return referenceMillis + (SystemClock.elapsedRealtime() - referenceElapsed);
    }
}
