package optional.im;

/**
 * A raw byte upload: where it goes, its content type and its bytes.
 */
public class UploadRequest {
    private final String url;
    private final String contentType;
    /**
     * Sent as the body; the content type goes out as both Content-Type and Accept.
     */
    private final byte[] data;

    public UploadRequest(String url, String contentType, byte[] data) {
        this.url = url;
        this.contentType = contentType;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
