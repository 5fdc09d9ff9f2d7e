package optional.im;

/**
 * What WsChannelManager needs to open the socket: its address.
 */
public class ClientInfo {
    /**
     * WsChannelManager.connect passes this to OkHttp's Request.Builder.url, which throws on a
     * malformed address.
     */
    private final String url;

    public ClientInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ClientInfo{url=" + url + "}";
    }
}
