package optional.im;

/**
 * Told when the message sync side detects that the socket has failed.
 */
public interface WsFailListener {
    /**
     * LifecycleTest triggers this through MsgSyncManager.reportWsFail.
     */
    boolean onWsFailDetected();
}
