/*
 * Tests ImUtils helpers under Robolectric: addSharkExtras and addSharkCommonParams with shark on
 * and off, the conversation and parse helpers, and the import of a content URI into the cache dir.
 * setUp starts the module without a socket address and turns shark on with fixed server and role
 * ids; tearDown turns shark off again. FilesProvider is a minimal content provider, registered
 * under the authority im.files, that serves files from the app's files dir. It keeps the last
 * descriptor it opened so the test can check that ImUtils closed it.
 */
package optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;

import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Serves the files of the app's files dir, each with the display name "dir/" + its name.
     */
    public static class FilesProvider extends ContentProvider {
        /**
         * Static so the test can reach the descriptor that was opened inside ImUtils; it holds
         * only the last one.
         */
        static ParcelFileDescriptor opened;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // getFileName returns this prefixed name, while the copy is written as the cache dir
            // plus "a.txt" alone.
            cursor.addRow(new Object[]{"dir/" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
            return opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ImTestSupport.start(null);
        ImConfig.sharkEnabled = true;
        ImConfig.serverId = "server1";
        ImConfig.roleId = "role1";
    }

    @After
    public void tearDown() {
        ImConfig.sharkEnabled = false;
    }

    @Test
    public void sharkExtrasFillTheSenderTypeAndReceiverAndKeepCallerKeys() {
        // The network country "fr" comes back upper-cased as the region code "FR".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        // For PEER the map holds the sender's open id, server and role ids, language, region,
        // message type 203 and the receiver's role and open ids: eight keys in all.
        assertEquals(Map.of("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId(),
            "a:im_shark_server_id", "server1",
            "a:im_shark_sender_role_id", "role1",
            "a:im_shark_language_code", Locale.getDefault().getLanguage(),
            "a:im_shark_region_iso", "FR",
            "a:im_shark_msg_type", "203",
            "a:im_shark_recv_role_id", "role2",
            "a:im_shark_recv_open_id", "open2"), ImUtils.addSharkExtras(null, ImConstants.SharkMsgType.PEER, "role2", "open2"));
        // BROADCAST maps to 202 and TEMPORARY to 201, and an unknown type such as 99 adds no type
        // key at all.
        assertEquals("202", ImUtils.addSharkExtras(null, ImConstants.SharkMsgType.BROADCAST, null, null).get("a:im_shark_msg_type"));
        assertEquals("201", ImUtils.addSharkExtras(null, ImConstants.SharkMsgType.TEMPORARY, null, null).get("a:im_shark_msg_type"));
        assertFalse(ImUtils.addSharkExtras(null, 99, null, null).containsKey("a:im_shark_msg_type"));

        // With an empty network country the region falls back to the default locale's country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("");
        // A mutable map with a caller key shows that an existing key is kept, not overwritten by
        // the receiver id.
        Map<String, String> given = new HashMap<>(Collections.singletonMap("a:im_shark_recv_open_id", "kept"));
        Map<String, String> stranger = ImUtils.addSharkExtras(given, ImConstants.SharkMsgType.STRANGER, "role3", "open3");
        assertEquals("kept", stranger.get("a:im_shark_recv_open_id"));
        // STRANGER maps to 201, like TEMPORARY.
        assertEquals("201", stranger.get("a:im_shark_msg_type"));
        assertEquals(Locale.getDefault().getCountry(), stranger.get("a:im_shark_region_iso"));
    }

    @Test
    public void sharkDisabledLeavesTheMapAsItIs() {
        ImConfig.sharkEnabled = false;
        Map<String, String> given = new HashMap<>();
        // With shark off the given map comes back as the same object, unchanged, and a null map
        // gives an empty one.
        assertSame(given, ImUtils.addSharkExtras(given, ImConstants.SharkMsgType.PEER, "role2", "open2"));
        assertTrue(given.isEmpty());
        assertEquals(Collections.emptyMap(), ImUtils.addSharkExtras(null, ImConstants.SharkMsgType.PEER, null, null));
        // addSharkCommonParams returns null for null while shark is off.
        assertNull(ImUtils.addSharkCommonParams(null));
    }

    @Test
    public void conversationHelpers() {
        assertFalse(ImUtils.isGroupConversation(null));
        // Type 1 is not a group and types 2 and 3 are; a null conversation counts as no group.
        assertFalse(ImUtils.isGroupConversation(new Conversation(1)));
        assertTrue(ImUtils.isGroupConversation(new Conversation(2)));
        assertTrue(ImUtils.isGroupConversation(new Conversation(3)));
        // The uid is the last ':'-separated part: "0:1:42:7" gives 7, a bare "123" gives 123, and
        // a non-numeric tail gives -1 instead of throwing.
        assertEquals(7, ImUtils.getUidFromConversationId("0:1:42:7"));
        assertEquals(123, ImUtils.getUidFromConversationId("123"));
        assertEquals(-1, ImUtils.getUidFromConversationId("0:1:abc"));
        assertEquals("cid:0:1:7, uuid:u1", ImUtils.describeConversation(new ImMessage("0:1:7", "u1")));
        // Gson writes the fields in declaration order; Gson rejects NaN by default, and toJsonSafe
        // turns that into an empty string.
        assertEquals("{\"conversationId\":\"0:1:7\",\"uuid\":\"u1\"}", ImUtils.toJsonSafe(new ImMessage("0:1:7", "u1")));
        assertEquals("", ImUtils.toJsonSafe(Double.NaN));
    }

    @Test
    public void parsingGivesZeroForBadInput() {
        // Empty text, a trailing letter and one above Long.MAX_VALUE all give 0; parseIntSafe
        // likewise gives 0 for one above Integer.MAX_VALUE, but parses a sign.
        assertEquals(42, ImUtils.parseLongSafe("42"));
        assertEquals(0, ImUtils.parseLongSafe(""));
        assertEquals(0, ImUtils.parseLongSafe("4x"));
        assertEquals(0, ImUtils.parseLongSafe("9223372036854775808"));
        assertEquals(-5, ImUtils.parseIntSafe("-5"));
        assertEquals(0, ImUtils.parseIntSafe("2147483648"));
    }

    @Test
    public void fileImportCopiesIntoTheCacheDirUnderTheDisplayName() throws Exception {
        Robolectric.setupContentProvider(FilesProvider.class, "im.files");
        Files.write(new File(app.getFilesDir(), "a.txt").toPath(), "first".getBytes());
        Uri uri = Uri.parse("content://im.files/a.txt");
        assertEquals("dir/a.txt", ImUtils.getFileName(app, uri));
        String copy = ImUtils.copyFileToSandbox(app, uri);
        assertEquals(new File(app.getCacheDir(), "a.txt").getPath(), copy);
        assertEquals("first", new String(Files.readAllBytes(new File(copy).toPath())));
        // The descriptor the provider opened is no longer valid, so the copy closed it.
        assertFalse(FilesProvider.opened.getFileDescriptor().valid());

        // An authority with no provider gives a generated name starting with "tmp_" instead of
        // failing.
        assertTrue(ImUtils.getFileName(app, Uri.parse("content://nobody/b.txt")).startsWith("tmp_"));
        // A null context or URI gives null instead of a path.
        assertNull(ImUtils.copyFileToSandbox(null, uri));
        assertNull(ImUtils.copyFileToSandbox(app, null));
    }
}
