/*
 * Tracks whether each PLC behind a set of boxes is connected, deriving one state per box and PLC
 * key from the statuses of that PLC's monitor points. start enumerates boxes and points once,
 * seeds point statuses with an HTTP read, starts realtime delivery through the shared per-client
 * hub, then schedules periodic HTTP polls. Realtime events and poll ticks both write into
 * pointStatus and then call recomputeAllPlc for the box. A PLC is CONNECTED when any observed
 * point is ok, DISCONNECTED when it has observed points but none ok, and UNKNOWN when none has
 * been observed; transitions go to the optional Listener on whichever thread produced the update.
 */
package top.itembox.fbox.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import top.itembox.fbox.FBoxClient;
import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.dmon.MonitorPoint;
import top.itembox.fbox.model.dmon.PointReg;
import top.itembox.fbox.model.dmon.WriteValue;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;
import top.itembox.fbox.model.realtime.DmonValueItem;
import top.itembox.fbox.realtime.FBoxEventListener;
import top.itembox.fbox.service.BoxService;
import top.itembox.fbox.service.DmonService;

public class PlcConnectionMonitor {

    private final FBoxClient client;
    private final DmonService dmonService;
    private final BoxService boxService;
    private final RealtimeListenerHub hub;
    private final long pollIntervalMs;
    /**
     * An empty set means every box returned by getBoxes is monitored; otherwise only the listed
     * ids are.
     */
    private final Set<Long> targetBoxIds;
    /**
     * Kept in an AtomicReference so setListener can swap it while the socket and poll threads
     * deliver changes; each change reads it exactly once.
     */
    private final AtomicReference<Listener> listener = new AtomicReference<>();
    private ScheduledFuture<?> pollTask;
    /**
     * One daemon thread, so poll ticks never overlap each other and the monitor does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "plc-conn-monitor");
        t.setDaemon(true);
        return t;
    });

    // box 注册表：boxId → BoxRef
    private final Map<Long, BoxRef> boxRefs = new ConcurrentHashMap<>();
    // boxNo → boxId 反向索引（用于 DmonUpdateEvent.boxUid 反查 boxId）
    private final Map<String, Long> boxNoToId = new ConcurrentHashMap<>();
    // box 的所有点 id
    private final Map<Long, List<String>> boxPointIds = new ConcurrentHashMap<>();
    // pointId → plcKey（devAlias#station）
    private final Map<String, String> pointIdToPlcKey = new ConcurrentHashMap<>();
    // (boxId, pointId) → 上次观测到的状态
    private final Map<Long, Map<String, DMonStatus>> pointStatus = new ConcurrentHashMap<>();
    // (boxId, plcKey) → 派生状态
    private final Map<Long, Map<String, PlcConnectionState>> plcState = new ConcurrentHashMap<>();

    /** socket 层内部订阅：每条 dmon 更新即重算 status */
    private final FBoxEventListener realtimeSub = new FBoxEventListener() {
        @Override
        public void onDmonValues(DmonUpdateEvent event) {
            if (event == null || event.values == null || event.values.isEmpty()) return;
            // When the event carries no boxUid, the first non-null msg among its items is used as
            // the box number instead.
            String boxNo = event.boxUid;
            if (boxNo == null) {
                for (DmonValueItem it : event.values) {
                    if (it != null && it.msg != null) { boxNo = it.msg; break; }
                }
            }
            Long boxId = boxNo != null ? boxNoToId.get(boxNo) : null;
            // Drops events for unknown box numbers and for boxes not enumerated by start, so stray
            // events never create state.
            if (boxId == null || !boxRefs.containsKey(boxId)) return;

            Map<String, DMonStatus> ps = pointStatus.computeIfAbsent(boxId, k -> new ConcurrentHashMap<>());
            for (DmonValueItem item : event.values) {
                if (item == null) continue;
                // The item id is turned into a String so it matches the String point ids stored by
                // enumerateTargets.
                String pid = String.valueOf(item.id);
                String plcKey = pointIdToPlcKey.get(pid);
                if (plcKey == null) continue; // 与监控点注册表无关，忽略
                // Points outside the registry are skipped so they cannot affect any PLC.
                ps.put(pid, item.getStatusEnum());
            }
            // Recomputes every PLC of the box, not only those whose points appeared in this event.
            recomputeAllPlc(boxId);
        }
    };

    /**
     * Volatile so reads outside start and stop see the latest value.
     */
    private volatile boolean running = false;

    public PlcConnectionMonitor(FBoxClient client) {
        this(client, 30_000L);
    }

    public PlcConnectionMonitor(FBoxClient client, long pollIntervalMs) {
        this(client, pollIntervalMs, new long[0]);
    }

    /** 用 id 集合构造（不做额外转换的便捷入口） */
    public PlcConnectionMonitor(FBoxClient client, long... boxIds) {
        this(client, 30_000L, boxIds);
    }

