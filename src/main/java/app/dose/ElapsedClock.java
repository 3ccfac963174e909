/*
 * Abstracts the elapsed-time source so callers can supply something other than
 * SystemClock.elapsedRealtime.
 */
package app.dose;

public interface ElapsedClock {
    long now();
}
