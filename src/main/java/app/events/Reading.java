/*
 * One reading with a validity flag, label, optional count and long timestamp, all fixed at
 * construction. The count is a boxed Integer that may be null, so unboxing getCount into an int
 * then throws a NullPointerException.
 */
package app.events;

public class Reading {
    private final boolean valid;
    private final String label;
    private final Integer count;
    private final long timestamp;

    public Reading(boolean valid, String label, Integer count, long timestamp) {
        this.valid = valid;
        this.label = label;
        this.count = count;
        this.timestamp = timestamp;
    }

    public Integer getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isValid() {
        return valid;
    }
}
