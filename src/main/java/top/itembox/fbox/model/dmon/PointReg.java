/*
 * Holds a point's current value as a string and its raw integer status, which getStatusEnum
 * decodes through DMonStatus.fromCode.
 */
package top.itembox.fbox.model.dmon;

import top.itembox.fbox.model.common.DMonStatus;

/**
 * 一个监控点的当前值与状态。
 */
public class PointReg {
    public String id;
    public String name;
    public String value;
    public int status;

    public DMonStatus getStatusEnum() {
        return DMonStatus.fromCode(status);
    }

    public String getStringValue() {
        return value;
    }
}
