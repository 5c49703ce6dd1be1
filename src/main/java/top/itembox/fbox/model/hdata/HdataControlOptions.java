/*
 * The DataSource location fields plus an int ctrlType, with no logic.
 */
package top.itembox.fbox.model.hdata;

public class HdataControlOptions extends DataSource {
    public int ctrlType;
}
