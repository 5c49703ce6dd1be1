/*
 * Builds a client that serves a group of service modules and ties them to one shared token manager
 * and transport. Builder.build() creates or reuses one HTTP client, hands it to a TokenManager and
 * to a Transport, and the private constructor passes that Transport, the Endpoints and the
 * LoggerFactory to eight services. The name-based lookups go from the box list to a box's monitor
 * groups to a point, and pack the results into FBoxData. read and write then take that FBoxData to
 * the dmon service. A realtime session is created lazily and reused. close() releases the session,
 * transport, token manager and HTTP client in that order.
 */
package top.itembox.fbox;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import top.itembox.fbox.auth.CredentialProvider;
import top.itembox.fbox.auth.StaticCredentialProvider;
import top.itembox.fbox.auth.TokenManager;
import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.ConsoleLoggerFactory;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.FBoxData;
import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.dmon.DmonWriteValueArgs;
import top.itembox.fbox.model.dmon.MonitorGroup;
import top.itembox.fbox.model.dmon.MonitorPoint;
import top.itembox.fbox.model.dmon.PointReg;
import top.itembox.fbox.model.dmon.WriteValue;
import top.itembox.fbox.realtime.FBoxEventListener;
import top.itembox.fbox.realtime.RealtimeSession;
import top.itembox.fbox.service.AlarmService;
import top.itembox.fbox.service.BoxService;
import top.itembox.fbox.service.ControlService;
import top.itembox.fbox.service.DmonService;
import top.itembox.fbox.service.DriverService;
import top.itembox.fbox.service.HdataService;
import top.itembox.fbox.service.HmiService;
import top.itembox.fbox.service.SubscribeService;

/**
 * SDK 入口（facade），汇总所有服务模块。
 *
 * <pre>{@code
 *   FBoxClient fbox = FBoxClient.builder()
 *       .clientCredentials("your-client-id", "your-client-secret")
 *       .build();
 *
 *   List<BoxReg> boxes = fbox.boxes().getBoxes();
 *   fbox.close();
 * }</pre>
 *
 * <p>持有共享资源：{@link TokenManager}、{@link Transport}、{@link CloseableHttpClient}。
 * 单一 {@link Transport} 实例被所有服务模块复用。
 * 所有资源通过 {@link #close()} 一次性释放。
 *
 * <p>{@link #startRealtime(FBoxEventListener)} 用于获取 SignalR 长连接实时推送。
 */
public class FBoxClient implements Closeable {

    /**
     * Created last in the constructor from the same factory the services get; read and write
     * report caught exceptions through it.
     */
    protected final Logger log ;

    private final TokenManager tokenManager;
    private final Transport transport;
    private final Endpoints endpoints;
    private final LoggerFactory loggerFactory;
    /**
     * Passed to both Transport and RealtimeSession, so both use the same identifier; unless
     * clientId(...) is set, each Builder generates a random UUID string.
     */
    private final String clientId;
    /**
     * The same instance that build() gave to TokenManager and Transport; close() closes it last,
     * even when the caller supplied it through httpClient(...).
     */
    private final CloseableHttpClient sharedHttpClient;

    // services
    private final BoxService boxService;
    private final DmonService dmonService;
    private final SubscribeService subscribeService;
    private final HdataService hdataService;
    private final AlarmService alarmService;
    private final ControlService controlService;
    private final HmiService hmiService;
    private final DriverService driverService;

    /**
     * Volatile so that getRealtimeSession() and close(), which are not synchronized, see the
     * session assigned inside synchronized startRealtime.
     */
    private volatile RealtimeSession realtimeSession;

