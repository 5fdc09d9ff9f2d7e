/*
 * Tracks whether the app is in the background and tells WsHelper when that changes. register seeds
 * the flag from a foreground check and installs activity lifecycle callbacks. onActivityStarted
 * and onActivityStopped check the foreground state again and flip the flag only on a real
 * transition, so WsHelper's onBackForeground or onGoBackground runs once per change. WsHelper
 * reads isBackground to decide whether polling may start or continue.
 */
package optional.im;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;

import g.base.AppStateUtils;

public class LifecycleHelper {
    /**
     * Written by register and the activity callbacks, read by WsHelper; the initial value false
     * means foreground until register runs.
     */
    private static boolean sIsBackground = false;
    private static Application sApplication = null;


    public static boolean isBackground() {
        return sIsBackground;
    }

    /**
     * Uses the registered application if there is one, otherwise the main service's app context. A
     * null context or any error counts as not foreground.
     */
    private static boolean isAppForeground() {
        Context context = sApplication == null ? ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext() : sApplication;
        if (context == null) {
            ImLogger.error("LifecycleHelper check isAppForeground, context is null");
            return false;
        }
        try {
            return AppStateUtils.isAppForeground(context, context.getPackageName());
        } catch (Throwable e) {
            ImLogger.error("LifecycleHelper check isAppForeground", e);
            return false;
        }
    }

    public static void register(Application app) {
        sApplication = app;
        // Seeds the flag before the callbacks are installed, so the first start or stop is
        // compared against the real state.
        sIsBackground = !isAppForeground();
        ImLogger.info("LifecycleHelper register, sIsBackground:" + sIsBackground + ", application:" + app);

        // With a null app the flag is still seeded but no callbacks are registered, so it never
        // changes afterwards.
        if (app != null) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    // Both conditions are needed: starting an activity while already foreground,
                    // or a start that does not make the app foreground, must not trigger another
                    // sync and reconnect.
                    if (sIsBackground && isAppForeground()) {
                        sIsBackground = false;
                        ImLogger.info("LifecycleHelper onBackForeground");
                        WsHelper.getInstance().onBackForeground();
                    }
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    // Stopping one activity while another is still visible leaves the app
                    // foreground, so only the stop that really sends the app to the background
                    // disconnects.
                    if (!sIsBackground && !isAppForeground()) {
                        sIsBackground = true;
                        ImLogger.info("LifecycleHelper onGoBackground");
                        WsHelper.getInstance().onGoBackground();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }
            });
        }
    }
}
