/*
 * Checks that Lifecycle.onInit stores the ModuleContext, marks the message init finished, sees the
 * app as background and leaves a ws-fail listener that reconnects through IMService.
 * setAppImportance makes Robolectric's ActivityManager list one process for this package with the
 * given importance; PollingTest reuses it.
 */
package optional.im;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.bytedance.ttgame.module.im.Lifecycle;

import game.base.ModuleContext;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    static void setAppImportance(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void onInitSetsUpTheRegisteredServiceAndWsHelper() throws Exception {
        // Cached importance is set before start, so onInit already sees the app in the background.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        ImInitState.msgInitFinished = false;
        // Clearing the listener first shows that the one present after start was installed during
        // onInit.
        MsgSyncManager.getInstance().setWsFailListener(null);
        ImTestSupport.WsServer ws = new ImTestSupport.WsServer();

        ModuleContext context = ImTestSupport.start(ws.url());

        assertSame(context, Lifecycle.moduleContext);
        assertTrue(ImInitState.msgInitFinished);
        assertTrue(LifecycleHelper.isBackground());
        // The installed ws-fail listener refreshes the connection, so the registered IMService
        // connects to the address in its params and WsHelper's socket listener syncs.
        MsgSyncManager.getInstance().syncs.clear();
        MsgSyncManager.getInstance().reportWsFail();
        // Runs what the WsHelper thread has due within 1000 ms, which includes the reconnect; the
        // type-4 sync then comes from the socket's own thread, hence the await.
        ImTestSupport.advance(1000);
        ImTestSupport.await(() -> MsgSyncManager.getInstance().syncs.contains(4));
        WsHelper.getInstance().disconnect();
        ws.server.shutdown();
    }
}
