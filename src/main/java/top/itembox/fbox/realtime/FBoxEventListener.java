package top.itembox.fbox.realtime;

import java.util.List;

import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;

/**
 * 实时推送回调。每个方法默认什么都不做，只需覆盖关心的事件。
 */
public interface FBoxEventListener {

    /** 监控点值推送。 */
    default void onDmonValues(DmonUpdateEvent event) {}

    /** 盒子连接状态变化。 */
    default void onBoxStateChanged(List<BoxStateEvent> changes) {}

    /** 告警产生。 */
    default void onAlarmTriggered(List<AlarmEvent> events) {}

    /** 告警恢复。 */
    default void onAlarmRecovered(List<AlarmEvent> events) {}

    /** 推送连接已建立。 */
    default void onConnected() {}

    /** 推送连接已断开。 */
    default void onDisconnected() {}

    /** 推送连接或订阅出错。 */
    default void onError(Throwable t) {}
}
