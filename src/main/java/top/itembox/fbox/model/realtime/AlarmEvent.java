/*
 * Event fields for one box; getAlarmType decodes the int a through AlarmType.fromCode on every
 * call.
 */
package top.itembox.fbox.model.realtime;

import top.itembox.fbox.model.alarm.AlarmType;

public class AlarmEvent {
    public long boxId;
    public String i;
    public int a;
    public String n;
    public String m;
    public String v;
    public long t;

    public AlarmType getAlarmType() { return AlarmType.fromCode(a); }
}
