/*
 * Mutable holder that links a box, a monitor group and a monitor point, with plain getters and
 * setters. isEmpty treats the object as empty when any one of boxReg, boxRef, group or point is
 * null, and it ignores the three name strings and the point list. toString prints "{}" when empty
 * and otherwise builds a JSON-shaped string from those objects, not from the name strings.
 */
package top.itembox.fbox.model;

import java.util.List;

import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.dmon.MonitorGroup;
import top.itembox.fbox.model.dmon.MonitorPoint;

public class FBoxData {
    private String boxNo;
    private String groupName;
    private String pointName;
    private BoxReg boxReg;
    private BoxRef boxRef;
    private MonitorGroup group;
    private MonitorPoint point;
    /**
     * Neither isEmpty nor toString reads this list.
     */
    private List<MonitorPoint> poitns;

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public BoxReg getBoxReg() {
        return boxReg;
    }

    public void setBoxReg(BoxReg boxReg) {
        this.boxReg = boxReg;
    }

    public BoxRef getBoxRef() {
        return boxRef;
    }

    public void setBoxRef(BoxRef boxRef) {
        this.boxRef = boxRef;
    }

    public MonitorGroup getGroup() {
        return group;
    }

    public void setGroup(MonitorGroup group) {
        this.group = group;
    }

    public MonitorPoint getPoint() {
        return point;
    }

    public void setPoint(MonitorPoint point) {
        this.point = point;
    }

    public List<MonitorPoint> getPoitns() {
        return poitns;
    }

    public void setPoitns(List<MonitorPoint> poitns) {
        this.poitns = poitns;
    }

    public boolean isEmpty(){
        // boxRef is required here even though toString never prints it; for example, a null group
        // makes toString return "{}".
        return boxReg == null || boxRef == null || group == null || point == null;
    }

    @Override
    public String toString() {
        if (isEmpty()){
            return "{}";
        }
        // boxNo comes from boxReg, not from the boxNo field, and the group and point values are
        // read from their public name and id fields; the values are inserted without JSON
        // escaping.
        return String.format("{ \"boxNo\":\"%s\",\"groupName\":\"%s\",\"groupId\":\"%s\",\"pointName\":\"%s\",\"pointId\":\"%s\"}",
                boxReg.getBoxNo(),
                group.name,
                group.id,
                point.name,
                point.id
        );
    }
}
