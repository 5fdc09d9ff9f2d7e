package g.base;

/**
 * Stand-in for the websocket SDK's connection event.
 */
public class WsConnectEvent {
    public WsConnectionState connectionState;

    public WsConnectEvent(WsConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public String toString() {
        return "WsConnectEvent{" + connectionState + "}";
    }
}
