package optional.im;

public class ImConstants {
    /**
     * Message types that addSharkExtras maps to shark type codes.
     */
    public static class SharkMsgType {
        /**
         * addSharkExtras maps PEER to "203", BROADCAST to "202", and TEMPORARY and STRANGER to
         * "201".
         */
        public static final int PEER = 1;
        public static final int BROADCAST = 2;
        public static final int TEMPORARY = 3;
        public static final int STRANGER = 4;
    }
}
