/*
 * Exercises the control, HMI and driver services against the test server, reading point values
 * back through DmonService to confirm each write. Control group writes by uid and by name are
 * checked on the points they drive. HMI outside variables are read by box id and by box number. A
 * box's devices are listed, replaced with a subset and listed again.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.control.ControlWriteValueArgs;
import top.itembox.fbox.model.driver.BoxDevice;
import top.itembox.fbox.model.hmi.HmiOutsideVariableResponse;
import top.itembox.fbox.model.dmon.WriteValue;

public class ControlHmiDriverTest extends StandInSupport {

    /**
     * Reads a single point by id and returns its value string; it goes through the client field,
     * which each caller has already set up through client().
     */
    private String value(long boxId, String pointId) throws Exception {
        return client.dmon().getDmonValues(BoxRef.byId(boxId), WriteValue.byIds(Arrays.asList(pointId))).get(0).value;
    }

    @Test
    public void controlGroupsWriteToTheirPoints() throws Exception {
        assertEquals("StartAll", client().control().getAllWriteGroups().get(0).name);
        // Per the assertions, group uid c1 drives point 104 on box 1002, and group StartAll drives
        // point 102 on box 1001.
        client.control().writeGroupValue(ControlWriteValueArgs.byUid(1, "c1"));
        assertEquals("1", value(1002, "104"));
        client.control().writeGroupValueByName(2, "StartAll");
        assertEquals("2", value(1001, "102"));
        client.control().writeGroupValueByUid(3, "c1");
        assertEquals("3", value(1002, "104"));
    }

    @Test
    public void hmiOutsideVariables() throws Exception {
        client().dmon().writeDmonValue(BoxRef.byId(1001), "102", "12");
        HmiOutsideVariableResponse r = client.hmi().getOutsideVariable(BoxRef.byId(1001), Arrays.asList("speed", "x"));
        assertEquals("12", r.variables[0].value);
        // An unknown variable name still yields an entry at its position, with a null value.
        assertNull(r.variables[1].value);
        assertEquals("1", client.hmi().getOutsideVariable(BoxRef.byNo("300000000001"), Arrays.asList("pressure")).variables[0].value);
    }

    @Test
    public void devicesAndDrivers() throws Exception {
        assertEquals("Siemens S7", client().driver().getServerDeviceSpecs(1).get(1).name);
        List<BoxDevice> devices = client.driver().getBoxDevices(BoxRef.byId(1001));
        assertEquals("PLC1", devices.get(0).alias);
        // Downloading a one-device subList replaces the box's devices rather than adding to them:
        // PLC2 moves to index 0 and the count becomes 1.
        client.driver().downloadBoxDevices(BoxRef.byNo("300000000001"), devices.subList(1, 2));
        assertEquals("PLC2", client.driver().getBoxDevices(BoxRef.byId(1001)).get(0).alias);
        assertEquals(1, client.driver().getBoxDevices(BoxRef.byId(1001)).size());
        assertEquals("Modbus TCP", client.driver().getRemoteDeviceSpec(1).name);
    }
}
