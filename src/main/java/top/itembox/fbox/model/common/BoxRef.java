/*
 * Locates a box either by numeric id or by serial number and builds request URLs in the matching
 * form. Each factory sets exactly one of the two fields, and hasId tells which one it is.
 * applyToPath puts the id into the path; applyToQuery passes the number as an encoded boxNo query
 * parameter.
 */
package top.itembox.fbox.model.common;

import top.itembox.fbox.http.Endpoints;

/**
 * 盒子定位：按盒子 ID 或按盒子序列号（boxNo）。
 */
public class BoxRef {
    private final Long boxId;
    private final String boxNo;

    private BoxRef(Long boxId, String boxNo) {
        this.boxId = boxId;
        this.boxNo = boxNo;
    }

    /** 按盒子 ID 定位。 */
    public static BoxRef byId(long boxId) {
        return new BoxRef(boxId, null);
    }

    /** 按盒子序列号定位。 */
    public static BoxRef byNo(String boxNo) {
        return new BoxRef(null, boxNo);
    }

    public boolean hasId() {
        return boxId != null;
    }

    public Long getBoxId() {
        return boxId;
    }

    public String getBoxNo() {
        return boxNo;
    }

    /** 路径形式：base + "box/" + id + "/" + suffix。 */
    public String applyToPath(String base, String suffix) {
        // For example, base "api/", id 1001 and suffix "dmon/get" give "api/box/1001/dmon/get".
        return base + "box/" + boxId + "/" + suffix;
    }

    /** 查询参数形式：base + "box/" + suffix + "?boxNo=" + boxNo。 */
    public String applyToQuery(String base, String suffix) {
        // The same base and suffix with number 300000000001 give
        // "api/box/dmon/get?boxNo=300000000001".
        return base + "box/" + suffix + "?boxNo=" + Endpoints.encode(boxNo);
    }
}
