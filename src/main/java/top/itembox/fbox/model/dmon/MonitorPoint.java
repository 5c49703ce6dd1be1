/*
 * Plain data holder for one monitor point definition within a group.
 */
package top.itembox.fbox.model.dmon;

/**
 * 监控点定义：所在设备（devAlias）与站号决定它属于哪台 PLC。
 */
public class MonitorPoint {
    public String id;
    public String name;
    public String grpId;
    public String devAlias;
    public int station;
}
