/*
 * Describes which point values to read. The one-list constructor and byIds fill ids; the other
 * constructor fills names, with group names at matching positions or null. timeOut stays null
 * unless it is set.
 */
package top.itembox.fbox.model.dmon;

import java.util.List;

/**
 * 读点值的查询：按 ids，或按 names（可带对应的 groupnames）。
 */
public class WriteValue {
    public List<String> ids;
    public List<String> names;
    public List<String> groupnames;
    public Integer timeOut;

    public WriteValue(List<String> ids) {
        this.ids = ids;
    }

    public WriteValue(List<String> names, List<String> groupnames) {
        this.names = names;
        this.groupnames = groupnames;
    }

    public static WriteValue byIds(List<String> ids) {
        return new WriteValue(ids);
    }
}
