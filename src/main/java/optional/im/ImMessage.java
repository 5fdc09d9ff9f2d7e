package optional.im;

/**
 * A message, as far as the module's helpers read it: its conversation id and uuid.
 */
public class ImMessage {
    /**
     * describeConversation prints this as "cid:<id>, uuid:<uuid>", and toJsonSafe writes both
     * fields by name.
     */
    private final String conversationId;
    private final String uuid;

    public ImMessage(String conversationId, String uuid) {
        this.conversationId = conversationId;
        this.uuid = uuid;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getUuid() {
        return uuid;
    }
}
