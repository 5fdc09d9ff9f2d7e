/*
 * Tests ImUploadHelper.uploadRequest against a local MockWebServer. The request the server records
 * is checked for method, body and headers. Each callback outcome is pushed onto a queue as an
 * array the tests compare: onSuccess records the event's status, reason and body text, and
 * onFailure records the status passed to it and the exception message. The module is started
 * without a socket address before each test.
 */
package optional.im;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImUploadHelperTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final UploadCallback callback = new UploadCallback() {
        @Override
        public void onSuccess(ImLogEvent event, String logId, String extra, int statusCode) {
            // The fixed array shapes let assertArrayEquals check one outcome: three entries for a
            // success, two for a failure.
            results.add(new Object[]{event.getStatusCode(), event.getReason(), new String(event.getData(), StandardCharsets.UTF_8)});
        }

        @Override
        public void onFailure(Exception e, String logId, String extra, int statusCode) {
            results.add(new Object[]{statusCode, e.getMessage()});
        }
    };

    @Before
    public void setUp() {
        ImTestSupport.start(null);
    }

    @After
    public void tearDown() throws Exception {
        // usePpeEnv is static, so it is reset here to keep the routing headers out of later tests.
        ImConfig.usePpeEnv = false;
        server.shutdown();
    }

    private void upload(String body, UploadCallback uploadCallback) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ImUploadHelper.uploadRequest(new UploadRequest(server.url("/upload").toString(), "application/x-test", data), uploadCallback);
    }

    @Test
    public void uploadPostsTheBytesAndReportsTheResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("echo"));
        upload("payload", callback);
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("payload", request.getBody().readUtf8());
        assertEquals("application/x-test", request.getHeader("Content-Type"));
        assertEquals("application/x-test", request.getHeader("Accept"));
        // Without usePpeEnv the environment header is absent; the content type is sent as both
        // Content-Type and Accept.
        assertNull(request.getHeader(ImUtils.HEADER_TT_ENV));
        assertArrayEquals(new Object[]{200, "OK", "echo"}, results.poll(5, SECONDS));
    }

    @Test
    public void ppeEnvAddsTheRoutingHeaders() throws Exception {
        ImConfig.usePpeEnv = true;
        server.enqueue(new MockResponse());
        upload("ppe", callback);
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals(ImUtils.PPE_IM_API_VALUE, request.getHeader(ImUtils.HEADER_TT_ENV));
        assertEquals(ImUtils.PPE_ENABLED_VALUE, request.getHeader(ImUtils.HEADER_USE_PPE));
    }

    @Test
    public void errorStatusAndUnreachableServerReachOnFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not read"));
        upload("missing", callback);
        // A 404 reaches onFailure with its status and the reason phrase as message, and the body
        // is not recorded.
        assertArrayEquals(new Object[]{404, "Client Error"}, results.poll(5, SECONDS));

        server.shutdown();
        upload("nobody", callback);
        // With the server down no response arrives, yet onFailure is called with status 400.
        assertEquals(400, results.poll(5, SECONDS)[0]);
    }

    @Test
    public void nullRequestOrCallbackIsDropped() throws Exception {
        // A null request sends nothing, since the server has no response queued yet for it to
        // take.
        ImUploadHelper.uploadRequest(null, callback);
        server.enqueue(new MockResponse());
        // A null callback still sends the request; takeRequest waits for it, so the next request
        // the server sees is "next".
        upload("dropped", null);
        server.takeRequest(5, SECONDS);
        server.enqueue(new MockResponse().setBody("after"));
        upload("next", callback);
        // Neither dropped call left a result, so the first one in the queue belongs to "next", and
        // index 2 is its body.
        assertEquals("after", results.poll(5, SECONDS)[2]);
    }
}
