package top.itembox.fbox.model.dmon;

/**
 * 新增或修改监控点分组的参数（新增时 id 留空）。
 */
public class DmonGroupArgs {
    public String id;
    public String name;
}
