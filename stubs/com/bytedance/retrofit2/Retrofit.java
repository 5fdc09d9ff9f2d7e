package com.bytedance.retrofit2;

import com.bytedance.retrofit2.mime.TypedByteArray;

import g.base.HttpHeader;
import g.base.HttpResponse;
import g.base.RawResponse;
import g.base.ResponseBody;
import g.base.RetrofitCallback;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the network library's Retrofit. create makes an API interface whose methods POST
 * their TypedByteArray to their String url (the base url when none is given) with their
 * HttpHeader list, through OkHttp on its background threads.
 */
public class Retrofit {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String baseUrl;

    public Retrofit(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        // Unlike Retrofit, which builds each request from the method's annotations, this proxy
        // ignores the method. Any String argument replaces the url, a List adds headers, and a
        // TypedByteArray makes the request a POST.
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            Request.Builder request = new Request.Builder().url(baseUrl);
            for (Object arg : args) {
                if (arg instanceof String) {
                    request.url((String) arg);
                } else if (arg instanceof List) {
                    for (Object header : (List<?>) arg) {
                        request.addHeader(((HttpHeader) header).getName(), ((HttpHeader) header).getValue());
                    }
                } else if (arg instanceof TypedByteArray) {
                    TypedByteArray body = (TypedByteArray) arg;
                    request.post(RequestBody.create(body.getBytes(), MediaType.parse(body.mimeType())));
                }
            }
            return new OkHttpCall(request.build());
        });
    }

    private static class OkHttpCall implements Call<ResponseBody> {
        private final Request request;

        OkHttpCall(Request request) {
            this.request = request;
        }

        @Override
        public void enqueue(RetrofitCallback<ResponseBody> callback) {
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    callback.onFailure(OkHttpCall.this, e);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    try (Response r = response) {
                        ResponseBody body = new ResponseBody(r.body().bytes());
                        callback.onResponse(OkHttpCall.this, new HttpResponse<>(new RawResponse(r.code(), r.message()), body));
                    }
                }
            });
        }
    }
}
