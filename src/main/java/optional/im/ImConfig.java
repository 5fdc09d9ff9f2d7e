/*
 * Holds the IM module's process-wide settings as static state: flags for the pre-release
 * environment and for the shark extras, the server and role ids those extras carry, one IMBehavior
 * and a set of SdkListeners.
 */
package optional.im;

import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the game sets for the IM module: the environment, the shark fields and its listeners.
 */
public class ImConfig {
    public static boolean usePpeEnv = false;
    public static boolean sharkEnabled = false;
    public static String serverId;
    public static String roleId;

    private static IMBehavior sImBehavior;
    /**
     * A copy-on-write set lets listeners be added while others iterate over it, and adding the
     * same listener twice keeps one entry.
     */
    private static final Set<SdkListener> sSdkListeners = new CopyOnWriteArraySet<>();

    public static IMBehavior getImBehavior() {
        return sImBehavior;
    }

    public static void setImBehavior(IMBehavior imBehavior) {
        sImBehavior = imBehavior;
    }

    public static Set<SdkListener> getSdkListeners() {
        return sSdkListeners;
    }

    public static void addSdkListener(SdkListener listener) {
        sSdkListeners.add(listener);
    }
}
