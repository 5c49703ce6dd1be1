/*
 * Walks BoxService through listing groups and boxes, finding a box by number and by id, changing
 * its alias and memo, and deleting it. It then checks that the deleted box is no longer found and
 * the box count falls from two to one.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.service.BoxService;

public class BoxServiceTest extends StandInSupport {

    @Test
    public void listFindRenameMemoDelete() throws Exception {
        BoxService boxes = client().boxes();
        assertEquals("Plant A", boxes.getBoxGroups().get(0).name);
        assertEquals(2, boxes.getBoxes().size());
        BoxReg b = boxes.findBox(BoxRef.byNo("300000000002"));
        assertEquals(Long.valueOf(1002), b.getBoxId());
        boxes.updateAlias(1002, "Tank line");
        boxes.updateMemo(1002, "");
        BoxReg renamed = boxes.findBox(BoxRef.byId(1002));
        assertEquals("Tank line", renamed.alias);
        assertEquals("", renamed.memo);
        boxes.deleteBox(1002);
        assertNull(boxes.findBox(BoxRef.byId(1002)));
        assertEquals(1, boxes.getBoxes().size());
    }
}
