/*
 * Wraps an array of ByRowHdataRow entries in one public field, rows.
 */
package top.itembox.fbox.model.hdata;

public class ByRowHdata {
    public ByRowHdataRow[] rows;
}
