package optional.im;

/**
 * A conversation, as far as the module's helpers read it: its type.
 */
public class Conversation {
    /**
     * ImUtils.isGroupConversation treats types 2 and 3 as group and 1 as not.
     */
    private final int conversationType;

    public Conversation(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getConversationType() {
        return conversationType;
    }
}
