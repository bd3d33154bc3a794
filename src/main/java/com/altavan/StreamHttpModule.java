/*
 * Streams the body of an HTTP POST to JavaScript line by line. postStream gives each request an id
 * from requestIdCounter and resolves the promise with that id at once. A worker thread then runs
 * the call and emits a stream_chunk event for each non-blank line, followed by stream_done or
 * stream_error. activeCalls maps ids to calls and is shared between the worker and cancelRequest,
 * so JS can cancel a stream by id; a cancelled stream normally ends without an error event.
 */
package com.altavan;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import okio.BufferedSource;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@ReactModule(name = "StreamHttpModule")
public class StreamHttpModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * One client is shared by all requests; the 120 s read timeout applies to each read, so a
     * stream stays open as long as data keeps arriving within that gap.
     */
    private final OkHttpClient client;
    /**
     * A concurrent map, because entries are added on the bridge thread and removed on worker
     * threads or by cancelRequest.
     */
    private final ConcurrentHashMap<Integer, Call> activeCalls = new ConcurrentHashMap<>();
    private final AtomicInteger requestIdCounter = new AtomicInteger(0);

    public StreamHttpModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        // 配置 OkHttp 客户端的超时时间
        this.client = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public String getName() {
        return "StreamHttpModule";
    }

    private void emit(String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendChunk(int requestId, String chunk) {
        WritableMap params = Arguments.createMap();
        params.putInt("requestId", requestId);
        params.putString("line", chunk);
        emit("stream_chunk", params);
    }

    private void sendDone(int requestId) {
        WritableMap params = Arguments.createMap();
        params.putInt("requestId", requestId);
        emit("stream_done", params);
    }

    private void sendError(int requestId, String message) {
        WritableMap params = Arguments.createMap();
        params.putInt("requestId", requestId);
        params.putString("message", message);
        emit("stream_error", params);
    }

    @ReactMethod
    public void postStream(String url, String jsonBody, ReadableMap headers, int timeoutMs, Promise promise) {
        // Ids start at 1 and increase for the life of the module; JS uses them to match events to
        // requests.
        int requestId = requestIdCounter.incrementAndGet();

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, MediaType.parse("application/json; charset=UTF-8")));

        // Set before the caller's headers, so a caller-supplied Accept replaces it; header()
        // overwrites rather than appends.
        requestBuilder.header("Accept", "application/json, text/plain, */*");

        if (headers != null) {
            ReadableMapKeySetIterator it = headers.keySetIterator();
            while (it.hasNextKey()) {
                String key = it.nextKey();
                String value = headers.getString(key);
                requestBuilder.header(key, value);
            }
        }

        Call call = client.newCall(requestBuilder.build());
        // Stored before the promise resolves, so a cancelRequest issued as soon as JS has the id
        // finds the call.
        activeCalls.put(requestId, call);

        // 立即 resolve 返回 requestId
        promise.resolve(requestId);

        new Thread(() -> {
            try {
                // 这是一个耗时操作，在子线程执行
                try (Response response = call.execute()) {
                    // A non-2xx status emits stream_error and no stream_done, and the body is not
                    // read.
                    if (!response.isSuccessful()) {
                        sendError(requestId, "HTTP " + response.code() + ": " + response.message());
                        return;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        sendError(requestId, "Empty response body");
                        return;
                    }

                    // 逐行读取响应体
                    BufferedSource source = body.source();
                    while (!source.exhausted()) {
                        // readUtf8Line also returns a final line that has no trailing newline.
                        // Blank lines, such as the separators between server-sent event records,
                        // are skipped, while non-blank lines are sent untrimmed.
                        String line = source.readUtf8Line();
                        if (line == null) break;
                        if (!line.trim().isEmpty()) {
                            sendChunk(requestId, line);
                        }
                    }

                    sendDone(requestId);
                }
            } catch (IOException e) {
                // Cancelling makes execute or the read throw an IOException, and that case stays
                // silent because the cancel came from JS.
                if (call.isCanceled()) {
                    // 被取消，不发送错误事件
                } else {
                    sendError(requestId, e.getMessage() != null ? e.getMessage() : "IO Error");
                }
            } finally {
                // Removes the entry on every exit path, so the map only holds running calls.
                activeCalls.remove(requestId);
            }
        }).start();
    }

    @ReactMethod
    public void cancelRequest(int requestId) {
        // Unknown or finished ids are ignored.
        Call call = activeCalls.remove(requestId);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * 添加事件监听器（空实现）
     *
     * @param eventName 事件名称
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * 移除事件监听器（空实现）
     *
     * @param count 移除的监听器数量
     */
    @ReactMethod
    public void removeListeners(int count) {
    }
}
