// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: builds
// requests that go out through the OkHttpClient given to initialize.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.interfaces.Parser;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();
    private static Parser.Factory parserFactory;

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static void setParserFactory(Parser.Factory factory) {
        parserFactory = factory;
    }

    public static Parser.Factory getParserFactory() {
        return parserFactory;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    /** Cancels every queued or running request built with this tag. */
    public static void forceCancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
