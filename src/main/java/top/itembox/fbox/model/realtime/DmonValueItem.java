/*
 * One value entry that keeps its value as text and its status as an int code, both decoded on
 * demand by the getters.
 */
package top.itembox.fbox.model.realtime;

import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.common.DataType;

public class DmonValueItem {
    public long id;
    public String name;
    public String msg;
    public String value;
    public int status;
    public long t;
    public String gid;
    public String gname;

    public DataType getDataType() {
        return DataType.UNKNOWN;
    }

    public DMonStatus getStatusEnum() {
        return DMonStatus.fromCode(status);
    }

    /**
     * Null for a missing value or unparsable text: "12.5" gives 12.5, but "abc" gives null.
     */
    public Double getDoubleValue() {
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
