package optional.im;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.bytedance.ttgame.module.im.Lifecycle;

import game.base.ModuleContext;

import java.util.Collections;

import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void onInitSetsUpTheRegisteredServiceAndWsHelper() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ImInitState.msgInitFinished = false;
        MsgSyncManager.getInstance().setWsFailListener(null);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        }));

        ModuleContext context = ImTestSupport.start(server.url("/ws").toString().replace("http", "ws"));

        assertSame(context, Lifecycle.moduleContext);
        assertTrue(ImInitState.msgInitFinished);
        assertTrue(LifecycleHelper.isBackground());
        // The installed ws-fail listener refreshes the connection, so the registered IMService
        // connects to the address in its params and WsHelper's socket listener syncs.
        MsgSyncManager.getInstance().syncs.clear();
        MsgSyncManager.getInstance().reportWsFail();
        ImTestSupport.advance(1000);
        ImTestSupport.await(() -> MsgSyncManager.getInstance().syncs.contains(4));
        WsHelper.getInstance().disconnect();
        server.shutdown();
    }
}
