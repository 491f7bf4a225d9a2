/*
 * Retrofit interface for the catalogue endpoint, together with a factory that builds an
 * implementation. Gson turns the JSON into ResponseStickersList, and callbacks from enqueued calls
 * are posted to the main thread.
 */
package com.fenvelio.westickers.webapi;

import android.os.Handler;
import android.os.Looper;

import com.fenvelio.model.ResponseStickersList;
import com.fenvelio.utils.Utility;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The catalogue server's API, at Utility.IMAGE_PATH.
 */
public interface PetesFreshApiService {

    /**
     * A relative path, resolved against the base URL.
     */
    @GET("stickers.json")
    Call<ResponseStickersList> getStickerList();

    /**
     * Builds a new Retrofit instance on every call; Retrofit rejects a base URL that does not end
     * in a slash.
     */
    static PetesFreshApiService getService() {
        return new Retrofit.Builder()
                .baseUrl(Utility.IMAGE_PATH)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch the screens, so they run on the main thread.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Each callback runs after the work already queued on the main looper.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build()
                .create(PetesFreshApiService.class);
    }
}
