/*
 * Looks up monitor points on the seeded box 300000000001 by group and point name, then writes and
 * reads them through the returned FBoxData; an unknown name and a PLC that does not answer both
 * give null.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import top.itembox.fbox.model.FBoxData;

public class FBoxClientPointTest extends StandInSupport {

    @Test
    public void pointByBoxNumberGroupAndName() throws Exception {
        FBoxData temp = client().getMonitorPoint("300000000001", "Main", "temp");
        assertEquals("101", temp.getPoint().id);
        assertEquals(true, client.write(temp, "44"));
        assertEquals("44", client.read(temp));
        FBoxData all = client.getMonitorPoints("300000000001", "Main");
        // Group Main holds temp, speed and pressure (ids 101 to 103), so index 2 is pressure,
        // which is seeded with "1".
        assertEquals(3, all.getPoitns().size());
        assertEquals("1", client.read(all.getBoxRef(), all.getPoitns().get(2)));
        assertNull(client.getMonitorPoint("300000000001", "Main", "nothing"));
    }

    @Test
    public void readIsNullWhenThePlcDoesNotAnswer() throws Exception {
        FBoxData pressure = client().getMonitorPoint("300000000001", "Main", "pressure");
        // Pressure sits on PLC2 station 2, so the server now reports its status as PLC timeout,
        // and the test expects read to give null.
        standIn.command("plc-offline 300000000001 PLC2 2");
        assertNull(client.read(pressure));
    }
}