    /**
     * Private, so instances come only from Builder.build(), where the TokenManager and Transport
     * are built over sharedHttpClient.
     */
    private FBoxClient(TokenManager tokenManager,
                       Transport transport,
                       Endpoints endpoints,
                       LoggerFactory loggerFactory,
                       String clientId,
                       CloseableHttpClient sharedHttpClient) {
        this.tokenManager = tokenManager;
        this.transport = transport;
        this.endpoints = endpoints;
        this.loggerFactory = loggerFactory;
        this.clientId = clientId;
        this.sharedHttpClient = sharedHttpClient;

        // Services are built eagerly here, so the accessor methods below never return null and
        // return the same instance on every call.
        this.boxService = new BoxService(transport, endpoints, loggerFactory);
        this.dmonService = new DmonService(transport, endpoints, loggerFactory);
        this.subscribeService = new SubscribeService(transport, endpoints, loggerFactory);
        this.hdataService = new HdataService(transport, endpoints, loggerFactory);
        this.alarmService = new AlarmService(transport, endpoints, loggerFactory);
        this.controlService = new ControlService(transport, endpoints, loggerFactory);
        this.hmiService = new HmiService(transport, endpoints, loggerFactory);
        this.driverService = new DriverService(transport, endpoints, loggerFactory);
        this.log = loggerFactory.createLogger("FBoxClient");
    }

    public static Builder builder() {
        return new Builder();
    }

    public BoxService boxes() {
        return boxService;
    }

    public DmonService dmon() {
        return dmonService;
    }

    public SubscribeService subscribe() {
        return subscribeService;
    }

    public HdataService hdata() {
        return hdataService;
    }

    public AlarmService alarm() {
        return alarmService;
    }

    public ControlService control() {
        return controlService;
    }

    public HmiService hmi() {
        return hmiService;
    }

    public DriverService driver() {
        return driverService;
    }