    public PlcConnectionMonitor(FBoxClient client, long pollIntervalMs, long... boxIds) {
        if (client == null) {
            throw new IllegalArgumentException("client 不能为空");
        }
        this.client = client;
        this.dmonService = client.dmon();
        this.boxService = client.boxes();
        this.hub = RealtimeListenerHub.forClient(client);
        // A zero or negative interval falls back to 30 000 ms.
        this.pollIntervalMs = pollIntervalMs > 0 ? pollIntervalMs : 30_000L;
        // Copied into a set, so duplicate ids collapse and later changes to the caller's array
        // have no effect.
        this.targetBoxIds = new HashSet<>();
        if (boxIds != null) {
            for (long id : boxIds) {
                this.targetBoxIds.add(id);
            }
        }
    }

    public void setListener(Listener l) {
        listener.set(l);
    }

    /**
     * Synchronized with stop; a second start while running returns without doing anything.
     */
    public synchronized void start() throws IOException {
        if (running) return;

        // 先注册内部订阅
        hub.register(realtimeSub);

        // 一次枚举
        List<Long> enumerated;
        try {
            enumerated = enumerateTargets();
        } catch (IOException | RuntimeException e) {
            // The subscription was registered before enumeration, so a failed enumeration removes
            // it again and start leaves no subscription behind.
            hub.unregister(realtimeSub);
            throw e;
        }

        // 种子：先用 HTTP 拉一次
        seedFromPoll();

        // socket 一次性 per-box 启动
        long[] ids = new long[enumerated.size()];
        for (int i = 0; i < enumerated.size(); i++) ids[i] = enumerated.get(i);
        hub.ensureStarted(ids);

        // HTTP 轮询稀疏兜底
        long interval = Math.max(pollIntervalMs, enumerated.size() * 1500L);
        // The interval grows by 1.5 s per box: 40 boxes with a 30 000 ms setting give max(30000,
        // 60000) = 60000 ms; the first tick runs at once.
        pollTask = scheduler.scheduleAtFixedRate(this::pollTick, 0, interval, TimeUnit.MILLISECONDS);

        // Set only after every step above has returned, so a start that throws leaves the monitor
        // stopped.
        running = true;
    }

    public synchronized void stop() {
        if (!running) return;
        // Cancels only the poll task, so the scheduler can run it again after a later start.
        pollTask.cancel(true);
        // Removes only this monitor's subscription from the shared hub; other subscribers on the
        // same client keep receiving events.
        hub.unregister(realtimeSub);
        running = false;
    }

    /** 查询单个 PLC 当前状态，不存在返回 null */
    public PlcConnectionState getPlcState(long boxId, String plcKey) {
        // Keys exist from enumeration onward, so null means an unknown box or plcKey.
        Map<String, PlcConnectionState> m = plcState.get(boxId);
        return m != null ? m.get(plcKey) : null;
    }

