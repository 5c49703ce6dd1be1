/*
 * Shares one hub per FBoxClient so every monitor built on that client feeds a single composite
 * listener for realtime events. Subscribers are added to and removed from the composite, and
 * ensureStarted hands the composite with the box ids to startRealtime.
 */
package top.itembox.fbox.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import top.itembox.fbox.FBoxClient;
import top.itembox.fbox.realtime.FBoxEventListener;

/**
 * 按 FBoxClient 维度管理聚合 listener 的注册表 + 启动状态。
 */
public final class RealtimeListenerHub {

    private static final Map<FBoxClient, RealtimeListenerHub> INSTANCES = new ConcurrentHashMap<>();

    private final FBoxClient client;
    private final CompositeFBoxEventListener composite = new CompositeFBoxEventListener();
    private volatile boolean started = false;

    private RealtimeListenerHub(FBoxClient client) {
        this.client = client;
    }

    public static RealtimeListenerHub forClient(FBoxClient client) {
        if (client == null) {
            throw new IllegalArgumentException("client 不能为空");
        }
        // computeIfAbsent gives concurrent callers with the same client the same hub.
        return INSTANCES.computeIfAbsent(client, RealtimeListenerHub::new);
    }

    public void register(FBoxEventListener sub) {
        composite.add(sub);
    }

    public void unregister(FBoxEventListener sub) {
        composite.remove(sub);
    }

    public FBoxEventListener getComposite() {
        return composite;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void ensureStarted(long... boxIds) {
        // A null id array becomes an empty one; startRealtime is called on every invocation, and
        // started only records that at least one call returned.
        client.startRealtime(composite, boxIds != null ? boxIds : new long[0]);
        started = true;
    }
}
