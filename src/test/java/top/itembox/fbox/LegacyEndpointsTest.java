/*
 * Checks that the client reaches the same server both through the legacy set of URLs and through
 * Endpoints given directly. It also pins the exact URLs that Endpoints builds for a box named by
 * id or by number, in both forms.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.dmon.WriteValue;

public class LegacyEndpointsTest extends StandInSupport {

    @Test
    public void sameCallsThroughLegacyUrls() throws Exception {
        // Every legacy server URL points at the same local server, so each call below hits a route
        // that the host form shares.
        client = builder().legacy(legacy()).build();
        // The server is seeded with two boxes.
        assertEquals(2, client.boxes().getBoxes().size());
        BoxRef byNo = BoxRef.byNo("300000000001");
        // Reads temp by name with no group given, so the point of that name answers with its seed
        // value "20".
        assertEquals("20", client.dmon().getDmonValues(byNo, new WriteValue(Arrays.asList("temp"), null)).get(0).value);
        client.subscribe().startPoint("101");
        assertEquals(1, client.hdata().getHdataDefs(BoxRef.byId(1001)).size());
        // Spec list 1 holds the two specs, Modbus TCP and Siemens S7.
        assertEquals(2, client.driver().getServerDeviceSpecs(1).size());
    }

    @Test
    public void endpointsSetDirectlyAreUsed() throws Exception {
        // The test expects a trailing slash on the host to still give working URLs.
        client = builder().endpoints(Endpoints.host(host + "/")).build();
        assertEquals(2, client.boxes().getBoxes().size());
    }

    @Test
    public void boxRefFormsInHostAndLegacyUrls() {
        Endpoints h = Endpoints.host("http://h/");
        Endpoints l = new Endpoints.LegacyEndpoints.Builder().commServerApiUrl("http://c/")
                .hdataServerApiUrl("http://d").commServerSignalRUrl("http://s/push").build();
        BoxRef id = BoxRef.byId(7), no = BoxRef.byNo("A B");
        // A box id goes into the path. A box number goes into a boxNo query parameter,
        // form-encoded so that the space becomes +.
        assertEquals("http://h/api/v2/box/7/dmon/value", h.dmonValueUrl(id));
        assertEquals("http://h/api/v2/box/dmon/value?boxNo=A+B", h.dmonValueUrl(no));
        // The legacy form drops the "/api" prefix and uses the comm server URL as its base,
        // without doubling its trailing slash.
        assertEquals("http://c/v2/box/7/dmon/grouped", l.dmonMonitorGroupsUrl(id));
        assertEquals("http://c/v2/box/dmon/grouped?boxNo=A+B", l.dmonMonitorGroupsUrl(no));
        assertEquals("http://h/api/v2/box/dmongroup/g1/dmon?boxNo=A+B", h.dmonGroupPointsUrl(no, "g1"));
        assertEquals("http://c/v2/box/dmongroup/g1/dmon?boxNo=A+B", l.dmonGroupPointsUrl(no, "g1"));
        // This builder sets no id server or app server URL, so only the shape of the derived URLs
        // is pinned. Each must end with its suffix and contain "/core/" or "/api/client/" exactly
        // once.
        String idUrl = l.idServerUrl(), grouped = l.boxGroupedUrl();
        assertEquals(idUrl.indexOf("/core/"), idUrl.lastIndexOf("/core/"));
        assertTrue(idUrl.endsWith("/core/"));
        assertTrue(grouped.endsWith("/api/client/box/grouped"));
        assertEquals(grouped.indexOf("/api/client/"), grouped.lastIndexOf("/api/client/"));
    }
}
