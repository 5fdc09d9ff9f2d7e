package com.bytedance.retrofit2;

import g.base.RetrofitCallback;

/**
 * Stand-in for the network library's call: enqueue runs it on a background thread.
 */
public interface Call<T> {
    void enqueue(RetrofitCallback<T> callback);
}
