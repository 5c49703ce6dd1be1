/*
 * Checks the realtime session against the pushes the server sends. These are value updates after
 * writes, box state changes followed by value updates, and alarm raise and recovery. It also
 * covers closing and reconnecting, subscriptions per box, per point and per group, and a refused
 * connection. The listener puts each callback's event, or the first element of a list, into one
 * queue in arrival order, which the tests read with the 10 s timeout of next.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

import top.itembox.fbox.model.alarm.AlarmType;
import top.itembox.fbox.model.common.BoxConnectionState;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;
import top.itembox.fbox.realtime.FBoxEventListener;
import top.itembox.fbox.realtime.RealtimeSession;

public class RealtimeTest extends StandInSupport {

    private final BlockingQueue<Object> events = queue();

    private final FBoxEventListener listener = new FBoxEventListener() {
        public void onDmonValues(DmonUpdateEvent e) { events.add(e); }
        public void onBoxStateChanged(List<BoxStateEvent> changes) { events.add(changes.get(0)); }
        public void onAlarmTriggered(List<AlarmEvent> alarms) { events.add(alarms.get(0)); }
        public void onAlarmRecovered(List<AlarmEvent> alarms) { events.add(alarms.get(0)); }
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onError(Throwable t) { events.add(t); }
    };

    /**
     * Writes a value to a point of box 1001 and returns the next queued event, which the caller
     * expects to be the value push for that write. The cast fails if any other event comes first.
     */
    private DmonUpdateEvent write(String pointId, String value) throws Exception {
        client().dmon().writeDmonValue(BoxRef.byId(1001), pointId, value);
        return (DmonUpdateEvent) next(events);
    }

    @Test
    public void livePushesOfValuesBoxStatesAndAlarms() throws Exception {
        // Passing box id 1001 is what brings the value pushes here; the second test starts without
        // it and subscribes explicitly.
        RealtimeSession session = client().startRealtime(listener, 1001L);
        assertSame(session, client.getRealtimeSession());
        assertEquals("connected", next(events));
        DmonUpdateEvent v = write("102", "5");
        // The server puts the box number, not the box id, first in a value push, so boxUid is
        // "300000000001".
        assertEquals("300000000001", v.boxUid);
        assertEquals("5", v.values.get(0).value);

        // The server pushes the box state first and then the values of all three points, each now
        // with status BOX_OFFLINE; index 2 is pressure.
        standIn.command("box-offline 300000000001");
        assertEquals(BoxConnectionState.DISCONNECTED, ((BoxStateEvent) next(events)).getStateEnum());
        assertEquals(DMonStatus.BOX_OFFLINE, ((DmonUpdateEvent) next(events)).values.get(2).getStatusEnum());
        standIn.command("box-online 300000000001");
        assertEquals(true, ((BoxStateEvent) next(events)).isOnline());
        // Back online, temp still holds a value, so it reports OK again.
        assertEquals(DMonStatus.OK, ((DmonUpdateEvent) next(events)).values.get(0).getStatusEnum());

        // 95 is above the HighTemp limit of 80. The server pushes the alarm before the value
        // update, which the bare next below skips.
        client.dmon().writeDmonValue(BoxRef.byId(1001), "101", "95");
        assertEquals(AlarmType.TRIGGERED, ((AlarmEvent) next(events)).getAlarmType());
        next(events);
        // 25 is back under the limit, so the alarm recovers and carries the written value; the
        // next after it skips the value update.
        client.dmon().writeDmonValue(BoxRef.byId(1001), "101", "25");
        AlarmEvent recovered = (AlarmEvent) next(events);
        assertEquals(AlarmType.RECOVERED, recovered.getAlarmType());
        assertEquals("25", recovered.v);
        next(events);

        // After close, the next write must produce no event within 1.5 s.
        session.close();
        client.dmon().writeDmonValue(BoxRef.byId(1001), "102", "6");
        assertNull(events.poll(1500, java.util.concurrent.TimeUnit.MILLISECONDS));
        // A later startRealtime reconnects the same session.
        assertSame(session, client.startRealtime(listener));
        assertEquals("connected", next(events));
        // No box id is passed on this restart, yet the test expects the push for this write to
        // arrive.
        assertEquals("8", write("102", "8").values.get(0).value);
    }

    @Test
    public void pushesOfABoxAPointAndAGroupStartAndStop() throws Exception {
        client().startRealtime(listener);
        assertEquals("connected", next(events));
        // The id of box 1001's first point group, Main, which holds point 102.
        String group = client.dmon().getDmonGroups(BoxRef.byId(1001)).get(0).id;
        // Each start is checked by a write that must arrive and is then undone by its stop, so the
        // three kinds of subscription are tested one at a time. After the last stop, a write must
        // bring nothing.
        client.subscribe().startPoint("102");
        assertEquals("1", write("102", "1").values.get(0).value);
        client.subscribe().stopPoint("102");
        client.subscribe().startGroup(group);
        assertEquals("2", write("102", "2").values.get(0).value);
        client.subscribe().stopGroup(group);
        client.subscribe().start(1001);
        assertEquals("3", write("102", "3").values.get(0).value);
        client.subscribe().stop(1001);
        client.dmon().writeDmonValue(BoxRef.byId(1001), "102", "4");
        assertNull(events.poll(1500, java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    @Test
    public void refusedConnectionIsReportedAsError() throws Exception {
        // The first call gives the client a token, and revoke then makes it stale. The server
        // checks the token before it handles any /push path, so the realtime start is refused with
        // 401, and the test expects the failure to reach onError.
        client().boxes().getBoxes();
        standIn.command("revoke");
        client.startRealtime(listener);
        assertEquals(true, next(events) instanceof Throwable);
    }
}
