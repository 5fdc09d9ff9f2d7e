/*
 * Static helpers for the IM module. They read the language and country from services, convert JSON
 * and numbers without throwing, classify conversations, attach "shark" fields to a message's extra
 * map, and copy a content URI into the app cache. The shark helpers work in two layers.
 * addSharkExtras makes sure a map exists, then, only when ImConfig.sharkEnabled is set, calls
 * addSharkCommonParams for the sender-side keys and adds the receiver-side keys itself. Both fill
 * only absent keys, so values the caller set are kept. copyFileToSandbox uses getFileName for the
 * target name and copyStream to move the bytes.
 */
package optional.im;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.loccom.api.ILocationCommonService;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;
import com.bytedance.ttgame.sdk.module.location.model.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImUtils {

    /**
     * These header names and values are sent by ImUploadHelper when ImConfig.usePpeEnv is on.
     */
    public static final String HEADER_TT_ENV = "X-Tt-Env";
    public static final String PPE_IM_API_VALUE = "ppe_im_api";
    public static final String HEADER_USE_PPE = "x-use-ppe";
    public static final String PPE_ENABLED_VALUE = "1";
    /**
     * Chunk size that copyStream passes to copyStreamWithBuffer.
     */
    private static final int BUFFER_SIZE = 8024;

    /**
     * Delegates to the main internal service without a null check on the service.
     */
    public static String getCurrentLanguage2() {
        IMainInternalService service = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        return service.getCurrentLanguage();
    }

    /**
     * Prefers the location service's country code. When the service or its location info is
     * missing, it logs and falls back to the default locale's country, which can be an empty
     * string.
     */
    public static String getLocationCountry(Context context) {
        ILocationCommonService service = ModuleManager.INSTANCE.getService(ILocationCommonService.class);

        Location info = service == null ? null : service.getLocationInfo(context);
        if (info == null) {
            ImLogger.error("LocationCommon.getLocationInfoFromSp(context) == null");
            Locale locale = Locale.getDefault();
            return locale.getCountry();
        } else {
            return info.getCountryCode();
        }
    }

    /**
     * Serialises with the shared Gson instance; any failure is logged and yields "" instead of
     * throwing.
     */
    public static String toJsonSafe(Object model) {
        try {
            return JsonHelper.GSON.toJson(model);
        } catch (Exception e) {
            ImLogger.error("toJson failed:", e);
            return "";
        }
    }

    /**
     * Null, empty, non-numeric or out-of-range input all give 0, so 0 cannot be told apart from a
     * failure; for example, "42" gives 42 and "12a" gives 0.
     */
    public static long parseLongSafe(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rules as parseLongSafe for int: "3000000000" overflows int and therefore returns 0.
     */
    public static int parseIntSafe(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only conversation types 2 and 3 count as group conversations; a null conversation and every
     * other type give false.
     */
    public static boolean isGroupConversation(Conversation c) {
        if (c == null) {
            return false;
        }

        final int type = c.getConversationType();
        return type == 2
            || type == 3;
    }

    /**
     * Any parse exception is logged and mapped to -1, which callers must treat as an invalid uid.
     */
    public static long getUidFromConversationId(String conversationId) {
        try {
            return UidParser.parse(conversationId);
        } catch (Exception e) {
            ImLogger.error("getUidFromConversationId", e);
            return -1;
        }
    }

    /**
     * Builds a log label such as "cid:abc, uuid:u1"; a null message gives null.
     */
    public static String describeConversation(ImMessage msg) {
        if (msg == null) {
            return null;
        }

        return "cid:" + msg.getConversationId()
            + ", uuid:" + msg.getUuid();
    }

    /**
     * Always returns a non-null map: the one passed in, or a new HashMap when it is null. When
     * shark is disabled nothing is added. For example, with an empty map, PEER type, role "r1" and
     * open id null, the result holds the five common keys, type "203" and role "r1", but no
     * open-id key.
     */
    public static Map<String, String> addSharkExtras(Map<String, String> extra, int sharkMsgType, String sharkReceiverRoleId, String sharkReceiverOpenId) {

        if (extra == null) {
            extra = new HashMap<>();
        }

        if (!ImConfig.sharkEnabled) {
            return extra;
        }

        // When enabled, addSharkCommonParams fills extra in place.
        ImUtils.addSharkCommonParams(extra);

        // An existing message type is kept. Otherwise PEER maps to 203, BROADCAST to 202, and
        // TEMPORARY and STRANGER to 201; any other type adds nothing.
        if (!extra.containsKey("a:im_shark_msg_type")) {

            String sharkMsgTypeStr = null;
            if (sharkMsgType == ImConstants.SharkMsgType.PEER) {
                sharkMsgTypeStr = "203";//点对点发消息
            } else if (sharkMsgType == ImConstants.SharkMsgType.BROADCAST) {
                sharkMsgTypeStr = "202";//广播
            } else if (sharkMsgType == ImConstants.SharkMsgType.TEMPORARY
                || sharkMsgType == ImConstants.SharkMsgType.STRANGER) {
                sharkMsgTypeStr = "201";//陌生人发消息
            }

            if (sharkMsgTypeStr != null) {
                extra.put("a:im_shark_msg_type", sharkMsgTypeStr);
            }

        }

        // Receiver ids are added only when non-null and not already present.
        if (!extra.containsKey("a:im_shark_recv_role_id")) {
            if (sharkReceiverRoleId != null) {
                extra.put("a:im_shark_recv_role_id", sharkReceiverRoleId);
            }
        }

        if (!extra.containsKey("a:im_shark_recv_open_id")) {
            if (sharkReceiverOpenId != null) {
                extra.put("a:im_shark_recv_open_id", sharkReceiverOpenId);
            }
        }

        return extra;
    }

    /**
     * Unlike addSharkExtras, it checks the flag before creating a map, so a null input with shark
     * disabled returns null. Otherwise it fills the five sender-side keys only where they are
     * absent. The values may themselves be null if their sources return null.
     */
    public static Map<String, String> addSharkCommonParams(Map<String, String> extra) {

        if (!ImConfig.sharkEnabled) {
            return extra;
        }

        if (extra == null) {
            extra = new HashMap<>();
        }

        if (!extra.containsKey("a:im_shark_sender_open_id")) {
            extra.put("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId());
        }

        if (!extra.containsKey("a:im_shark_server_id")) {
            extra.put("a:im_shark_server_id", ImConfig.serverId);
        }

        if (!extra.containsKey("a:im_shark_sender_role_id")) {
            extra.put("a:im_shark_sender_role_id", ImConfig.roleId);
        }

        if (!extra.containsKey("a:im_shark_language_code")) {
            extra.put("a:im_shark_language_code", getCurrentLanguage2());
        }

        if (!extra.containsKey("a:im_shark_region_iso")) {
            // The region goes through getLocationCountry using the context held by MsgSyncManager,
            // so it can end up as the default locale's country.
            extra.put("a:im_shark_region_iso", getLocationCountry(MsgSyncManager.getInstance().getContext()));
        }

        return extra;
    }

    /**
     * Get the file name by parsing uri address
     */
    public static String getFileName(Context context, Uri uri) {
        // Time-based fallback name, kept when the query returns no cursor or throws.
        String fileName = "tmp_" + System.currentTimeMillis();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                // If the display-name column is missing (index -1) or the cursor is empty,
                // getString throws, the error is logged and the fallback name is kept; a null
                // display name is returned as null.
                int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                c.moveToFirst();
                fileName = c.getString(nameIndex);
            }
        } catch (Exception e) {
            ImLogger.error("getFileName", e);
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileName;
    }

    public static long copyStream(
        InputStream is, OutputStream os) throws IOException {
        return copyStreamWithBuffer(is, os, BUFFER_SIZE);
    }

    /**
     * Copies until end of stream and returns the number of bytes copied. Neither stream is closed
     * here; that stays with the caller.
     */
    public static long copyStreamWithBuffer(InputStream is, OutputStream os, int bufferSize) throws IOException {
        int length;
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        while (-1 != (length = is.read(buffer))) {
            os.write(buffer, 0, length);
            total += length;
        }
        return total;
    }

    //复制文件到app内部缓存
    public static String copyFileToSandbox(Context context, Uri uri) {
        // Returns null for null input, when no descriptor is opened, or on any error; otherwise it
        // returns the path of the copy in the cache directory.
        if (context == null || uri == null) {
            return null;
        }

        String destFilePath = null;

        String fileName = getFileName(context, uri);

        // try-with-resources closes the descriptor after the inner file streams have been closed.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {

            if (pfd != null) {
                // new file; keep only the last path segment so the copy stays inside the cache dir
                File destFile = new File(context.getCacheDir(), new File(fileName).getName());
                // FileOutputStream overwrites any existing cache file with the same name.
                try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                     FileOutputStream fos = new FileOutputStream(destFile)) {
                    copyStream(fis, fos);
                }

                // The path is set only after the copy finishes, so a failed copy returns null even
                // if a partial file was written.
                destFilePath = destFile.getPath();
            }
        } catch (Exception e) {
            ImLogger.error("copyFileToSandbox", e);
            e.printStackTrace();
        }

        return destFilePath;
    }
}
