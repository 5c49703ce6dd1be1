/*
 * Derived connection state of one PLC; UNKNOWN means no point observed.
 */
package top.itembox.fbox.monitor;

public enum PlcConnectionState {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN
}
