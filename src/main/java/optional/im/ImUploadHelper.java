/*
 * Uploads a byte payload to a URL asynchronously and reports the result through an UploadCallback.
 * uploadRequest builds a Retrofit service based at the request URL through the module manager's
 * IRetrofitService, adds headers, and enqueues the call. The anonymous RetrofitCallback sorts the
 * outcome. A non-success raw status goes to onFailure. A success becomes an ImLogEvent built from
 * the status, the reason and the body bytes read by readResponseBytes. Transport failures and
 * responses without a raw part reach onFailure with status 400.
 */
package optional.im;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;

import g.base.HttpHeader;
import g.base.HttpResponse;
import g.base.RawResponse;
import g.base.RequestInfo;
import g.base.ResponseBody;
import g.base.RetrofitCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImUploadHelper {

    private static final String TAG = ImUploadHelper.class.getSimpleName();

    /**
     * A null request returns without any callback being notified.
     */
    public static void uploadRequest(UploadRequest uploadRequest, UploadCallback uploadCallback) {
        if (uploadRequest == null) {
            return;
        }

        // The Retrofit instance is based at the request URL, and the same URL is passed to upload
        // again as the call target.
        ImUploadApi
            uploadApi = ModuleManager.INSTANCE.getService(IRetrofitService.class)
            .createNewRetrofit(uploadRequest.getUrl())
            .create(ImUploadApi.class);

        List<HttpHeader> headers = new ArrayList<>();
        // Accept carries the request's content type, the same type used for the TypedByteArray
        // body below.
        headers.add(new HttpHeader("Accept", uploadRequest.getContentType()));

        // Both environment headers are added together, and only when ImConfig.usePpeEnv is set.
        if (ImConfig.usePpeEnv) {
            headers.add(new HttpHeader(ImUtils.HEADER_TT_ENV, ImUtils.PPE_IM_API_VALUE));
            headers.add(new HttpHeader(ImUtils.HEADER_USE_PPE, ImUtils.PPE_ENABLED_VALUE));
        }

        Call<ResponseBody> call = uploadApi.upload(
            uploadRequest.getUrl(),
            headers,
            new TypedByteArray(uploadRequest.getContentType(), uploadRequest.getData())
        );

        // enqueue is asynchronous, so uploadRequest returns before any of these callbacks runs.
        call.enqueue(new RetrofitCallback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, HttpResponse<ResponseBody> response) {
                // With no callback the response is dropped and its body is never read.
                if (uploadCallback == null) {
                    return;
                }

                if (response != null && response.raw() != null) {
                    RawResponse raw = response.raw();
                    // A non-success status is reported with the raw reason as the exception
                    // message and the real status code.
                    if (!raw.isSuccessful()) {
                        Exception error = new Exception(raw.getReason());
                        uploadCallback.onFailure(error, "", "", raw.getStatus());
                        return;
                    }

                    // bytes is null when the body is absent or reading fails; onSuccess still
                    // fires in that case.
                    byte[] bytes = readResponseBytes(response.body());
                    ImLogEvent result = new ImLogEvent.Builder()
                        .statusCode(raw.getStatus())
                        .reason(raw.getReason())
                        .data(bytes)
                        .build();

                    uploadCallback.onSuccess(result, "", "", raw.getStatus());
                } else {
                    // A missing response or raw response is routed through onFailure with a null
                    // throwable, so the caller gets status 400 and an Exception with no cause.
                    onFailure(call, null);
                }
            }

            @Override
            public void onAsyncResponse(Call<ResponseBody> call, HttpResponse<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (uploadCallback != null) {
                    // Status 400 is used for every transport-level failure, whatever the cause.
                    uploadCallback.onFailure(new Exception(t), "", "", 400);
                }
            }

            @Override
            public void onPreRequest(RequestInfo e) {
            }
        });
    }

    /**
     * Reads the whole body stream into memory in 1024-byte chunks. It returns null for a null
     * body, and it logs any read error and returns null.
     */
    private static byte[] readResponseBytes(ResponseBody body) {
        if (body == null) {
            return null;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            byte[] buffer = new byte[1024];
            int len;
            inputStream = body.in();
            outputStream = new ByteArrayOutputStream();
            while (-1 != (len = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            ImLogger.error(TAG, e);

        } finally {
            // Each stream is closed in its own try, output first, so a failure closing one does
            // not skip the other.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


}
