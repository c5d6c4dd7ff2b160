package com.selrifen.v5.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback in the SDK's form: any HTTP reply goes to onSuccess, a failed call to
 * onFailure. NetworkOperator delivers both on the main thread.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    private final String tag;

    public CancelableCallback() {
        this("GamotaSDK");
    }

    public CancelableCallback(String tag) {
        this.tag = tag;
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFailure(Throwable error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.w(tag, "request failed: " + call.request().url(), t);
        onFailure(t);
    }
}
