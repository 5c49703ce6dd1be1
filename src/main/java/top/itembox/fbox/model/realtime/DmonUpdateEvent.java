/*
 * Groups a box uid with its list of DmonValueItem updates; the constructor stores the list
 * reference as given.
 */
package top.itembox.fbox.model.realtime;

import java.util.List;

public class DmonUpdateEvent {
    public String boxUid;
    public List<DmonValueItem> values;

    public DmonUpdateEvent(String boxUid, List<DmonValueItem> values) {
        this.boxUid = boxUid;
        this.values = values;
    }
}
