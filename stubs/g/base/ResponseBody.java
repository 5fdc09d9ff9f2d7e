package g.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the network library's response body, held as the bytes the server sent.
 */
public class ResponseBody {
    private final byte[] bytes;

    public ResponseBody(byte[] bytes) {
        this.bytes = bytes;
    }

    public InputStream in() {
        return new ByteArrayInputStream(bytes);
    }
}
