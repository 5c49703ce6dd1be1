package top.itembox.fbox.model.dmon;

/**
 * 监控点定义（新增时 id 留空，更新时按 id 定位）。
 */
public class DmonDefineArgs {
    public String id;
    public String name;
    public String grpId;
    public String devAlias;
    public int station;
}
