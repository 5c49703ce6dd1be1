/*
 * Checks the two connection monitors against state changes driven by server commands.
 * BoxOnlineMonitor tracks the connection state of its target boxes. PlcConnectionMonitor derives
 * one state per PLC, keyed like "PLC2#2", from the statuses of a box's points. Both report changes
 * to a listener, from pushes and from a poll that runs at start and then at the given interval.
 * Every listener writes one line into the shared changes queue, which the tests read with a 10 s
 * timeout.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import top.itembox.fbox.model.common.BoxConnectionState;
import top.itembox.fbox.monitor.BoxOnlineMonitor;
import top.itembox.fbox.monitor.PlcConnectionMonitor;
import top.itembox.fbox.monitor.PlcConnectionState;

public class MonitorTest extends StandInSupport {

    private final BlockingQueue<String> changes = queue();

    @Test
    public void boxOnlineMonitorReportsChangesOfItsTargetsOnly() throws Exception {
        // With a 60 s interval, only the poll run at start happens in this test, so the changes
        // below are expected to come through pushes.
        BoxOnlineMonitor monitor = new BoxOnlineMonitor(client(), 60_000L, new long[] {1001L});
        monitor.setListener((id, from, to) -> changes.add(id + " " + from + ">" + to));
        monitor.start();
        assertEquals(BoxConnectionState.CONNECTED, monitor.getState(1001));
        // Box 1002 is not a target, so its change must not be reported, and the first queued
        // change has to be 1001's.
        standIn.command("box-offline 300000000002");
        standIn.command("box-offline 300000000001");
        assertEquals("1001 CONNECTED>DISCONNECTED", next(changes));
        standIn.command("box-online 300000000001");
        assertEquals("1001 DISCONNECTED>CONNECTED", next(changes));
        // Only targets are tracked: there is no state for 1002 and one entry in all.
        assertNull(monitor.getState(1002));
        assertEquals(1, monitor.getStates().size());
        Thread.sleep(1000); // lets the first poll, which runs at start, finish
        monitor.stop();
        // After stop, a change on the server must no longer reach the listener; the test waits 1.5
        // s and expects nothing.
        standIn.command("box-offline 300000000001");
        assertNull(changes.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void plcConnectionMonitorDerivesPlcStatesFromPointStatuses() throws Exception {
        PlcConnectionMonitor monitor = new PlcConnectionMonitor(client(), 60_000L, new long[] {1001L});
        monitor.start();
        // Set after start: the first states derived at start are reported as changes from UNKNOWN.
        monitor.setListener((id, key, from, to) -> changes.add(id + " " + key + " " + from + ">" + to));
        // Box 1001's points sit on PLC1 station 1 (temp, speed) and PLC2 station 2 (pressure),
        // which gives the keys PLC1#1 and PLC2#2.
        assertEquals(2, monitor.getPlcKeys(1001).size());
        assertEquals(PlcConnectionState.CONNECTED, monitor.getPlcState(1001, "PLC2#2"));
        // Only pressure turns to PLC timeout, so PLC2#2 becomes DISCONNECTED while PLC1#1 stays
        // CONNECTED.
        standIn.command("plc-offline 300000000001 PLC2 2");
        assertEquals("1001 PLC2#2 CONNECTED>DISCONNECTED", next(changes));
        assertEquals(PlcConnectionState.CONNECTED, monitor.getPlcStates(1001).get("PLC1#1"));
        standIn.command("plc-online 300000000001 PLC2 2");
        assertEquals("1001 PLC2#2 DISCONNECTED>CONNECTED", next(changes));
        // 1002 is not a target, so it has no keys.
        assertEquals(0, monitor.getPlcKeys(1002).size());
        monitor.stop();
    }

    /** A listener that fails after it has reported the change. */
    private void reportAndFail(String change) {
        changes.add(change);
        throw new IllegalStateException("listener failed");
    }

    @Test
    public void boxOnlineMonitorPollsOnAfterAFailingListenerAndStartsAgain() throws Exception {
        // A 200 ms interval lets the poll see changes quickly once the realtime session is closed
        // below. The listener throws on every change, so a second change arriving shows that
        // polling goes on after a failing listener. The second round shows that the monitor starts
        // again after stop. Unlike the PLC test, the listener is set before start, so the first
        // poll must report nothing for a box that stays connected.
        BoxOnlineMonitor monitor = new BoxOnlineMonitor(client(), 200L, new long[] {1001L});
        monitor.setListener((id, from, to) -> reportAndFail(id + " " + from + ">" + to));
        for (int round = 0; round < 2; round++) {
            monitor.start();
            client().getRealtimeSession().close(); // from here on only the poll sees changes
            standIn.command("box-offline 300000000001");
            assertEquals("1001 CONNECTED>DISCONNECTED", next(changes));
            standIn.command("box-online 300000000001");
            assertEquals("1001 DISCONNECTED>CONNECTED", next(changes));
            monitor.stop();
        }
    }

    @Test
    public void plcConnectionMonitorPollsOnAfterAFailingListenerAndStartsAgain() throws Exception {
        PlcConnectionMonitor monitor = new PlcConnectionMonitor(client(), 200L, new long[] {1001L});
        for (int round = 0; round < 2; round++) {
            monitor.start();
            // Set after each start, so the first states derived at start, reported as changes from
            // UNKNOWN, stay out of the queue in both rounds.
            monitor.setListener((id, key, from, to) -> reportAndFail(id + " " + key + " " + from + ">" + to));
            client().getRealtimeSession().close();
            standIn.command("plc-offline 300000000001 PLC2 2");
            assertEquals("1001 PLC2#2 CONNECTED>DISCONNECTED", next(changes));
            standIn.command("plc-online 300000000001 PLC2 2");
            assertEquals("1001 PLC2#2 DISCONNECTED>CONNECTED", next(changes));
            monitor.stop();
        }
    }
}
