/*
 * Plain data holder for a monitor point group's id and name.
 */
package top.itembox.fbox.model.dmon;

/**
 * 监控点分组。
 */
public class DmonGroup {
    public String id;
    public String name;
}
