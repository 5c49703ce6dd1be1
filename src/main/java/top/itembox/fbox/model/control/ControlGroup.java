/*
 * Plain data holder for a writable control group's uid and name.
 */
package top.itembox.fbox.model.control;

/**
 * 可写值的控制组。
 */
public class ControlGroup {
    public String uid;
    public String name;
}
