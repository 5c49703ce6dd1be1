/*
 * Maps alarm event codes 0 and 1 to triggered and recovered; fromCode scans the constants and
 * returns UNKNOWN for any other code, such as 5.
 */
package top.itembox.fbox.model.alarm;

/**
 * 告警事件类型：产生或恢复。
 */
public enum AlarmType {
    TRIGGERED(0),
    RECOVERED(1),
    UNKNOWN(-1);

    private final int code;

    AlarmType(int code) {
        this.code = code;
    }

    /** Unknown codes map to UNKNOWN. */
    public static AlarmType fromCode(int code) {
        for (AlarmType t : values()) {
            if (t.code == code) return t;
        }
        return UNKNOWN;
    }
}