    public Endpoints endpoints() {
        return endpoints;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * 启动 SignalR 实时连接。
     * 首次调用会创建会话；每次调用都会启动该会话并返回相同的 {@link RealtimeSession}。
     *
     * @param listener 回调监听器
     * @return 持有 SignalR 连接的会话句柄
     */
    public synchronized RealtimeSession startRealtime(FBoxEventListener listener) {
        // Only the first call creates the session and binds its listener; the listener argument of
        // any later call is not used.
        if (realtimeSession == null) {
            realtimeSession = new RealtimeSession(
                    endpoints.signalrUrl(), clientId, tokenManager,
                    subscribeService, loggerFactory, listener);
        }
        // start() runs on every call, including on a session that already exists; the effect of a
        // repeated start is decided by RealtimeSession.
        realtimeSession.start();
        return realtimeSession;
    }

    /**
     * 启动一个实时会话并跟踪指定的 boxes。
     *
     * @param listener 回调监听器
     * @param boxIds 要跟踪的 box ID 列表
     * @return 持有 SignalR 连接的会话句柄
     */
    public synchronized RealtimeSession startRealtime(FBoxEventListener listener, long... boxIds) {
        // Calls the synchronized one-argument overload while already holding this monitor; Java
        // monitors are reentrant, so this does not block.
        RealtimeSession session = startRealtime(listener);
        // A null array passed explicitly skips tracking, and an empty array tracks nothing.
        // Otherwise each id goes to trackBox in the given order, repeats included.
        if (boxIds != null) {
            for (long boxId : boxIds) {
                session.trackBox(boxId);
            }
        }
        return session;
    }

    /**
     * Returns null until startRealtime has been called once.
     */
    public RealtimeSession getRealtimeSession() {
        return realtimeSession;
    }

    @Override
    public void close() {
        // The session is closed first because it was built on the token manager and on
        // subscribeService, which uses the transport closed below.
        if (realtimeSession != null) {
            realtimeSession.close();
        }
        // Each resource is closed in its own try, so an IOException from one does not keep the
        // later ones open; such errors are dropped without logging.
        try {
            transport.close();
        } catch (IOException ignored) {
        }
        try {
            tokenManager.close();
        } catch (IOException ignored) {
        }
        // build() always passes a non-null client, so this also closes a client the caller
        // supplied.
        if (sharedHttpClient != null) {
            try {
                sharedHttpClient.close();
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Defaults are Endpoints.host(), console logging, a random UUID client id and no HTTP client,
     * which build() then creates. Only credentials must be set.
     */
    public static class Builder {
        private CredentialProvider credentialProvider;
        private Endpoints endpoints = Endpoints.host();
        private LoggerFactory loggerFactory = new ConsoleLoggerFactory();
        private String clientId = UUID.randomUUID().toString();
        private CloseableHttpClient httpClient;

        public Builder credential(CredentialProvider provider) {
            this.credentialProvider = provider;
            return this;
        }

        /**
         * credential, clientCredentials and both password overloads all overwrite
         * credentialProvider, so the last one called takes effect.
         */
        public Builder clientCredentials(String clientId, String clientSecret) {
            this.credentialProvider = new StaticCredentialProvider(clientId, clientSecret);
            return this;
        }

        /**
         * Because these credentials include a user, StaticCredentialProvider reports the grant
         * type "password".
         */
        public Builder password(String clientId, String clientSecret, String userName, String password) {
            this.credentialProvider = new StaticCredentialProvider(clientId, clientSecret, userName, password);
            return this;
        }

        public Builder password(String clientId, String clientSecret, String userName, String password, String refreshToken) {
            this.credentialProvider = new StaticCredentialProvider(clientId, clientSecret, userName, password, refreshToken);
            return this;
        }

        /**
         * host, legacy and endpoints all replace the same field, so the last of them called
         * decides the URLs.
         */
        public Builder host(String host) {
            this.endpoints = Endpoints.host(host);
            return this;
        }

        public Builder legacy(Endpoints.LegacyEndpoints.Builder b) {
            this.endpoints = Endpoints.legacy(b);
            return this;
        }

        public Builder endpoints(Endpoints endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        public Builder loggerFactory(LoggerFactory factory) {
            this.loggerFactory = factory;
            return this;
        }

        public Builder clientId(String cid) {
            this.clientId = cid;
            return this;
        }

        public Builder httpClient(CloseableHttpClient client) {
            this.httpClient = client;
            return this;
        }

        /**
         * Each call builds a new TokenManager and Transport. If httpClient(...) was set, every
         * client built from this Builder shares that one HTTP client, and closing any of them
         * closes it.
         */
        public FBoxClient build() {
            if (credentialProvider == null) {
                throw new IllegalStateException("必须提供凭据：clientCredentials(...) 或 password(...)");
            }
            CloseableHttpClient shared = httpClient != null ? httpClient : HttpClients.createDefault();
            // Built before the Transport because the Transport takes it as its first argument;
            // both read the id server URL and the HTTP client from the Builder.
            TokenManager tokenManager = new TokenManager(
                    credentialProvider, endpoints.idServerUrl(), shared, loggerFactory);
            Transport transport = new Transport(tokenManager, clientId, shared, loggerFactory);
            return new FBoxClient(tokenManager, transport, endpoints, loggerFactory, clientId, shared);
        }
    }

    /**
     * 根据盒子编号、组名称和监控点名称获得监控点
     */
    public FBoxData getMonitorPoint(String boxNo, String groupName, String pointName) throws Exception {
        // Fetches the full box list on every call and matches boxNo with Objects.equals, so a null
        // boxNo matches only a box whose number is also null.
        List<BoxReg> boxes = boxes().getBoxes();
        // findFirst on a parallel stream over a List still keeps list order, so when two boxes
        // share a number the earlier entry wins.
        BoxReg box = boxes.parallelStream().filter(m -> java.util.Objects.equals(m.getBoxNo(), boxNo))
                .findFirst().orElse(null);
        // When nothing is found, it prints to standard output and returns null; exceptions from
        // the service calls are not caught and reach the caller.
        if (null == box) {
            System.out.println("没有找到盒子信息");
            return null;
        }
        BoxRef boxRef = box.toBoxRef();
        List<MonitorGroup> groups = dmon().getMonitorGroups(boxRef);
        MonitorGroup group = groups.parallelStream().filter(m -> java.util.Objects.equals(m.name, groupName))
                .findFirst().orElse(null);
        if (null == group) {
            System.out.println("没有找到组信息");
            return null;
        }
        // Matches by name within the group's items array; with items named [A, B, A] and pointName
        // "A", the first A is returned.
        MonitorPoint p = Arrays.stream(group.items).parallel()
                .filter(m -> java.util.Objects.equals(m.name, pointName)).findFirst().orElse(null);

        if (null == p) {
            System.out.println("没有找到监控点信息");
            return null;
        }

        // Keeps both the requested names and the resolved objects; read(FBoxData) and write(...)
        // later use only getPoint() and getBoxRef().
        FBoxData fboxData = new FBoxData();
        fboxData.setBoxNo(boxNo);
        fboxData.setGroupName(groupName);
        fboxData.setPointName(pointName);

        fboxData.setBoxReg(box);
        fboxData.setBoxRef(boxRef);
        fboxData.setGroup(group);
        fboxData.setPoint(p);
        return fboxData;
    }

    /**
     * 根据盒子编号和组名称获得该组的全部监控点
     */
    public FBoxData getMonitorPoints(String boxNo, String groupName) throws Exception {
        // Same box and group lookup as getMonitorPoint, with the same not-found results, but
        // returns every point of the group instead of one.
        List<BoxReg> boxes = boxes().getBoxes();
        BoxReg box = boxes.parallelStream().filter(m -> java.util.Objects.equals(m.getBoxNo(), boxNo))
                .findFirst().orElse(null);
        if (null == box) {
            System.out.println("没有找到盒子信息");
            return null;
        }
        BoxRef boxRef = box.toBoxRef();
        List<MonitorGroup> groups = dmon().getMonitorGroups(boxRef);
        MonitorGroup group = groups.parallelStream().filter(m -> java.util.Objects.equals(m.name, groupName))
                .findFirst().orElse(null);
        if (null == group) {
            System.out.println("没有找到组信息");
            return null;
        }
        MonitorPoint[] points = group.items;

        // A null items array returns null, while an empty array gives an FBoxData with an empty
        // list.
        if (null == points) {
            return null;
        }
        // Copies the array in order into a new ArrayList, so later changes to group.items do not
        // show up in this list.
        List<MonitorPoint> list = new ArrayList<>();
        for (MonitorPoint p : points) {
            list.add(p);
        }

        // Only the list is filled here; setPointName and setPoint are not called.
        FBoxData fboxData = new FBoxData();
        fboxData.setBoxNo(boxNo);
        fboxData.setGroupName(groupName);

        fboxData.setBoxReg(box);
        fboxData.setBoxRef(boxRef);
        fboxData.setGroup(group);
        fboxData.setPoitns(list);
        return fboxData;
    }

    /**
     * Returns the point's value as a string, or null when data is null or empty, no value comes
     * back, the status is not OK, or any exception occurs.
     */
    public String read(FBoxData data) {
        // The null check runs first, so isEmpty() is never called on null.
        if (null == data || data.isEmpty()) {
            return null;
        }
        MonitorPoint p = data.getPoint();
        try {
            // Asks for the single id of the stored point, so each call makes one request for one
            // value.
            WriteValue query = WriteValue.byIds(Collections.singletonList(p.id));
            List<PointReg> values = dmon().getDmonValues(data.getBoxRef(), query);
            PointReg val = values.parallelStream().findFirst().orElse(null);
            if (null == val) {
                return null;
            }
            DMonStatus state = val.getStatusEnum();
            // A non-OK status returns null, just like a missing value, so the caller cannot tell
            // the two cases apart.
            if (!state.isOk()) {
                return null;
            }
            return val.getStringValue();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a failed request also returns null.
            log.logError(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same flow as read(FBoxData), but takes the box reference and point directly, for example a
     * point from the getMonitorPoints list.
     */
    public String read(BoxRef boxRef,MonitorPoint point) {
        if (null == point || boxRef == null ) {
            return null;
        }
        try {
            WriteValue query = WriteValue.byIds(Collections.singletonList(point.id));
            List<PointReg> values = dmon().getDmonValues(boxRef, query);
            PointReg val = values.parallelStream().findFirst().orElse(null);
            if (null == val) {
                return null;
            }
            DMonStatus state = val.getStatusEnum();
            if (!state.isOk()) {
                return null;
            }
            return val.getStringValue();
        } catch (Exception e) {
            log.logError(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns true when writeDmonValue completes without throwing and false after logging an
     * exception. Unlike read, data.getPoint() and p.id are evaluated before the try, so an
     * exception there reaches the caller.
     */
    public boolean write(FBoxData data, String val) {
        MonitorPoint p = data.getPoint();
        DmonWriteValueArgs write = DmonWriteValueArgs.byId(p.id, val);

        try {
            dmon().writeDmonValue(data.getBoxRef(), write);
            return true;
        } catch (Exception e) {
            log.logError(e.getMessage(), e);
        }
        return false;
    }


}
