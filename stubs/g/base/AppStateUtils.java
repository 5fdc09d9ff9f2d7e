package g.base;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Stand-in for the host's app state utilities: the app is in the foreground while ActivityManager
 * reports its process with foreground importance.
 */
public class AppStateUtils {
    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
