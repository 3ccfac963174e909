/*
 * Marker with no state; an instance means something only through its type.
 */
package app.events;

public class VoucherConnectNotEnabledEvent {
}
