/*
 * Holds a whole number of seconds, fixed when the object is built.
 */
package app.events;

public class Duration {
    private final int seconds;

    public Duration(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }
}
