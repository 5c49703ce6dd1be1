/*
 * Fans each event callback out to every registered sub-listener in registration order, catching
 * whatever a sub throws so the rest still run. Subs can be added or removed while events are
 * dispatched, and each dispatch walks the list as it stood when its loop began.
 */
package top.itembox.fbox.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.BoxStateEvent;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;
import top.itembox.fbox.realtime.FBoxEventListener;

public class CompositeFBoxEventListener implements FBoxEventListener {

    /**
     * Copy-on-write: every add or remove copies the array, and a sub added mid-dispatch first
     * receives the next event.
     */
    private final CopyOnWriteArrayList<FBoxEventListener> subs = new CopyOnWriteArrayList<>();

    /**
     * Null is ignored, and a sub equal to one already present is not added again, so it gets each
     * event once.
     */
    public void add(FBoxEventListener sub) {
        if (sub != null) {
            subs.addIfAbsent(sub);
        }
    }

    /**
     * Null or an unregistered sub is a no-op.
     */
    public void remove(FBoxEventListener sub) {
        if (sub != null) {
            subs.remove(sub);
        }
    }

    public boolean isEmpty() {
        return subs.isEmpty();
    }

    /**
     * Every sub gets the same event object, so a sub that changes it affects the subs after it.
     */
    @Override
    public void onDmonValues(DmonUpdateEvent event) {
        for (FBoxEventListener s : subs) {
            // Catching Throwable also stops an Error from one sub from ending the loop or reaching
            // the caller.
            try {
                s.onDmonValues(event);
            } catch (Throwable t) {
                logSubError("onDmonValues", t);
            }
        }
    }

    @Override
    public void onBoxStateChanged(List<BoxStateEvent> changes) {
        for (FBoxEventListener s : subs) {
            try {
                s.onBoxStateChanged(changes);
            } catch (Throwable t) {
                logSubError("onBoxStateChanged", t);
            }
        }
    }

    @Override
    public void onAlarmTriggered(List<AlarmEvent> events) {
        for (FBoxEventListener s : subs) {
            try {
                s.onAlarmTriggered(events);
            } catch (Throwable t) {
                logSubError("onAlarmTriggered", t);
            }
        }
    }

    @Override
    public void onAlarmRecovered(List<AlarmEvent> events) {
        for (FBoxEventListener s : subs) {
            try {
                s.onAlarmRecovered(events);
            } catch (Throwable t) {
                logSubError("onAlarmRecovered", t);
            }
        }
    }

    @Override
    public void onConnected() {
        for (FBoxEventListener s : subs) {
            try {
                s.onConnected();
            } catch (Throwable t) {
                logSubError("onConnected", t);
            }
        }
    }

    @Override
    public void onDisconnected() {
        for (FBoxEventListener s : subs) {
            try {
                s.onDisconnected();
            } catch (Throwable t) {
                logSubError("onDisconnected", t);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        // Unlike the other callbacks, failures of a sub here are dropped without logging.
        for (FBoxEventListener s : subs) {
            try {
                s.onError(t);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Prints only the message, not the stack trace; a null throwable prints "null".
     */
    private static void logSubError(String method, Throwable t) {
        System.err.println("[CompositeFBoxEventListener] 子监听器在 " + method + " 中抛异常（已忽略）："
                + (t != null ? t.getMessage() : "null"));
    }
}
