/*
 * Plain data holder for a device specification: a station number range minStationNo to
 * maxStationNo with a default, plus several fields typed only as Object.
 */
package top.itembox.fbox.model.driver;

public class DeviceSpec {
    public String id;
    public String name;
    public int defaultStationNo;
    public int minStationNo;
    public int maxStationNo;
    public String clazz;
    public Object comPortParams;
    public Object ethParams;
    public Object byteOrders;
    public Object supportedPlcs;
    public Object regs;
    public Object broadcastNo;
    public String manufacturer;
    public String connType;
}
