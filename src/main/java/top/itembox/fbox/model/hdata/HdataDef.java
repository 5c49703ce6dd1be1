/*
 * A definition with uid, name, period and boxId, a hasCtrl flag, a HdataControlOptions ctrl and
 * HdataChannelDef channels.
 */
package top.itembox.fbox.model.hdata;

public class HdataDef {
    public long uid;
    public String name;
    public int period;
    public long boxId;
    public boolean hasCtrl;
    public HdataControlOptions ctrl;
    public HdataChannelDef[] channels;
}
