/*
 * Test helpers that start the module as the framework does and drive its background thread. start
 * puts the socket address into the params only when one is given, wraps the params with the
 * Robolectric application in a ModuleContext and runs Lifecycle.onInit. advance moves the shadowed
 * clock and runs due work on the looper whose thread is named "WSHelper-Thread". await polls a
 * condition. WsServer is a MockWebServer that upgrades one request to a websocket and records it.
 */
package optional.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.Lifecycle;

import g.base.AppContextHolder;
import game.base.ModuleContext;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the module as the SDK framework does, and moves Robolectric's clock for WsHelper's thread.
 */
public class ImTestSupport {

    public static ModuleContext start(String wsUrl) {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
        Map<String, Object> params = new HashMap<>();
        // With null no address is stored, so a later connectWebSocket finds none and opens
        // nothing.
        if (wsUrl != null) {
            params.put(IMService.PARAM_WS_URL, wsUrl);
        }
        ModuleContext context = new ModuleContext(app, params);
        new Lifecycle().onInit(context);
        return context;
    }

    /**
     * Advances the clock and runs what is due on WsHelper's thread.
     */
    public static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Only the WsHelper thread's looper is idled here; other loopers, including the main one,
        // are not run by this call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("WSHelper-Thread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 10 ms apart, so about 5 s; the final assert fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A websocket server on this machine that takes one connection.
     */
    public static class WsServer extends WebSocketListener {
        public final MockWebServer server = new MockWebServer();
        public final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
        public final CountDownLatch closed = new CountDownLatch(1);

        public String url() {
            // Each call enqueues one upgrade response, so one call allows one websocket
            // connection; the returned address is the server's http URL with http turned into ws.
            server.enqueue(new MockResponse().withWebSocketUpgrade(this));
            return server.url("/ws").toString().replace("http", "ws");
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the client's close and counts down closed, which PollingTest awaits to see
            // the client close its socket.
            webSocket.close(1000, null);
            closed.countDown();
        }
    }
}
