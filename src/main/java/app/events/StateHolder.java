/*
 * Carries one ConnectionState, where the nested enum has three values: IDLE, LISTENING and
 * CONNECTED.
 */
package app.events;

public class StateHolder {
    private final ConnectionState state;

    public StateHolder(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }

    public enum ConnectionState {
        IDLE,
        LISTENING,
        CONNECTED
    }
}
