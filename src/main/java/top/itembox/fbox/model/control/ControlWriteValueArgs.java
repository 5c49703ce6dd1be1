/*
 * Argument for writing an integer value to a control group. Each factory sets either name or uid,
 * leaving the other null.
 */
package top.itembox.fbox.model.control;

/**
 * 控制组写值参数：按 name 或 uid 二选一。
 */
public class ControlWriteValueArgs {
    public String name;
    public String uid;
    public int value;

    public static ControlWriteValueArgs byName(int value, String name) {
        ControlWriteValueArgs a = new ControlWriteValueArgs();
        a.name = name;
        a.value = value;
        return a;
    }

    public static ControlWriteValueArgs byUid(int value, String uid) {
        ControlWriteValueArgs a = new ControlWriteValueArgs();
        a.uid = uid;
        a.value = value;
        return a;
    }
}
