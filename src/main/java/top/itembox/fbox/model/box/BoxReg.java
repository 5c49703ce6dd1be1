package top.itembox.fbox.model.box;

import top.itembox.fbox.model.common.BoxRef;

/**
 * 盒子注册信息。connState 为 {@link top.itembox.fbox.model.common.BoxConnectionState} 的代码。
 */
public class BoxReg {
    public Long boxId;
    public String boxNo;
    public String alias;
    public String memo;
    public int boxType;
    public int connState;

    public Long getBoxId() {
        return boxId;
    }

    public String getBoxNo() {
        return boxNo;
    }

    /** Prefers the id form; a box without an id is named by its number. */
    public BoxRef toBoxRef() {
        return boxId != null ? BoxRef.byId(boxId) : BoxRef.byNo(boxNo);
    }
}
