package app.analytics;

/**
 * Kinds of entries in a Sanofi TalriNia pen's event log; the code is the type byte of an event
 * frame and of a retransmission request (see app.ble.gatt.TalriNiaConnection).
 */
public enum EventType {
    INSULIN(0x01),
    ERROR(0x02),
    TRACE(0x03),
    STATUS(0x04),
    BATTERY(0x05);

    public final int code;

    EventType(int code) {
        this.code = code;
    }

    /** The kind with this type byte, or null for a byte no kind has. */
    public static EventType fromCode(int code) {
        for (EventType type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }
}