    /** 查询盒子全部 PLC 状态的只读快照 */
    public Map<String, PlcConnectionState> getPlcStates(long boxId) {
        Map<String, PlcConnectionState> m = plcState.get(boxId);
        // A copy, so later recomputation does not change a map already returned.
        return m == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(m));
    }

    /** 查询盒子下已注册的 PLC key 集合 */
    public Set<String> getPlcKeys(long boxId) {
        Map<String, PlcConnectionState> m = plcState.get(boxId);
        return m == null ? Collections.emptySet() : new HashSet<>(m.keySet());
    }

    // ---------- 内部 ----------

    private List<Long> enumerateTargets() throws IOException {
        // Fills boxRefs, boxNoToId, boxPointIds, pointIdToPlcKey and plcState, which all later
        // lookups rely on; an IOException from either service call propagates out of start.
        List<BoxReg> boxes = boxService.getBoxes();
        List<Long> enumerated = new ArrayList<>();
        for (BoxReg reg : boxes) {
            Long id = reg.getBoxId();
            if (id == null) {
                System.err.println("[PlcConnectionMonitor] 盒子无 boxId，跳过：" + reg.getBoxNo());
                continue;
            }
            if (!targetBoxIds.isEmpty() && !targetBoxIds.contains(id)) continue;

            BoxRef ref = reg.toBoxRef();
            boxRefs.put(id, ref);
            String no = reg.getBoxNo();
            if (no != null) boxNoToId.put(no, id);

            enumerated.add(id);

            // One monitor-point request per selected box.
            List<MonitorPoint> points = dmonService.getMonitorPoints(ref);
            List<String> ids = new ArrayList<>();
            for (MonitorPoint p : points) {
                if (p == null || p.id == null) continue;
                String key = resolvePlcKey(p);
                ids.add(p.id);
                pointIdToPlcKey.put(p.id, key);
                // putIfAbsent keeps a state found on an earlier start instead of resetting it to
                // UNKNOWN.
                plcState.computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                        .putIfAbsent(key, PlcConnectionState.UNKNOWN);
            }
            boxPointIds.put(id, ids);
        }
        return enumerated;
    }

    private static String resolvePlcKey(MonitorPoint p) {
        // For example, devAlias "PLC1" with station 2 gives "PLC1#2"; a null or empty alias gives
        // "alias-unknown#2", so such points share one key per station.
        String alias = (p.devAlias != null && !p.devAlias.isEmpty()) ? p.devAlias : "alias-unknown";
        return alias + "#" + p.station;
    }

    /**
     * Unlike pollTick, recomputes even after a failed read, so each box's PLCs pass through
     * applyChange once at startup.
     */
    private void seedFromPoll() {
        for (Map.Entry<Long, BoxRef> e : boxRefs.entrySet()) {
            long boxId = e.getKey();
            List<String> ids = boxPointIds.get(boxId);
            if (ids == null || ids.isEmpty()) continue;
            try {
                List<PointReg> regs = dmonService.getDmonValues(e.getValue(), WriteValue.byIds(ids));
                Map<String, DMonStatus> ps = pointStatus.computeIfAbsent(boxId, k -> new ConcurrentHashMap<>());
                for (PointReg pr : regs) {
                    if (pr == null || pr.id == null) continue;
                    ps.put(pr.id, pr.getStatusEnum());
                }
            } catch (IOException ex) {
                System.err.println("[PlcConnectionMonitor] 种子轮询失败 boxId=" + boxId + "：" + ex.getMessage());
            }
            recomputeAllPlc(boxId);
        }
    }

    /**
     * Runs on the scheduler thread, one box at a time; a failure on one box does not stop the
     * others.
     */
    private void pollTick() {
        for (Map.Entry<Long, BoxRef> e : boxRefs.entrySet()) {
            long boxId = e.getKey();
            List<String> ids = boxPointIds.get(boxId);
            if (ids == null || ids.isEmpty()) continue;
            try {
                List<PointReg> regs = dmonService.getDmonValues(e.getValue(), WriteValue.byIds(ids));
                Map<String, DMonStatus> ps = pointStatus.computeIfAbsent(boxId, k -> new ConcurrentHashMap<>());
                for (PointReg pr : regs) {
                    if (pr == null || pr.id == null) continue;
                    ps.put(pr.id, pr.getStatusEnum());
                }
                recomputeAllPlc(boxId);
            } catch (IOException | RuntimeException ex) {
                // 保留上次状态，不重算
                // Runtime exceptions from the service or the listener are caught too, since they
                // would end the periodic task.
                System.err.println("[PlcConnectionMonitor] 轮询失败 boxId=" + boxId + "（保留上次状态）：" + ex.getMessage());
            }
        }
    }

    /** 重算该盒子下所有 PLC 的派生状态 */
    private void recomputeAllPlc(long boxId) {
        // Only keys created during enumeration are recomputed.
        Map<String, PlcConnectionState> states = plcState.get(boxId);
        if (states == null) return;
        for (String key : states.keySet()) {
            recomputePlc(boxId, key);
        }
    }

    /**
     * Scans every observed point of the box and keeps those mapped to plcKey. Example: points A
     * (not ok) and B (ok) give CONNECTED, A alone gives DISCONNECTED, and no observed point gives
     * UNKNOWN.
     */
    private PlcConnectionState recomputePlc(long boxId, String plcKey) {
        Map<String, DMonStatus> pts = pointStatus.get(boxId);
        boolean hasPoint = false;
        boolean anyOk = false;
        if (pts != null) {
            for (Map.Entry<String, DMonStatus> en : pts.entrySet()) {
                if (!plcKey.equals(pointIdToPlcKey.get(en.getKey()))) continue;
                hasPoint = true;
                DMonStatus st = en.getValue();
                // A null status counts as an observed point that is not ok; the scan stops at the
                // first ok point.
                if (st != null && st.isOk()) { anyOk = true; break; }
            }
        }
        PlcConnectionState newState = !hasPoint
                ? PlcConnectionState.UNKNOWN
                : (anyOk ? PlcConnectionState.CONNECTED : PlcConnectionState.DISCONNECTED);
        applyChange(boxId, plcKey, newState);
        return newState;
    }

    private void applyChange(long boxId, String plcKey, PlcConnectionState newState) {
        if (newState == null) return;
        Map<String, PlcConnectionState> m = plcState.computeIfAbsent(boxId, k -> new ConcurrentHashMap<>());
        // One atomic put, so two threads recomputing the same key cannot both report one change.
        PlcConnectionState old = m.put(plcKey, newState);
        // Enum constants are singletons, so == is enough to detect "no change".
        if (old == newState) return;
        // Enumeration pre-fills UNKNOWN, so a first CONNECTED or DISCONNECTED after start is
        // reported as a change from UNKNOWN.
        if (old == null) {
            // 首次落定：写入但不回调
            return;
        }
        Listener l = listener.get();
        if (l != null) {
            // Called on the thread that triggered the recompute; on the poll thread an exception
            // it throws is caught by pollTick.
            l.onPlcConnectionChanged(boxId, plcKey, old, newState);
        }
    }

    /** 状态变化回调（非 UI 线程，需要切换时请用 SwingUtilities.invokeLater） */
    public interface Listener {
        void onPlcConnectionChanged(long boxId, String plcKey,
                                    PlcConnectionState oldState, PlcConnectionState newState);
    }
}
