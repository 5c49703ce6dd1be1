/*
 * Keeps one SignalR hub connection that authenticates with the token manager's token and forwards
 * four hub messages to the listener as lists. start opens the connection if it is disconnected and
 * then asks SubscribeService to start push for each tracked box. trackBox records a box and starts
 * its push at once if the connection is already up. close sets the closed flag first, stops push
 * for every tracked box, then stops the connection. Public methods are synchronized; the message
 * handlers check only the volatile flag.
 */
package top.itembox.fbox.realtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.rxjava3.core.Single;
import top.itembox.fbox.auth.TokenManager;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;
import top.itembox.fbox.model.realtime.DmonValueItem;
import top.itembox.fbox.service.SubscribeService;

/**
 * SignalR 实时推送会话：持有一条 hub 连接，把 hub 消息转成 {@link FBoxEventListener} 回调，
 * 并为跟踪的盒子开启推送。
 */
public class RealtimeSession {

    /** Hub message: a box's point values, arguments (String boxNo, DmonValueItem[] values). */
    public static final String MSG_DMON_VALUES = "dmonValues";
    /** Hub message: box state changes, argument (BoxStateEvent[] changes). */
    public static final String MSG_BOX_STATE = "boxStateChanged";
    /** Hub message: alarms raised, argument (AlarmEvent[] events). */
    public static final String MSG_ALARM_TRIGGERED = "alarmTriggered";
    /** Hub message: alarms recovered, argument (AlarmEvent[] events). */
    public static final String MSG_ALARM_RECOVERED = "alarmRecovered";

    private final SubscribeService subscribeService;
    private final Logger logger;
    private final FBoxEventListener listener;
    private final HubConnection connection;
    /**
     * Insertion-ordered and without duplicates, so start walks boxes in first-tracked order. A
     * repeated trackBox call keeps one entry but still starts push again while connected.
     */
    private final Set<Long> trackedBoxIds = new LinkedHashSet<Long>();

    /** Set by close(); while set, no listener call goes out. */
    private volatile boolean closed;

    public RealtimeSession(String signalrUrl, String clientId, TokenManager tokenManager,
                           SubscribeService subscribeService, LoggerFactory loggerFactory,
                           FBoxEventListener listener) {
        this.subscribeService = subscribeService;
        this.logger = loggerFactory.createLogger("RealtimeSession");
        this.listener = listener;
        // Single.defer runs the lambda on every subscription, so each connect asks the token
        // manager and gets the cached token or a renewed one.
        this.connection = HubConnectionBuilder.create(signalrUrl)
                .withAccessTokenProvider(Single.defer(() -> Single.just(tokenManager.getOrUpdateToken(null))))
                .withHeader("X-FBox-ClientId", clientId)
                .build();

        // The classes after each lambda tell the library how to deserialize the arguments, and
        // they must follow the lambda's parameter order.
        connection.on(MSG_DMON_VALUES, (String boxNo, DmonValueItem[] values) -> {
            // The flag is checked inside every handler, so messages arriving after close reach no
            // listener.
            if (!closed) listener.onDmonValues(new DmonUpdateEvent(boxNo, asList(values)));
        }, String.class, DmonValueItem[].class);
        connection.on(MSG_BOX_STATE, (BoxStateEvent[] changes) -> {
            if (!closed) listener.onBoxStateChanged(asList(changes));
        }, BoxStateEvent[].class);
        connection.on(MSG_ALARM_TRIGGERED, (AlarmEvent[] events) -> {
            if (!closed) listener.onAlarmTriggered(asList(events));
        }, AlarmEvent[].class);
        connection.on(MSG_ALARM_RECOVERED, (AlarmEvent[] events) -> {
            if (!closed) listener.onAlarmRecovered(asList(events));
        }, AlarmEvent[].class);
        // After close, neither callback fires, so a deliberate stop is not reported. Otherwise any
        // error goes to onError before onDisconnected.
        connection.onClosed(error -> {
            if (closed) return;
            if (error != null) {
                logger.logWarning("推送连接异常断开：" + error.getMessage());
                listener.onError(error);
            }
            listener.onDisconnected();
        });
    }

    /** 未连接时建立连接，然后为所有跟踪的盒子开启推送。 */
    public synchronized void start() {
        // Cleared so a session closed earlier can be started again; the tracked boxes are kept, so
        // their pushes resume.
        closed = false;
        // Only a disconnected connection is started. In any other state the connection is left
        // alone, but tracked boxes still get startPush.
        if (connection.getConnectionState() == HubConnectionState.DISCONNECTED) {
            try {
                // blockingAwait makes start wait for the connection. On failure the listener gets
                // onError and no push is started.
                connection.start().blockingAwait();
            } catch (RuntimeException e) {
                logger.logError("推送连接失败：" + e.getMessage(), e);
                listener.onError(e);
                return;
            }
            logger.logInformation("推送连接已建立");
            listener.onConnected();
        }
        // The loop walks a copy, so a listener that calls trackBox from onError during the loop,
        // on the same thread, does not change the set being iterated.
        for (Long boxId : new ArrayList<Long>(trackedBoxIds)) {
            startPush(boxId);
        }
    }

    /** 跟踪一个盒子；已连接时立即开启它的推送。 */
    public synchronized void trackBox(long boxId) {
        trackedBoxIds.add(boxId);
        // When not connected, the box is only recorded, and the next start turns its push on.
        if (connection.getConnectionState() == HubConnectionState.CONNECTED) {
            startPush(boxId);
        }
    }

    /** 停止跟踪盒子的推送并断开连接，之后不再有回调。 */
    public synchronized void close() {
        closed = true;
        // Each stop is tried on its own: a failure is logged and the loop moves on, so the
        // connection is still stopped. The set is not cleared.
        for (Long boxId : trackedBoxIds) {
            try {
                subscribeService.stop(boxId);
            } catch (IOException | RuntimeException e) {
                logger.logWarning("停止盒子 " + boxId + " 推送失败：" + e.getMessage());
            }
        }
        try {
            connection.stop().blockingAwait();
        } catch (RuntimeException e) {
            logger.logWarning("断开推送连接失败：" + e.getMessage());
        }
    }

    private void startPush(long boxId) {
        // Failures go to the listener instead of being thrown, so one box that cannot be
        // subscribed does not keep start from subscribing the rest.
        try {
            subscribeService.start(boxId);
        } catch (IOException | RuntimeException e) {
            logger.logError("开启盒子 " + boxId + " 推送失败：" + e.getMessage(), e);
            listener.onError(e);
        }
    }

    private static <T> List<T> asList(T[] arr) {
        // A null array gives an empty mutable list; otherwise Arrays.asList returns a fixed-size
        // view over the received array.
        return arr == null ? new ArrayList<T>() : Arrays.asList(arr);
    }
}
