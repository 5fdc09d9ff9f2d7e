package g.base;

/**
 * Stand-in for the network library's response: the raw response and the body.
 */
public class HttpResponse<T> {
    private final RawResponse raw;
    private final T body;

    public HttpResponse(RawResponse raw, T body) {
        this.raw = raw;
        this.body = body;
    }

    public RawResponse raw() {
        return raw;
    }

    public T body() {
        return body;
    }
}
