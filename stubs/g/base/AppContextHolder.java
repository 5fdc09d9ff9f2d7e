package g.base;

import android.content.Context;

/**
 * Stand-in for the host's holder of the app context, which the host sets at start.
 */
public class AppContextHolder {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
