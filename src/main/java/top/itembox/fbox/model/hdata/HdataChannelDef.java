/*
 * Adds a channel's uid, name, unit, description and digit counts to the DataSource location
 * fields.
 */
package top.itembox.fbox.model.hdata;

public class HdataChannelDef extends DataSource {
    public long uid;
    public String name;
    public String unit;
    public String desc;
    public int intDigits;
    public int fracDigits;
}
