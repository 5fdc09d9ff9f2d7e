package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;

/**
 * Stand-in for the SDK framework's network service, registered under META-INF/services.
 */
public interface IRetrofitService {
    Retrofit createNewRetrofit(String baseUrl);

    class Impl implements IRetrofitService {
        @Override
        public Retrofit createNewRetrofit(String baseUrl) {
            return new Retrofit(baseUrl);
        }
    }
}
