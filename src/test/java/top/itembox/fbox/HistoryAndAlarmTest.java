/*
 * Checks the history and alarm queries against values the test writes. Each write of a changed
 * value adds a record to the point's history channels and may raise or clear the HighTemp alarm
 * (limit 80 on point 101). The queries must then return those records by row, by channel and by
 * alarm name.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import top.itembox.fbox.model.alarm.AlarmRecord;
import top.itembox.fbox.model.alarm.AlarmType;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.hdata.ByRowHdata;
import top.itembox.fbox.model.hdata.HdataDef;

public class HistoryAndAlarmTest extends StandInSupport {

    @Test
    public void historyRecordsValuesAsTheyChange() throws Exception {
        // Starting one minute back covers the seed record that each channel got when the server
        // was built in the test setup.
        long begin = System.currentTimeMillis() - 60_000;
        List<HdataDef> defs = client().hdata().getHdataDefs(BoxRef.byNo("300000000001"));
        // The Trend definition has channel 601 for temp (point 101) and channel 602 for speed
        // (point 102).
        long temp = defs.get(0).channels[0].uid, speed = defs.get(0).channels[1].uid;
        // The pause makes the write below get a later millisecond than the seed records, so it
        // lands in its own row.
        Thread.sleep(5);
        client.dmon().writeDmonValue(BoxRef.byId(1001), "101", "33");
        long end = System.currentTimeMillis() + 1000;
        List<Long> channels = Arrays.asList(temp, speed);

        ByRowHdata rows = client.hdata().getHdataByRow(channels, begin, end, 10, 0);
        // There are two rows. The first is the seed row from construction time (temp 20.0, speed
        // 0.0). The second is the write's row, where only temp has a value (33.0) and speed is
        // null.
        assertEquals(2, rows.rows.length);
        assertEquals(33.0, rows.rows[1].c[0]);
        assertEquals(null, rows.rows[1].c[1]);
        assertEquals(true, client.hdata().getHdataByChannelRaw(channels, begin, end, 10, 0).startsWith("[[["));
        // A limit of 1 keeps only the first record of each channel, which is the seed record. So
        // temp's first entry is [time, 20.0] and speed has exactly one entry.
        Object[][][] byChannel = client.hdata().getHdataByChannel(channels, begin, end, 1, 0);
        assertEquals(20.0, byChannel[0][0][1]);
        assertEquals(1, byChannel[1].length);
    }

    @Test
    public void alarmHistoryOfRaisedAndRecoveredAlarms() throws Exception {
        long begin = System.currentTimeMillis();
        // 90 is above 80 and raises the alarm (type 0). 91 is still above, so nothing new is
        // recorded. 10 clears the alarm (type 1), which makes two records in all.
        client().dmon().writeDmonValue(BoxRef.byId(1001), "101", "90");
        client.dmon().writeDmonValue(BoxRef.byId(1001), "101", "91");
        client.dmon().writeDmonValue(BoxRef.byId(1001), "101", "10");
        long end = System.currentTimeMillis();
        List<AlarmRecord> all = client.alarm().getAlarmHistory(1001, begin, end, null, 10);
        assertEquals(2, all.size());
        assertEquals(AlarmType.TRIGGERED, AlarmType.fromCode(all.get(0).type));
        assertEquals("90", all.get(0).value);
        assertEquals(AlarmType.RECOVERED, AlarmType.fromCode(all.get(1).type));
        // The name filter matches both records, but a limit of 1 returns only the first; an
        // unknown name matches none.
        assertEquals(1, client.alarm().getAlarmHistory(1001, begin, end, "HighTemp", 1).size());
        assertEquals(0, client.alarm().getAlarmHistory(1001, begin, end, "Other", 10).size());
    }
}
