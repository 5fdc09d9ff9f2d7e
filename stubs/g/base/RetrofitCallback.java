package g.base;

import com.bytedance.retrofit2.Call;

/**
 * Stand-in for the network library's callback of an enqueued call.
 */
public interface RetrofitCallback<T> {
    void onResponse(Call<T> call, HttpResponse<T> response);

    void onAsyncResponse(Call<T> call, HttpResponse<T> response);

    void onFailure(Call<T> call, Throwable t);

    void onPreRequest(RequestInfo info);
}
