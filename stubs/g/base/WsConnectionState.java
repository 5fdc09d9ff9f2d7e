package g.base;

/**
 * Stand-in for the websocket SDK's connection states.
 */
public enum WsConnectionState {
    UNKNOWN, CONNECTING, CONNECTED, CONNECT_FAILED, CONNECT_CLOSED
}
