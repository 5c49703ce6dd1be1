/*
 * Tracks box connection states by merging pushed state changes from the shared realtime hub with
 * periodic getBoxes polls. start registers on the hub and seeds the cache from one getBoxes call
 * without notifying, then schedules polling. Pushes and polls both feed applyChange, which updates
 * the cache and calls the single Listener only when an already cached box changes state. A
 * non-empty id set limits every path to those boxes, and stop ends polling and pushes but keeps
 * the cache.
 */
package top.itembox.fbox.monitor;

import java.io.IOException;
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
import top.itembox.fbox.model.common.BoxConnectionState;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.realtime.FBoxEventListener;
import top.itembox.fbox.service.BoxService;

public class BoxOnlineMonitor {

    /**
     * Receives the previous and new state; it is never called for a box's first recorded state or
     * for an unchanged one, so oldState is never null.
     */
    public interface Listener {
        void onBoxOnlineChanged(long boxId, BoxConnectionState oldState, BoxConnectionState newState);
    }

    private final FBoxClient client;
    private final BoxService boxService;
    private final RealtimeListenerHub hub;
    private final long pollIntervalMs;
    private final Set<Long> targetBoxIds;

    /**
     * Last known state per box, written from the poll thread and push callbacks and read by
     * callers.
     */
    private final Map<Long, BoxConnectionState> cache = new ConcurrentHashMap<>();
    private final AtomicReference<Listener> listener = new AtomicReference<>();
    private ScheduledFuture<?> pollTask;

    /**
     * A single daemon thread: polling never keeps the JVM alive, and fixed-rate ticks never
     * overlap, so a slow tick only delays the next one.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "box-online-monitor");
        t.setDaemon(true);
        return t;
    });

    /**
     * Feeds pushed state changes into applyChange, skipping a null list and null entries.
     */
    private final FBoxEventListener realtimeSub = new FBoxEventListener() {
        @Override
        public void onBoxStateChanged(List<BoxStateEvent> changes) {
            if (changes == null) {
                return;
            }
            for (BoxStateEvent e : changes) {
                if (e == null) {
                    continue;
                }
                applyChange(e.id, e.getStateEnum());
            }
        }
    };

    private volatile boolean running = false;

    public BoxOnlineMonitor(FBoxClient client) {
        this(client, 30000L);
    }

    public BoxOnlineMonitor(FBoxClient client, long pollIntervalMs) {
        this(client, pollIntervalMs, new long[0]);
    }

    /**
     * A lone long argument picks the interval overload, because Java tries non-varargs methods
     * first: new BoxOnlineMonitor(c, 5000L) polls every 5000 ms for all boxes, while new
     * long[]{5000L} watches box 5000.
     */
    public BoxOnlineMonitor(FBoxClient client, long... boxIds) {
        this(client, 30000L, boxIds);
    }

    /**
     * An interval of 0 or below falls back to 30000 ms; null or empty boxIds means no filter, and
     * duplicate ids collapse in the set.
     */
    public BoxOnlineMonitor(FBoxClient client, long pollIntervalMs, long... boxIds) {
        if (client == null) {
            throw new IllegalArgumentException("client 不能为空");
        }
        this.client = client;
        this.boxService = client.boxes();
        this.hub = RealtimeListenerHub.forClient(client);
        this.pollIntervalMs = pollIntervalMs > 0L ? pollIntervalMs : 30000L;
        this.targetBoxIds = new HashSet<Long>();
        if (boxIds != null) {
            for (long id : boxIds) {
                this.targetBoxIds.add(id);
            }
        }
    }

    /**
     * Null clears the listener; the change applies from the next notification.
     */
    public void setListener(Listener newListener) {
        this.listener.set(newListener);
    }

    /**
     * Returns at once while running; a failed seed leaves the monitor stopped, so start can be
     * called again.
     */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        // Registering before the seed fetch lets pushes that arrive during it reach the cache.
        hub.register(realtimeSub);
        hub.ensureStarted();

        try {
            seedFromGetBoxes();
        } catch (IOException | RuntimeException e) {
            hub.unregister(realtimeSub);
            throw e;
        }

        // A zero initial delay runs a first poll at once, which reports any change since the seed.
        pollTask = scheduler.scheduleAtFixedRate(this::pollTick, 0L, pollIntervalMs,
                TimeUnit.MILLISECONDS);
        running = true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cancels only the poll task, so the scheduler can run it again after a later start.
        pollTask.cancel(true);
        // After this the cache stops changing, but getState still returns the last states.
        hub.unregister(realtimeSub);
        running = false;
    }

    public BoxConnectionState getState(long boxId) {
        return cache.get(boxId);
    }

    /**
     * A snapshot: later state changes do not show in the returned map.
     */
    public Map<Long, BoxConnectionState> getStates() {
        return Collections.unmodifiableMap(new HashMap<>(cache));
    }

    private void seedFromGetBoxes() throws IOException {
        List<BoxReg> boxes = boxService.getBoxes();
        for (BoxReg reg : boxes) {
            Long id = reg.getBoxId();
            if (id == null) {
                continue;
            }
            if (!targetBoxIds.isEmpty() && !targetBoxIds.contains(id)) {
                continue;
            }
            cache.put(id, BoxConnectionState.fromCode(reg.connState));
        }
    }

    private void pollTick() {
        try {
            List<BoxReg> boxes = boxService.getBoxes();
            for (BoxReg reg : boxes) {
                Long id = reg.getBoxId();
                if (id == null) {
                    continue;
                }
                if (!targetBoxIds.isEmpty() && !targetBoxIds.contains(id)) {
                    continue;
                }
                applyChange(id, BoxConnectionState.fromCode(reg.connState));
            }
        } catch (IOException | RuntimeException e) {
            // A runtime exception from the service or the listener would end the periodic task.
            System.err.println("[BoxOnlineMonitor] 轮询失败（保留上次状态）：" + e.getMessage());
        }
    }

    private void applyChange(long boxId, BoxConnectionState newState) {
        if (newState == null) {
            return;
        }
        // Pushes can name any box, so the filter is checked here too.
        if (!targetBoxIds.isEmpty() && !targetBoxIds.contains(boxId)) {
            return;
        }
        // One atomic put, so a push and a poll for the same box cannot both report one change.
        BoxConnectionState old = cache.put(boxId, newState);
        // Example: box 7 is cached with one state and a push brings another, so the listener gets
        // both; a later poll with that same state stops here.
        if (old == newState) {
            return;
        }
        // First sighting only records the state; no change notification
        if (old == null) {
            return;
        }
        Listener target = listener.get();
        if (target != null) {
            target.onBoxOnlineChanged(boxId, old, newState);
        }
    }
}
