/*
 * Plain data holder for one alarm history entry; type is decoded by AlarmType.fromCode.
 */
package top.itembox.fbox.model.alarm;

/**
 * 一条告警历史：告警条目、告警信息、触发值、事件类型（{@link AlarmType} 的代码）与时间（毫秒）。
 */
public class AlarmRecord {
    public String uid;
    public String name;
    public String msg;
    public String value;
    public int type;
    public long time;
}
