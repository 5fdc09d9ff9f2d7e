package g.base;

/**
 * Stand-in for the network library's raw response: the status and the reason phrase.
 */
public class RawResponse {
    private final int status;
    private final String reason;

    public RawResponse(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
