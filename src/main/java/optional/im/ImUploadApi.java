package optional.im;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.mime.TypedByteArray;

import g.base.HttpHeader;
import g.base.ResponseBody;

import java.util.List;

/**
 * The upload endpoint: posts the body to the url with the headers.
 */
public interface ImUploadApi {
    /**
     * The full target url comes with each call, not from the interface.
     */
    Call<ResponseBody> upload(String url, List<HttpHeader> headers, TypedByteArray body);
}
