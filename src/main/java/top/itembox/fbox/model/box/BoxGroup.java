/*
 * Holds a box group and its boxes. flatten joins every group's boxes into one list in group order,
 * skipping null groups and groups whose array is null.
 */
package top.itembox.fbox.model.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 盒子分组及其盒子列表。
 */
public class BoxGroup {
    public String id;
    public String name;
    public BoxReg[] boxRegs;

    /** 展平分组，按分组顺序返回全部盒子。 */
    public static List<BoxReg> flatten(List<BoxGroup> groups) {
        List<BoxReg> all = new ArrayList<BoxReg>();
        for (BoxGroup g : groups) {
            if (g != null && g.boxRegs != null) {
                for (BoxReg b : g.boxRegs) all.add(b);
            }
        }
        return all;
    }
}
