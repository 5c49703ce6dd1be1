/*
 * Carries a box id with raw int state and net codes; getStateEnum and isOnline each decode state
 * through BoxConnectionState.fromCode on every call.
 */
package top.itembox.fbox.model.realtime;

import top.itembox.fbox.model.common.BoxConnectionState;

public class BoxStateEvent {
    public long id;
    public int state;
    public int net;

    public BoxConnectionState getStateEnum() {
        return BoxConnectionState.fromCode(state);
    }

    public boolean isOnline() {
        return BoxConnectionState.fromCode(state).isOnline();
    }
}
