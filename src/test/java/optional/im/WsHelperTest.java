package optional.im;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import g.base.WsConnectEvent;
import g.base.WsConnectionState;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsHelperTest {
    private final ImTestSupport.WsServer ws = new ImTestSupport.WsServer();
    /**
     * Holds connection states and message texts in the order they arrive. It is a thread-safe list
     * so the test thread can read it while callbacks fill it.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    /**
     * All three listeners from setUp bump this same counter, so one abnormal close notice counts
     * 3.
     */
    private final AtomicInteger toldAbnormal = new AtomicInteger();
    /**
     * Both singletons outlive each test, so setUp and tearDown must clear what they hold.
     */
    private final MsgSyncManager sync = MsgSyncManager.getInstance();
    private final WsHelper helper = WsHelper.getInstance();
    private String url;

    @Before
    public void setUp() {
        url = ws.url();
        ImTestSupport.start(url);
        // Clears what earlier tests left in the shared MsgSyncManager, so the asserts count only
        // this test's syncs.
        sync.syncs.clear();
        sync.payloads.clear();
        WsHelper.setWsListener(new WsListener() {
            @Override
            public void onReceiveConnectEvent(WsConnectEvent connectEvent, JSONObject connectJson) {
                heard.add(connectEvent.connectionState);
            }

            @Override
            public void onReceiveMsg(WsChannelMsg channelMsg) {
                heard.add(new String(channelMsg.getPayload(), StandardCharsets.UTF_8));
            }
        });
        ImConfig.setImBehavior(toldAbnormal::incrementAndGet);
        ImConfig.addSdkListener(toldAbnormal::incrementAndGet);
        ImConfig.addSdkListener(toldAbnormal::incrementAndGet);
    }

    @After
    public void tearDown() throws Exception {
        // Drops the socket, then anything still pending, and then the listeners before the server
        // stops, so the next test starts empty.
        helper.disconnect();
        WsHelper.release();
        WsHelper.setWsListener(null);
        ImConfig.setImBehavior(null);
        ImConfig.getSdkListeners().clear();
        ws.server.shutdown();
    }

    /**
     * Returns the server's side of the socket, or null if it does not open within 5 seconds. A
     * launch type 4 sync is taken as the sign that the client connected.
     */
    private WebSocket connect() throws Exception {
        helper.connect(0, new ClientInfo(url));
        ImTestSupport.await(() -> sync.syncs.contains(4));
        return ws.opened.poll(5, SECONDS);
    }

    @Test
    public void connectedSocketStopsPollingAndSyncs() throws Exception {
        helper.startPolling();
        assertNotNull(connect());
        assertTrue(WsHelper.checkConnection());
        // Even after 10000 ms, the one sync from connecting is all there is, so the polling
        // started first never synced.
        ImTestSupport.advance(10000);
        assertEquals(Collections.singletonList(4), sync.syncs);
    }

    @Test
    public void messagesReachMsgSyncAndTheWsListenerAndCancelThePoll() throws Exception {
        WebSocket peer = connect();
        helper.startPolling();
        peer.send("hello");
        ImTestSupport.await(() -> heard.contains("hello"));
        // The payload is recorded as "encoding:text", and WsHelper passed "text" as the encoding.
        assertEquals(Collections.singletonList("text:hello"), sync.payloads);
        assertEquals(Arrays.asList(WsConnectionState.CONNECTING, WsConnectionState.CONNECTED, "hello"), heard);
        ImTestSupport.advance(10000);
        assertEquals(Collections.singletonList(4), sync.syncs);
    }

    @Test
    public void serverCloseStartsPollingAndTellsTheGame() throws Exception {
        // Even this close code 1000 from the server is expected to reach all three listeners.
        connect().close(1000, "bye");
        ImTestSupport.await(() -> toldAbnormal.get() == 3);
        ImTestSupport.advance(5000);
        // Launch type 8 shows that polling restarted within 5000 ms.
        assertTrue(sync.syncs.contains(8));
    }

    @Test
    public void refreshConnectionHasTheServiceConnectToTheParamsAddress() throws Exception {
        helper.refreshConnection();
        ImTestSupport.advance(1000);
        ImTestSupport.await(() -> heard.contains(WsConnectionState.CONNECTED));
        helper.disconnect();
        heard.clear();

        // With a null address, refreshing must connect nowhere, so no state is heard at all.
        ImTestSupport.start(null);
        helper.refreshConnection();
        ImTestSupport.advance(1000);
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void reportedWsFailStartsPollingAndRefreshes() throws Exception {
        // With the server down, the refresh can only get as far as CONNECTING.
        ws.server.shutdown();
        sync.reportWsFail();
        ImTestSupport.advance(5000);
        assertTrue(sync.syncs.contains(8));
        assertEquals(WsConnectionState.CONNECTING, heard.get(0));
    }

    @Test
    public void disconnectClosesQuietlyAndReleaseDropsWhatIsPending() throws Exception {
        connect();
        helper.disconnect();
        assertTrue(ws.closed.await(5, SECONDS));
        helper.startPolling();
        helper.refreshConnection();
        // Releasing right after startPolling and refreshConnection drops both, so advancing time
        // adds no sync, no connect and no abnormal notice.
        WsHelper.release();
        ImTestSupport.advance(10000);
        assertEquals(0, toldAbnormal.get());
        assertEquals(Collections.singletonList(4), sync.syncs);
        assertEquals(Arrays.asList(WsConnectionState.CONNECTING, WsConnectionState.CONNECTED, WsConnectionState.CONNECT_CLOSED), heard);
    }
}
