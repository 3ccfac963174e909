/*
 * Holds one int limit fixed at construction; no range is enforced.
 */
package app.events;

public class Limit {
    private final int limit;

    public Limit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
