/*
 * Arguments for writing one point value. The three-argument constructor addresses the point by
 * name and optional group name. The two-argument constructor and byId address it by id and leave
 * the name fields null.
 */
package top.itembox.fbox.model.dmon;

/**
 * 写点值参数：按 id，或按 name（可带 groupname）。
 */
public class DmonWriteValueArgs {
    public String id;
    public String name;
    public String groupname;
    public String value;

    public DmonWriteValueArgs(String name, String groupName, String value) {
        this.name = name;
        this.groupname = groupName;
        this.value = value;
    }

    public DmonWriteValueArgs(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public static DmonWriteValueArgs byId(String id, String value) {
        return new DmonWriteValueArgs(id, value);
    }
}
