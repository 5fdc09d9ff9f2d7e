/*
 * An immutable upload outcome built through the nested Builder. Each setter stores one value and
 * returns the same Builder so calls chain, and build copies the three values into a new event.
 * Fields that are never set keep the defaults 0 and null.
 */
package optional.im;

/**
 * The outcome of a successful upload: the status, the reason and the response bytes.
 */
public class ImLogEvent {
    private final int statusCode;
    private final String reason;
    /**
     * Only the reference is stored, in the Builder and in the event, so later changes to the
     * caller's array show through getData.
     */
    private final byte[] data;

    private ImLogEvent(Builder builder) {
        statusCode = builder.statusCode;
        reason = builder.reason;
        data = builder.data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }

    public byte[] getData() {
        return data;
    }

    public static class Builder {
        private int statusCode;
        private String reason;
        private byte[] data;

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        public ImLogEvent build() {
            return new ImLogEvent(this);
        }
    }
}
