package optional.im;

/**
 * Reads the uid from a conversation id: its last ':'-separated part, so a bare number is its own
 * uid. Anything else throws.
 */
public class UidParser {
    public static long parse(String conversationId) {
        // With no ':' in the id, lastIndexOf gives -1, so the whole string is parsed.
        return Long.parseLong(conversationId.substring(conversationId.lastIndexOf(':') + 1));
    }
}
