/*
 * Plain data holder for one device's link settings: serial parameters (baudRate, dataBits,
 * stopBits, parityType), network ip and port, and station numbers, with no logic.
 */
package top.itembox.fbox.model.driver;

public class BoxDevice {
    public String plcId;
    public String plcName;
    public String alias;
    public int type;
    public Object advanced;
    public int portNo;
    public Object plcDongleFlag;
    public Object interfce;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public int parityType;
    public String clazz;
    public String ip;
    public int port;
    public boolean enabledBroadcast;
    public int broadcasetStationNo;
    public int slaveNo;
}
