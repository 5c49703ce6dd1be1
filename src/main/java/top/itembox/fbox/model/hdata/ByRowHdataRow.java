/*
 * A row of Object values c; getTime returns a new Date, reading t as epoch milliseconds.
 */
package top.itembox.fbox.model.hdata;

import java.util.Date;

public class ByRowHdataRow {
    public long t;
    public Object[] c;
    public Date getTime() { return new Date(t); }
}
