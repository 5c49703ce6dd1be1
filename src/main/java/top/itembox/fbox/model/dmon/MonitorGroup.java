/*
 * Plain data holder for a monitor group and its array of points.
 */
package top.itembox.fbox.model.dmon;

/**
 * 监控点分组及其监控点。
 */
public class MonitorGroup {
    public String id;
    public String name;
    public MonitorPoint[] items;
}
