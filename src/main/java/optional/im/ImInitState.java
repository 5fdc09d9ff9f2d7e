package optional.im;

/**
 * Whether the message side of the module has finished its init. Message sync waits for it.
 */
public class ImInitState {
    /**
     * Volatile, because init writes it on one thread and sync reads it on others.
     */
    public static volatile boolean msgInitFinished = false;
}
