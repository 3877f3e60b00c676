/*
 * Builds a new Retrofit client for MyPeopleApi on each call. It reads the static baseUrl at that
 * moment, converts bodies with Gson, and delivers callbacks on the main looper, so changing
 * baseUrl affects only clients built afterwards.
 */
package com.torrinia.mypeople.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of MyPeopleApi. Its callbacks run on the main thread, as
 * ControlerApi's callers expect.
 */
public class RestApiMAnager {
    /**
     * The app's server; a setting, pointed at the server in use.
     */
    public static String baseUrl = "http://localhost:8080/";

    public MyPeopleApi getMyPeopleApi() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        // Retrofit requires the base URL to end in "/", which is why every value given to baseUrl
        // keeps the trailing slash.
        return retrofit.create(MyPeopleApi.class);
    }
}
