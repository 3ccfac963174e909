/*
 * Holds one boolean, fixed at construction and read via isEnabled.
 */
package app.events;

public class Flag {
    private final boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
