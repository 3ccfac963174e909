/*
 * Reports a named status with enabled and active flags and a retry count, all fixed at
 * construction; the constructor takes name first, then enabled, active and retries, so argument
 * order differs from field order.
 */
package app.events;

public class EasyLogStatusEvent {
    private final boolean enabled;
    private final String name;
    private final boolean active;
    private final int retries;

    public EasyLogStatusEvent(String name, boolean enabled, boolean active, int retries) {
        this.enabled = enabled;
        this.name = name;
        this.active = active;
        this.retries = retries;
    }

    public String getName() {
        return name;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
