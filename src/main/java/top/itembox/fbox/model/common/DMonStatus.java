/*
 * Decodes a monitor point's integer status. fromCode returns ERROR, not a separate unknown value,
 * for any code outside 0 to 4, and isOk holds only for OK.
 */
package top.itembox.fbox.model.common;

/**
 * 监控点状态码。
 */
public enum DMonStatus {
    OK(0),
    NO_DATA(1),
    /** PLC 无响应 */
    TIMEOUT(2),
    /** 盒子离线 */
    BOX_OFFLINE(3),
    ERROR(4);

    private final int code;

    DMonStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Unknown codes map to ERROR. */
    public static DMonStatus fromCode(int code) {
        for (DMonStatus s : values()) {
            if (s.code == code) return s;
        }
        return ERROR;
    }

    public boolean isOk() {
        return this == OK;
    }
}
