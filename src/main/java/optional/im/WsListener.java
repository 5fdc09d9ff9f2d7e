package optional.im;

import g.base.WsChannelListener;

/**
 * The game's socket listener, told of each connection event and message as WsHelper is.
 */
public interface WsListener extends WsChannelListener {
}
