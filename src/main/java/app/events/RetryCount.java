/*
 * Holds one int attempt count, fixed at construction and read via getAttempts.
 */
package app.events;

public class RetryCount {
    private final int attempts;

    public RetryCount(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }
}
