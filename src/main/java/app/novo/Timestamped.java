/*
 * Contract for objects that expose a point in time as a long millisecond value.
 */
package app.novo;

public interface Timestamped {
    long getTimeMillis();
}
