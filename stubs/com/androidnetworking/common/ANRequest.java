// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: one HTTP
// request sent through OkHttp, synchronously or with the listener called on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private interface Conversion<T> {
        T convert(String body) throws Exception;
    }

    private final HttpUrl url;
    private final RequestBody body;
    private final Object tag;
    private volatile Call call;
    private volatile boolean cancelled;

    ANRequest(HttpUrl url, RequestBody body, Object tag) {
        this.url = url;
        this.body = body;
        this.tag = tag;
    }

    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (call != null) call.cancel();
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        try {
            return new ANResponse<>(read(newCall().execute(), JSONObject::new), null);
        } catch (IOException e) {
            return new ANResponse<>(null, failure(e));
        } catch (ANError e) {
            return new ANResponse<>(null, e);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsString(StringRequestListener listener) {
        enqueue(body -> body, listener::onResponse, listener::onError);
    }

    private Call newCall() throws IOException {
        if (url == null) throw new IOException("unexpected url");
        Request.Builder builder = new Request.Builder().url(loopback.Loopback.route(url.toString())).tag(tag);
        if (body != null) builder.post(body);
        call = AndroidNetworking.getClient().newCall(builder.build());
        if (cancelled) call.cancel();
        return call;
    }

    private ANError failure(IOException e) {
        return new ANError(0, cancelled || call != null && call.isCanceled()
                ? ANConstants.REQUEST_CANCELLED_ERROR : "connectionError", null, e);
    }

    private static <T> T read(Response response, Conversion<T> conversion) throws IOException, ANError {
        String text;
        try {
            text = response.body() != null ? response.body().string() : "";
        } finally {
            response.close();
        }
        if (!response.isSuccessful()) {
            throw new ANError(response.code(), "responseFromServerError", text, null);
        }
        try {
            return conversion.convert(text);
        } catch (Exception e) {
            throw new ANError(0, "parseError", text, e);
        }
    }

    private <T> void enqueue(Conversion<T> conversion, Consumer<T> onResponse, Consumer<ANError> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                ANError error = failure(e);
                main.post(() -> onError.accept(error));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    T result = read(response, conversion);
                    main.post(() -> onResponse.accept(result));
                } catch (IOException e) {
                    onFailure(c, e);
                } catch (ANError e) {
                    main.post(() -> onError.accept(e));
                }
            }
        };
        try {
            newCall().enqueue(callback);
        } catch (IOException e) {
            callback.onFailure(null, e);
        }
    }

    public static class GetRequestBuilder {
        private final HttpUrl.Builder url;
        private Object tag;

        public GetRequestBuilder(String url) {
            HttpUrl parsed = HttpUrl.parse(url);
            this.url = parsed != null ? parsed.newBuilder() : null;
        }

        public GetRequestBuilder addQueryParameter(String name, String value) {
            if (url != null) url.addQueryParameter(name, value);
            return this;
        }

        /**
         * The priority is ignored in this stub and requests run in OkHttp's dispatcher order,
         * unlike the library, which queues requests by priority in its own executor.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url != null ? url.build() : null, null, tag);
        }
    }

    public static class PostRequestBuilder {
        private final HttpUrl url;
        private RequestBody body = RequestBody.create(null, new byte[0]);
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = HttpUrl.parse(url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            return this;
        }

        /**
         * Ignored here as well, unlike the library, which orders requests by this priority.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, body, tag);
        }
    }
}
