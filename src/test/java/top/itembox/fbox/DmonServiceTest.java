/*
 * Tests DmonService against box 1001, addressed by id and in places by its number 300000000001. It
 * covers writing values by name, by id and by group and name, then reading them back by ids and by
 * names. It also checks that large reads are split into batches with unknown points returned as
 * NO_DATA, and it browses groups and point definitions. Finally it adds, updates and deletes point
 * definitions and adds, renames and deletes point groups.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.dmon.DmonDefineArgs;
import top.itembox.fbox.model.dmon.DmonGroup;
import top.itembox.fbox.model.dmon.DmonGroupArgs;
import top.itembox.fbox.model.dmon.DmonWriteValueArgs;
import top.itembox.fbox.model.dmon.MonitorGroup;
import top.itembox.fbox.model.dmon.MonitorPoint;
import top.itembox.fbox.model.dmon.PointReg;
import top.itembox.fbox.model.dmon.WriteValue;
import top.itembox.fbox.service.DmonService;

public class DmonServiceTest extends StandInSupport {

    /**
     * BoxRef has only final fields, so one shared instance serves every test.
     */
    private final BoxRef box = BoxRef.byId(1001);

    @Test
    public void readAndWriteValuesByIdAndByName() throws Exception {
        DmonService dmon = client().dmon();
        // The three writes set up the reads below: temp in Main becomes 30, point 102 becomes 7,
        // and pressure in Main becomes 3 through the box number.
        dmon.writeDmonValue(box, new DmonWriteValueArgs("temp", "Main", "30"));
        dmon.writeDmonValue(box, "102", "7");
        dmon.writeDmonValue(BoxRef.byNo("300000000001"), "Main", "pressure", "3");
        // Results come back in request order, so index 0 is point 101 and index 1 is point 102.
        List<PointReg> byIds = dmon.getDmonValues(box, WriteValue.byIds(Arrays.asList("101", "102")));
        assertEquals("30", byIds.get(0).getStringValue());
        assertEquals("7", byIds.get(1).value);
        List<PointReg> byNames = dmon.getDmonValues(box,
                new WriteValue(Arrays.asList("pressure", "temp"), Arrays.asList("Main", "Main")));
        assertEquals("3", byNames.get(0).value);
        assertEquals(DMonStatus.OK, byNames.get(1).getStatusEnum());
    }

    @Test
    public void readsGoInBatchesOfHundredAndMissingPointsAreNoData() throws Exception {
        // The stand-in refuses more than 100 ids in one request.
        List<String> ids = new ArrayList<String>();
        // Builds 150 ids. All are unknown except index 120, which is the known point 101.
        for (int i = 0; i < 150; i++) ids.add(i == 120 ? "101" : "9" + i);
        List<PointReg> values = client().dmon().getDmonValues(box, WriteValue.byIds(ids));
        assertEquals(150, values.size());
        // Index 120 holding 20 shows the results stay in request order across batches.
        assertEquals("20", values.get(120).value);
        assertEquals(DMonStatus.NO_DATA, values.get(0).getStatusEnum());
        // A null group-name list is accepted, and an unknown name still returns an entry that
        // carries the name with NO_DATA status.
        List<PointReg> byName = client().dmon().getDmonValues(box, new WriteValue(Arrays.asList("nothing"), null));
        assertEquals("nothing", byName.get(0).name);
        assertEquals(DMonStatus.NO_DATA, byName.get(0).getStatusEnum());
    }

    @Test
    public void browseMonitorGroupsAndPoints() throws Exception {
        List<MonitorGroup> groups = client().dmon().getMonitorGroups(BoxRef.byNo("300000000001"));
        assertEquals("Main", groups.get(0).name);
        assertEquals(3, groups.get(0).items.length);
        List<MonitorPoint> points = client().dmon().getMonitorPoints(box);
        assertEquals("PLC2", points.get(2).devAlias);
        assertEquals(2, points.get(2).station);
    }

    @Test
    public void editPointDefinitions() throws Exception {
        DmonService dmon = client().dmon();
        DmonDefineArgs a = new DmonDefineArgs();
        a.name = "flow";
        a.devAlias = "PLC1";
        a.station = 1;
        DmonDefineArgs b = new DmonDefineArgs();
        b.name = "valve";
        List<Long> ids = dmon.addDmons(box, Arrays.asList(a, b));
        long single = dmon.addDmon(box, a);
        // Two points added together and one added singly must get three distinct ids, checked
        // through the size of a set.
        assertEquals(3, new java.util.HashSet<Long>(Arrays.asList(ids.get(0), ids.get(1), single)).size());
        // Ids come back as Long but DmonDefineArgs.id is a String; setting id turns the same
        // objects into update arguments.
        a.id = String.valueOf(ids.get(0));
        a.name = "flow2";
        dmon.updateDmon(box, a);
        b.id = String.valueOf(ids.get(1));
        b.station = 9;
        // b was created without a station, so it had 0; the update to 9 is checked on the second
        // result.
        dmon.updateDmons(box, Arrays.asList(b));
        List<MonitorPoint> got = dmon.getSomeDmons(box, Arrays.asList(a.id, b.id));
        assertEquals("flow2", got.get(0).name);
        assertEquals(9, got.get(1).station);
        dmon.deleteDmon(box, a.id);
        dmon.deleteDmons(box, Arrays.asList(b.id));
        // Three points were added but only two deleted; the one added singly stays and is included
        // in the 4.
        assertEquals(4, dmon.getMonitorPoints(box).size());
    }

    @Test
    public void editPointGroups() throws Exception {
        DmonService dmon = client().dmon();
        DmonGroupArgs args = new DmonGroupArgs();
        args.name = "Extra";
        dmon.addDmonGroup(box, args);
        // The new group is expected at index 1, after the existing Main group at index 0.
        DmonGroup added = dmon.getDmonGroups(box).get(1);
        assertEquals("Extra", added.name);
        args.id = added.id;
        args.name = "Renamed";
        // updateDmonGroup takes no BoxRef; the group is named only by the id copied from the
        // listing.
        dmon.updateDmonGroup(args);
        assertEquals("Renamed", dmon.getDmonGroups(box).get(1).name);
        assertTrue(dmon.getDmonsByGroup(box, added.id).isEmpty());
        String main = dmon.getDmonGroups(box).get(0).id;
        // The Main group id comes from a listing by box id, and querying it through the box number
        // returns its 3 points.
        assertEquals(3, dmon.getDmonsByGroup(BoxRef.byNo("300000000001"), main).size());
        dmon.deleteDmonGroup(BoxRef.byNo("300000000001"), added.id);
        // Deleting the added group leaves only the original group.
        assertEquals(1, dmon.getDmonGroups(box).size());
    }
}
