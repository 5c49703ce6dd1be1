/*
 * Maps integer connection codes 0 to 3 onto box states; fromCode returns UNKNOWN for any other
 * code. isOnline is true only for CONNECTED, so TIMEOUT counts as offline.
 */
package top.itembox.fbox.model.common;

/**
 * 盒子连接状态。
 */
public enum BoxConnectionState {
    UNKNOWN(0),
    CONNECTED(1),
    TIMEOUT(2),
    DISCONNECTED(3);

    private final int code;

    BoxConnectionState(int code) {
        this.code = code;
    }

    /** Unknown codes map to UNKNOWN. */
    public static BoxConnectionState fromCode(int code) {
        for (BoxConnectionState s : values()) {
            if (s.code == code) return s;
        }
        return UNKNOWN;
    }

    public boolean isOnline() {
        return this == CONNECTED;
    }
}
