/*
 * Tests WsHelper's polling and its background and foreground handling against a local websocket
 * server, using the sync types recorded in MsgSyncManager's syncs list. Each test starts the
 * module with the server's address and clears the list. tearDown disconnects, releases WsHelper,
 * restores the 10 s polling interval and the logged-out state, and shuts the server down.
 * goBackground and comeForeground drive the app state through Robolectric activities and the
 * process importance.
 */
package optional.im;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    private final ImTestSupport.WsServer ws = new ImTestSupport.WsServer();
    private final MsgSyncManager sync = MsgSyncManager.getInstance();
    private final WsHelper helper = WsHelper.getInstance();
    private String url;

    @Before
    public void setUp() {
        url = ws.url();
        ImTestSupport.start(url);
        sync.syncs.clear();
    }

    @After
    public void tearDown() throws Exception {
        helper.disconnect();
        WsHelper.release();
        helper.setPollingIntervalSeconds(10);
        sync.setLoggedIn(false);
        ws.server.shutdown();
    }

    private static void goBackground() {
        // An activity is started and then paused and stopped while the process reads as cached, so
        // the app is seen leaving the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        LifecycleTest.setAppImportance(IMPORTANCE_CACHED);
        activity.pause().stop();
    }

    private static void comeForeground() {
        LifecycleTest.setAppImportance(IMPORTANCE_FOREGROUND);
        Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void pollsAtHalfTheIntervalThenEveryIntervalWhileDown() throws Exception {
        // The server is shut first, so the socket cannot connect and only polls produce syncs.
        ws.server.shutdown();
        helper.connect(0, new ClientInfo(url));
        helper.setPollingIntervalSeconds(2.5);
        // The first poll comes at half the 2.5 s interval, 1250 ms: at 1249 ms nothing has run,
        // one more millisecond brings the first type-8 sync, and 2500 ms more brings the second.
        ImTestSupport.advance(1249);
        assertEquals(Collections.emptyList(), sync.syncs);
        ImTestSupport.advance(1);
        ImTestSupport.advance(2500);
        assertEquals(Arrays.asList(8, 8), sync.syncs);
        // An interval of 0 stops polling: 10 s later the list is unchanged.
        helper.setPollingIntervalSeconds(0);
        ImTestSupport.advance(10000);
        assertEquals(Arrays.asList(8, 8), sync.syncs);
    }

    @Test
    public void backgroundClosesTheSocketOfASignedInUserOnly() throws Exception {
        helper.connect(0, new ClientInfo(url));
        ImTestSupport.await(WsHelper::checkConnection);
        goBackground();
        assertTrue(LifecycleHelper.isBackground());
        // While the user is not logged in, going to the background leaves the socket connected.
        assertTrue(WsHelper.checkConnection());

        comeForeground();
        sync.setLoggedIn(true);
        goBackground();
        // Once the user is logged in, going to the background closes the socket, which the server
        // sees as a close.
        assertTrue(ws.closed.await(5, SECONDS));
        helper.startPolling();
        ImTestSupport.advance(10000);
        // Gives OkHttp's threads time for any reconnect attempt before the request count is read;
        // the asserts show neither a second connection nor a poll sync in the background.
        Thread.sleep(500);
        assertEquals(1, ws.server.getRequestCount());
        assertEquals(Collections.singletonList(4), sync.syncs);
    }

    @Test
    public void returnToForegroundSyncsPollsAndReconnectsOnce() throws Exception {
        sync.setLoggedIn(true);
        goBackground();
        comeForeground();
        comeForeground();
        // Two returns to the foreground give a single type-4 sync.
        assertEquals(Collections.singletonList(4), sync.syncs);
        // The reconnect is due at 1000 ms and the first poll at 5000 ms; the socket syncs once up.
        ImTestSupport.advance(5000);
        assertNotNull(ws.opened.poll(5, SECONDS));
        // After the foreground 4, the poll at 5000 ms adds an 8, and the reopened socket adds
        // another 4.
        ImTestSupport.await(() -> sync.syncs.equals(Arrays.asList(4, 8, 4)));
    }

    @Test
    public void syncNeedsANetworkAndTheMessageInit() {
        ImInitState.msgInitFinished = false;
        helper.syncMsg(4);
        ImInitState.msgInitFinished = true;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        helper.syncMsg(4);
        assertEquals(Collections.emptyList(), sync.syncs);
    }
}
