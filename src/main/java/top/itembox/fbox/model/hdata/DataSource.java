/*
 * Plain fields that locate one value: device alias, station number, register id and name, address,
 * sub-address and bit index.
 */
package top.itembox.fbox.model.hdata;

public class DataSource {
    public String devAlias;
    public int stationNo;
    public int dataType;
    public int regId;
    public int ioWidth;
    public String regName;
    public int addr;
    public int subAddr;
    public int addrBlk;
    public boolean bitIndexEnabled;
    public int bitIndex;
}
