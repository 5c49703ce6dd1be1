/*
 * STAND-IN: a small local replacement for the cloud service that this library calls, which can't
 * be had here. It is not the real service: one HTTP server on 127.0.0.1 with its boxes in memory,
 * serving the token endpoint, every REST URL that Endpoints builds (host and legacy forms) and the
 * push hub (PushHub), with answers computed from its state.
 *
 *   java standin.CloudStandIn [--port 8080] [--client-id ..] [--client-secret ..] [--user ..]
 *        [--password ..] [--rate 50] [--token-ttl 3600]
 *
 * Commands on standard input: box-offline BOXNO, box-online BOXNO,
 * plc-offline BOXNO DEVALIAS STATION, plc-online BOXNO DEVALIAS STATION, revoke.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import top.itembox.fbox.model.alarm.AlarmRecord;
import top.itembox.fbox.model.box.BoxGroup;
import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.control.ControlGroup;
import top.itembox.fbox.model.control.ControlWriteValueArgs;
import top.itembox.fbox.model.dmon.DmonDefineArgs;
import top.itembox.fbox.model.dmon.DmonGroup;
import top.itembox.fbox.model.dmon.DmonGroupArgs;
import top.itembox.fbox.model.dmon.DmonWriteValueArgs;
import top.itembox.fbox.model.dmon.MonitorGroup;
import top.itembox.fbox.model.dmon.MonitorPoint;
import top.itembox.fbox.model.dmon.PointReg;
import top.itembox.fbox.model.dmon.WriteValue;
import top.itembox.fbox.model.driver.BoxDevice;
import top.itembox.fbox.model.driver.DeviceSpec;
import top.itembox.fbox.model.hdata.ByRowHdata;
import top.itembox.fbox.model.hdata.ByRowHdataRow;
import top.itembox.fbox.model.hdata.GetByRowHdataArgs;
import top.itembox.fbox.model.hdata.HdataChannelDef;
import top.itembox.fbox.model.hdata.HdataDef;
import top.itembox.fbox.model.hmi.HmiOutsideVariableRequest;
import top.itembox.fbox.model.hmi.HmiOutsideVariableResponse;
import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.model.realtime.DmonValueItem;
import top.itembox.fbox.realtime.RealtimeSession;

public class CloudStandIn {

    /** Point status codes, as DMonStatus reads them. */
    static final int OK = 0, NO_DATA = 1, PLC_TIMEOUT = 2, BOX_OFFLINE = 3;
    /** Box state codes, as BoxConnectionState reads them. */
    static final int CONNECTED = 1, DISCONNECTED = 3;
    /** Most ids one value read may name. */
    static final int MAX_READ = 100;

    public String clientId = "standin-client";
    public String clientSecret = "standin-secret";
    public String user = "operator";
    public String password = "operator-pass";
    /** Requests a client id may make in one second. */
    public int ratePerSecond = 50;
    public long tokenTtlSeconds = 3600;

    private final Gson gson = new Gson();
    private final PushHub hub = new PushHub();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, long[]> rateWindows = new HashMap<>();
    private HttpServer server;

    // ---- state ----
    private final List<Box> boxes = new ArrayList<>();
    private final List<Control> controls = new ArrayList<>();
    private final Map<Integer, DeviceSpec[]> specs = new HashMap<>();
    /** Push subscriptions by client id: "box:ID", "point:ID", "group:ID". */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private int nextId = 200;

    static class Box {
        BoxReg reg = new BoxReg();
        String groupName;
        List<DmonGroup> groups = new ArrayList<>();
        List<MonitorPoint> points = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        Set<String> plcOffline = new HashSet<>();
        List<HdataDef> hdata = new ArrayList<>();
        /** channel uid → point id, and its records as [time, value]. */
        Map<Long, String> channelPoint = new HashMap<>();
        Map<Long, List<Object[]>> records = new HashMap<>();
        List<Alarm> alarms = new ArrayList<>();
        List<AlarmRecord> alarmHistory = new ArrayList<>();
        List<BoxDevice> devices = new ArrayList<>();
    }

    static class Alarm {
        String uid, name, pointId, msg;
        double limit;
        boolean active;
    }

    static class Control {
        ControlGroup group = new ControlGroup();
        List<String[]> targets = new ArrayList<>(); // {boxNo, pointId}
    }

    /** An error answer: status, X-FBox-Code and message. */
    static class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * The constructor seeds fixed sample data: two boxes, four points, one history definition
     * whose two channels start with a single record stamped at construction time, one alarm, one
     * control group and two device specs. The real cloud service answers with the account's own
     * registered boxes and configuration, and has real history behind them.
     */
    public CloudStandIn() {
        Box b1 = addBox(1001L, "300000000001", "Line-1", "Plant A");
        DmonGroup main = addGroup(b1, "Main");
        addPoint(b1, "101", "temp", main.id, "PLC1", 1, "20");
        addPoint(b1, "102", "speed", main.id, "PLC1", 1, "0");
        addPoint(b1, "103", "pressure", main.id, "PLC2", 2, "1");
        HdataDef trend = new HdataDef();
        trend.uid = 501;
        trend.name = "Trend";
        trend.period = 1;
        trend.boxId = 1001;
        long now = System.currentTimeMillis();
        trend.channels = new HdataChannelDef[] {channel(b1, 601, "temp", "101", now), channel(b1, 602, "speed", "102", now)};
        b1.hdata.add(trend);
        Alarm high = new Alarm();
        high.uid = "a1";
        high.name = "HighTemp";
        high.pointId = "101";
        high.msg = "temperature too high";
        high.limit = 80;
        b1.alarms.add(high);
        b1.devices.add(device("1", "Modbus TCP", "PLC1", 1));
        b1.devices.add(device("2", "Siemens S7", "PLC2", 2));

        Box b2 = addBox(1002L, "300000000002", "Line-2", "Plant B");
        addPoint(b2, "104", "level", addGroup(b2, "Tank").id, "PLC1", 1, "5");

        Control startAll = new Control();
        startAll.group.uid = "c1";
        startAll.group.name = "StartAll";
        startAll.targets.add(new String[] {"300000000001", "102"});
        startAll.targets.add(new String[] {"300000000002", "104"});
        controls.add(startAll);

        specs.put(1, new DeviceSpec[] {spec("1", "Modbus TCP", "Generic"), spec("2", "Siemens S7", "Siemens")});
    }

    // ============================================================
    // server
    // ============================================================

    /** Starts on 127.0.0.1 at the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn s = new CloudStandIn();
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--client-id": s.clientId = v; break;
                case "--client-secret": s.clientSecret = v; break;
                case "--user": s.user = v; break;
                case "--password": s.password = v; break;
                case "--rate": s.ratePerSecond = Integer.parseInt(v); break;
                case "--token-ttl": s.tokenTtlSeconds = Long.parseLong(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        port = s.start(port);
        System.out.println("stand-in of the cloud service on http://127.0.0.1:" + port);
        System.out.println("client id / secret: " + s.clientId + " / " + s.clientSecret
                + ", user / password: " + s.user + " / " + s.password
                + ", " + s.ratePerSecond + " requests/s per client id, tokens live " + s.tokenTtlSeconds + " s");
        System.out.println("commands: box-offline BOXNO | box-online BOXNO | plc-offline BOXNO DEVALIAS STATION"
                + " | plc-online BOXNO DEVALIAS STATION | revoke");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                System.out.println(s.command(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    /** Runs one simulation command and says what it did. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "revoke":
                accessTokens.clear();
                refreshTokens.clear();
                return "tokens revoked";
            case "box-offline":
            case "box-online": {
                Box b = boxByNo(w[1]);
                b.reg.connState = w[0].equals("box-online") ? CONNECTED : DISCONNECTED;
                BoxStateEvent e = new BoxStateEvent();
                e.id = b.reg.boxId;
                e.state = b.reg.connState;
                hub.send(c -> new Object[] {new BoxStateEvent[] {e}}, RealtimeSession.MSG_BOX_STATE);
                pushValues(b, b.points);
                return "box " + w[1] + " state " + b.reg.connState;
            }
            case "plc-offline":
            case "plc-online": {
                Box b = boxByNo(w[1]);
                String key = w[2] + "#" + Integer.parseInt(w[3]);
                if (w[0].equals("plc-offline")) b.plcOffline.add(key); else b.plcOffline.remove(key);
                List<MonitorPoint> affected = new ArrayList<>();
                for (MonitorPoint p : b.points) {
                    if (key.equals(p.devAlias + "#" + p.station)) affected.add(p);
                }
                pushValues(b, affected);
                return "plc " + key + " of box " + w[1] + (b.plcOffline.contains(key) ? " offline" : " online");
            }
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body = readBody(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String cid = ex.getRequestHeaders().getFirst("X-FBox-ClientId");
            if (path.endsWith("/connect/token")) {
                send(ex, 200, token(parseForm(body)));
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new ApiError(401, 0, "no live token");
            }
            if (path.startsWith("/push")) {
                hubRequest(ex, method, path, query.get("id"), body, cid);
                return;
            }
            if (rateLimited(cid)) {
                ex.getResponseHeaders().set("Retry-After", "1");
                throw new ApiError(429, 0, "more than " + ratePerSecond + " requests in a second");
            }
            Object result;
            synchronized (this) {
                result = route(method, segments(path), query, body, cid);
            }
            send(ex, 200, result == null ? "" : gson.toJson(result));
        } catch (ApiError e) {
            if (e.code != 0) ex.getResponseHeaders().set("X-FBox-Code", String.valueOf(e.code));
            send(ex, e.status, "{\"error\":" + gson.toJson(e.getMessage()) + "}");
        } catch (Exception e) {
            send(ex, 400, "{\"error\":" + gson.toJson(String.valueOf(e)) + "}");
        }
    }

    private void hubRequest(HttpExchange ex, String method, String path, String id, String body, String cid)
            throws Exception {
        if (path.endsWith("/negotiate")) {
            send(ex, 200, hub.negotiate(cid));
        } else if (method.equals("GET")) {
            Object[] r = hub.poll(id);
            send(ex, (Integer) r[0], (String) r[1]);
        } else if (method.equals("POST")) {
            send(ex, hub.receive(id, body), "");
        } else {
            send(ex, hub.delete(id), "");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (status != 204) out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Host and legacy paths differ only in "/api" prefixes and "/v2" segments, so both drop. */
    private static List<String> segments(String path) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty() && !s.equals("v2")) seg.add(s);
        }
        while (!seg.isEmpty() && seg.get(0).equals("api")) seg.remove(0);
        return seg;
    }

    // ============================================================
    // tokens and limits
    // ============================================================

    private String token(Map<String, String> form) {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            throw new ApiError(400, 0, "invalid_client");
        }
        String grant = String.valueOf(form.get("grant_type"));
        boolean ok = grant.equals("client_credentials")
                || grant.equals("password") && user.equals(form.get("username")) && password.equals(form.get("password"))
                || grant.equals("refresh_token") && refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        if (!ok) throw new ApiError(400, 0, "invalid_grant");
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + tokenTtlSeconds * 1000L);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", tokenTtlSeconds);
        if (!grant.equals("client_credentials")) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            o.addProperty("refresh_token", refresh);
        }
        return o.toString();
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) return false;
        Long until = accessTokens.get(header.substring(7));
        return until != null && until > System.currentTimeMillis();
    }

    private synchronized boolean rateLimited(String cid) {
        long second = System.currentTimeMillis() / 1000;
        long[] w = rateWindows.computeIfAbsent(String.valueOf(cid), k -> new long[2]);
        if (w[0] != second) {
            w[0] = second;
            w[1] = 0;
        }
        return ++w[1] > ratePerSecond;
    }

    // ============================================================
    // REST
    // ============================================================

    private Object route(String method, List<String> s, Map<String, String> q, String body, String cid) {
        String head = s.isEmpty() ? "" : s.get(0);
        String key = method + " " + String.join("/", s);
        if (head.equals("client") && key.equals("GET client/box/grouped")) return boxGroups();
        if (head.equals("client") && s.size() >= 3) {
            Box b = boxById(s.get(2));
            if (method.equals("DELETE") && s.size() == 3) {
                boxes.remove(b);
                return null;
            }
            JsonObject o = gson.fromJson(body, JsonObject.class);
            if (s.size() == 4 && s.get(3).equals("alias")) b.reg.alias = o.get("alias").getAsString();
            else if (s.size() == 4 && s.get(3).equals("memo")) b.reg.memo = o.get("content").getAsString();
            else throw notFound(key);
            return null;
        }
        if (head.equals("box")) {
            boolean byId = s.size() > 1 && s.get(1).matches("\\d+");
            List<String> rest = s.subList(byId ? 2 : 1, s.size());
            Box b = byId ? boxById(s.get(1)) : boxByNo(q.get("boxNo"));
            return boxRoute(method, b, rest, q, body, cid);
        }
        if (key.equals("POST dmon/def/group")) {
            DmonGroupArgs a = gson.fromJson(body, DmonGroupArgs.class);
            findGroup(null, a.id).name = a.name;
            return null;
        }
        if (head.equals("dmon") && s.size() >= 3 && method.equals("POST")) {
            boolean group = s.get(1).equals("group");
            String id = s.get(group ? 2 : 1);
            if (group) findGroup(null, id); else pointById(id);
            subscribe(cid, (group ? "group:" : "point:") + id, s.get(s.size() - 1));
            return null;
        }
        if (key.equals("POST hdata/get")) return history(gson.fromJson(body, GetByRowHdataArgs.class));
        if (key.equals("GET control/groups")) {
            List<ControlGroup> all = new ArrayList<>();
            for (Control c : controls) all.add(c.group);
            return all;
        }
        if (key.equals("POST control/group/write/value")) {
            writeControl(gson.fromJson(body, ControlWriteValueArgs.class));
            return null;
        }
        if (head.equals("hmi") && method.equals("POST")) {
            Box b = s.get(1).equals("outside") ? boxByNo(q.get("boxNo")) : boxById(s.get(1));
            return hmi(b, gson.fromJson(body, HmiOutsideVariableRequest.class));
        }
        if (head.equals("device") && s.size() == 3 && s.get(1).equals("spec")) {
            DeviceSpec[] list = specs.get(Integer.parseInt(s.get(2)));
            return list == null ? new DeviceSpec[0] : list;
        }
        if (head.equals("device") && s.size() == 3 && s.get(2).equals("spec")) {
            for (DeviceSpec[] list : specs.values()) {
                for (DeviceSpec d : list) if (d.id.equals(s.get(1))) return d;
            }
            throw new ApiError(404, 1005, "no device spec " + s.get(1));
        }
        throw notFound(key);
    }

    private Object boxRoute(String method, Box b, List<String> rest, Map<String, String> q, String body, String cid) {
        String key = method + " " + String.join("/", rest);
        switch (key) {
            case "GET dmon/grouped": {
                List<MonitorGroup> out = new ArrayList<>();
                for (DmonGroup g : b.groups) {
                    MonitorGroup m = new MonitorGroup();
                    m.id = g.id;
                    m.name = g.name;
                    m.items = pointsOfGroup(b, g.id).toArray(new MonitorPoint[0]);
                    out.add(m);
                }
                return out;
            }
            case "POST dmon/value/get": return readValues(b, gson.fromJson(body, WriteValue.class));
            case "POST dmon/value": {
                DmonWriteValueArgs a = gson.fromJson(body, DmonWriteValueArgs.class);
                MonitorPoint p = a.id != null ? pointById(b, a.id) : pointByName(b, a.name, a.groupname);
                if (p == null) throw new ApiError(404, 1002, "no point " + (a.id != null ? a.id : a.name));
                write(b, p, a.value);
                return null;
            }
            case "PUT dmon": {
                List<Long> ids = new ArrayList<>();
                for (DmonDefineArgs d : gson.fromJson(body, DmonDefineArgs[].class)) {
                    String id = String.valueOf(nextId++);
                    String grp = d.grpId != null ? findGroup(b, d.grpId).id : b.groups.get(0).id;
                    addPoint(b, id, d.name, grp, d.devAlias, d.station, null);
                    define(pointById(b, id), d);
                    ids.add(Long.parseLong(id));
                }
                return ids;
            }
            case "POST dmon":
                for (DmonDefineArgs d : gson.fromJson(body, DmonDefineArgs[].class)) {
                    MonitorPoint p = pointById(b, d.id);
                    if (p == null) throw new ApiError(404, 1002, "no point " + d.id);
                    if (d.grpId != null) findGroup(b, d.grpId);
                    define(p, d);
                }
                return null;
            case "POST dmon/del":
                for (String id : gson.fromJson(body, String[].class)) b.points.remove(pointById(b, id));
                return null;
            case "POST dmon/get": {
                List<MonitorPoint> out = new ArrayList<>();
                for (String id : gson.fromJson(body, String[].class)) {
                    MonitorPoint p = pointById(b, id);
                    if (p != null) out.add(p);
                }
                return out;
            }
            case "GET dmon/groups": return b.groups;
            case "PUT dmon/group": return addGroup(b, gson.fromJson(body, DmonGroupArgs.class).name);
            case "POST dmon/start":
            case "POST dmon/stop":
                subscribe(cid, "box:" + b.reg.boxId, rest.get(1));
                return null;
            case "GET hdataitems": return b.hdata;
            case "GET alarm/data": return alarmHistory(b, q);
            case "GET device": return b.devices;
            case "POST device":
                b.devices = new ArrayList<>(Arrays.asList(gson.fromJson(body, BoxDevice[].class)));
                return null;
            default:
                break;
        }
        if (method.equals("DELETE") && rest.size() == 3 && rest.get(1).equals("group")) {
            DmonGroup g = findGroup(b, rest.get(2));
            b.groups.remove(g);
            b.points.removeIf(p -> p.grpId.equals(g.id));
            return null;
        }
        if (method.equals("GET") && rest.size() == 3 && rest.get(0).equals("dmongroup")) {
            return pointsOfGroup(b, rest.get(1));
        }
        throw notFound(key);
    }

    private List<BoxGroup> boxGroups() {
        Map<String, List<BoxReg>> byGroup = new LinkedHashMap<>();
        for (Box b : boxes) byGroup.computeIfAbsent(b.groupName, k -> new ArrayList<>()).add(b.reg);
        List<BoxGroup> out = new ArrayList<>();
        for (Map.Entry<String, List<BoxReg>> e : byGroup.entrySet()) {
            BoxGroup g = new BoxGroup();
            g.id = String.valueOf(out.size() + 1);
            g.name = e.getKey();
            g.boxRegs = e.getValue().toArray(new BoxReg[0]);
            out.add(g);
        }
        return out;
    }

    private PointReg[] readValues(Box b, WriteValue w) {
        boolean byIds = w.ids != null && !w.ids.isEmpty();
        List<String> keys = byIds ? w.ids : w.names;
        if (keys == null || keys.isEmpty()) throw new ApiError(400, 0, "ids or names required");
        if (keys.size() > MAX_READ) throw new ApiError(400, 0, "at most " + MAX_READ + " points a request");
        PointReg[] out = new PointReg[keys.size()];
        for (int i = 0; i < out.length; i++) {
            String group = !byIds && w.groupnames != null && i < w.groupnames.size() ? w.groupnames.get(i) : null;
            MonitorPoint p = byIds ? pointById(b, keys.get(i)) : pointByName(b, keys.get(i), group);
            if (p == null) continue; // unknown points answer null in their place
            PointReg r = new PointReg();
            r.id = p.id;
            r.name = p.name;
            r.value = b.values.get(p.id);
            r.status = status(b, p);
            out[i] = r;
        }
        return out;
    }

    private int status(Box b, MonitorPoint p) {
        if (b.reg.connState != CONNECTED) return BOX_OFFLINE;
        if (b.plcOffline.contains(p.devAlias + "#" + p.station)) return PLC_TIMEOUT;
        return b.values.get(p.id) == null ? NO_DATA : OK;
    }

    /** A new value: recorded by the history channels of the point, checked against its alarms, pushed. */
    private void write(Box b, MonitorPoint p, String value) {
        String old = b.values.put(p.id, value);
        if (value == null || value.equals(old)) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, String> c : b.channelPoint.entrySet()) {
            if (c.getValue().equals(p.id)) b.records.get(c.getKey()).add(new Object[] {now, number(value)});
        }
        for (Alarm a : b.alarms) {
            if (!a.pointId.equals(p.id) || !(number(value) instanceof Double)) continue;
            boolean above = (Double) number(value) > a.limit;
            if (above == a.active) continue;
            a.active = above;
            AlarmRecord r = new AlarmRecord();
            r.uid = a.uid;
            r.name = a.name;
            r.msg = a.msg;
            r.value = value;
            r.type = above ? 0 : 1;
            r.time = now;
            b.alarmHistory.add(r);
            AlarmEvent e = new AlarmEvent();
            e.boxId = b.reg.boxId;
            e.i = a.uid;
            e.a = r.type;
            e.n = a.name;
            e.m = a.msg;
            e.v = value;
            e.t = now;
            hub.send(c -> new Object[] {new AlarmEvent[] {e}},
                    above ? RealtimeSession.MSG_ALARM_TRIGGERED : RealtimeSession.MSG_ALARM_RECOVERED);
        }
        pushValues(b, Collections.singletonList(p));
    }

    /** Pushes the points' values to the client ids that started the box, the point or its group. */
    private void pushValues(Box b, List<MonitorPoint> points) {
        List<DmonValueItem> items = new ArrayList<>();
        for (MonitorPoint p : points) {
            DmonValueItem item = new DmonValueItem();
            item.id = Long.parseLong(p.id);
            item.name = p.name;
            item.value = b.values.get(p.id);
            item.status = status(b, p);
            item.t = System.currentTimeMillis();
            item.gid = p.grpId;
            item.gname = findGroup(b, p.grpId).name;
            items.add(item);
        }
        hub.send(cid -> {
            Set<String> subs = subscriptions.getOrDefault(cid, Collections.emptySet());
            List<DmonValueItem> mine = new ArrayList<>();
            for (DmonValueItem i : items) {
                if (subs.contains("box:" + b.reg.boxId) || subs.contains("point:" + i.id) || subs.contains("group:" + i.gid)) mine.add(i);
            }
            return mine.isEmpty() ? null : new Object[] {b.reg.boxNo, mine};
        }, RealtimeSession.MSG_DMON_VALUES);
    }

    private void subscribe(String cid, String what, String action) {
        Set<String> subs = subscriptions.computeIfAbsent(String.valueOf(cid), k -> ConcurrentHashMap.newKeySet());
        if (action.equals("start")) subs.add(what); else subs.remove(what);
    }

    private Object history(GetByRowHdataArgs a) {
        List<List<Object[]>> channels = new ArrayList<>();
        for (Long id : a.ids) {
            List<Object[]> in = new ArrayList<>();
            for (Box b : boxes) {
                for (Object[] r : b.records.getOrDefault(id, Collections.emptyList())) {
                    long t = (Long) r[0];
                    if (t >= a.begin && t <= a.end && in.size() < a.limit) in.add(r);
                }
            }
            channels.add(in);
        }
        if (a.type == 1) return channels;
        TreeMap<Long, Object[]> rows = new TreeMap<>();
        for (int i = 0; i < channels.size(); i++) {
            for (Object[] r : channels.get(i)) {
                rows.computeIfAbsent((Long) r[0], k -> new Object[a.ids.size()])[i] = r[1];
            }
        }
        ByRowHdata out = new ByRowHdata();
        List<ByRowHdataRow> list = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : rows.entrySet()) {
            if (list.size() == a.limit) break;
            ByRowHdataRow row = new ByRowHdataRow();
            row.t = e.getKey();
            row.c = e.getValue();
            list.add(row);
        }
        out.rows = list.toArray(new ByRowHdataRow[0]);
        return out;
    }

    private List<AlarmRecord> alarmHistory(Box b, Map<String, String> q) {
        long begin = Long.parseLong(q.get("beginTime")), end = Long.parseLong(q.get("endTime"));
        int limit = Integer.parseInt(q.get("limit"));
        List<AlarmRecord> out = new ArrayList<>();
        for (AlarmRecord r : b.alarmHistory) {
            if (r.time >= begin && r.time <= end && (q.get("name") == null || q.get("name").equals(r.name))
                    && out.size() < limit) out.add(r);
        }
        return out;
    }

    private void writeControl(ControlWriteValueArgs a) {
        for (Control c : controls) {
            if (a.uid != null ? a.uid.equals(c.group.uid) : c.group.name.equals(a.name)) {
                for (String[] t : c.targets) {
                    Box b = boxByNo(t[0]);
                    write(b, pointById(b, t[1]), String.valueOf(a.value));
                }
                return;
            }
        }
        throw new ApiError(404, 1004, "no control group " + (a.uid != null ? a.uid : a.name));
    }

    private HmiOutsideVariableResponse hmi(Box b, HmiOutsideVariableRequest req) {
        HmiOutsideVariableResponse out = new HmiOutsideVariableResponse();
        List<HmiOutsideVariableResponse.Variable> vars = new ArrayList<>();
        for (String name : req.variables) {
            MonitorPoint p = pointByName(b, name, null);
            HmiOutsideVariableResponse.Variable v = new HmiOutsideVariableResponse.Variable();
            v.name = name;
            v.value = p == null ? null : b.values.get(p.id);
            vars.add(v);
        }
        out.variables = vars.toArray(new HmiOutsideVariableResponse.Variable[0]);
        return out;
    }

    // ============================================================
    // lookups and seed helpers
    // ============================================================

    private Box boxById(String id) {
        for (Box b : boxes) if (String.valueOf(b.reg.boxId).equals(id)) return b;
        throw new ApiError(404, 1001, "no box " + id);
    }

    private Box boxByNo(String no) {
        for (Box b : boxes) if (b.reg.boxNo.equals(no)) return b;
        throw new ApiError(404, 1001, "no box " + no);
    }

    private static MonitorPoint pointById(Box b, String id) {
        for (MonitorPoint p : b.points) if (p.id.equals(id)) return p;
        return null;
    }

    private MonitorPoint pointById(String id) {
        for (Box b : boxes) if (pointById(b, id) != null) return pointById(b, id);
        throw new ApiError(404, 1002, "no point " + id);
    }

    private MonitorPoint pointByName(Box b, String name, String groupName) {
        for (MonitorPoint p : b.points) {
            if (p.name.equals(name) && (groupName == null || findGroup(b, p.grpId).name.equals(groupName))) return p;
        }
        return null;
    }

    /** A group of the box, or of any box when b is null. */
    private DmonGroup findGroup(Box b, String id) {
        for (Box box : b == null ? boxes : Collections.singletonList(b)) {
            for (DmonGroup g : box.groups) if (g.id.equals(id)) return g;
        }
        throw new ApiError(404, 1003, "no point group " + id);
    }

    private List<MonitorPoint> pointsOfGroup(Box b, String groupId) {
        List<MonitorPoint> out = new ArrayList<>();
        for (MonitorPoint p : b.points) if (p.grpId.equals(groupId)) out.add(p);
        if (out.isEmpty()) findGroup(b, groupId);
        return out;
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, 0, "no such request: " + what);
    }

    private static Object number(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private static void define(MonitorPoint p, DmonDefineArgs d) {
        if (d.name != null) p.name = d.name;
        if (d.grpId != null) p.grpId = d.grpId;
        if (d.devAlias != null) p.devAlias = d.devAlias;
        p.station = d.station;
    }

    private Box addBox(long id, String no, String alias, String group) {
        Box b = new Box();
        b.reg.boxId = id;
        b.reg.boxNo = no;
        b.reg.alias = alias;
        b.reg.boxType = 1;
        b.reg.connState = CONNECTED;
        b.groupName = group;
        boxes.add(b);
        return b;
    }

    private DmonGroup addGroup(Box b, String name) {
        DmonGroup g = new DmonGroup();
        g.id = "g" + nextId++;
        g.name = name;
        b.groups.add(g);
        return g;
    }

    private static void addPoint(Box b, String id, String name, String grpId, String devAlias, int station, String value) {
        MonitorPoint p = new MonitorPoint();
        p.id = id;
        p.name = name;
        p.grpId = grpId;
        p.devAlias = devAlias;
        p.station = station;
        b.points.add(p);
        b.values.put(id, value);
    }

    private static HdataChannelDef channel(Box b, long uid, String name, String pointId, long since) {
        HdataChannelDef c = new HdataChannelDef();
        c.uid = uid;
        c.name = name;
        b.channelPoint.put(uid, pointId);
        b.records.put(uid, new ArrayList<>(Collections.singletonList(
                new Object[] {since, number(b.values.get(pointId))})));
        return c;
    }

    private static BoxDevice device(String plcId, String plcName, String alias, int slaveNo) {
        BoxDevice d = new BoxDevice();
        d.plcId = plcId;
        d.plcName = plcName;
        d.alias = alias;
        d.slaveNo = slaveNo;
        return d;
    }

    private static DeviceSpec spec(String id, String name, String manufacturer) {
        DeviceSpec s = new DeviceSpec();
        s.id = id;
        s.name = name;
        s.manufacturer = manufacturer;
        s.minStationNo = 1;
        s.defaultStationNo = 1;
        s.maxStationNo = 255;
        return s;
    }
}
