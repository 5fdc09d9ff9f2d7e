package optional.im;

/**
 * Told of the outcome of an upload, on the network callback's thread.
 */
public interface UploadCallback {
    void onSuccess(ImLogEvent event, String logId, String extra, int statusCode);

    /**
     * An unreachable server is reported here with statusCode 400.
     */
    void onFailure(Exception e, String logId, String extra, int statusCode);
}
