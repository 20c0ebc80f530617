/*
 * A request is set up with its URL, headers and an optional JSON body, then get, post or getBitmap
 * hands it to send, which runs the whole exchange as one task on a thread pool that every request
 * shares. The worker opens the connection, writes the body, reads the status and the full body,
 * and posts at most one outcome to the main looper: text to an AsyncCallback, a decoded image to
 * an AsyncCallbackBitmap, or the exception to whichever callback was given.
 */
package com.bravotra.android.core.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bravotra.android.core.MFXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One HTTP request for trackers, images and reports, made off the main thread; its callback runs
 * on the main thread. A status of 400 or more is an error.
 */
public class BravoTraRequest {

    /**
     * Used for both the connect and the read timeout, so a silent server fails each phase after 10
     * s and the timeout reaches onError.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so requests run at once rather
     * than queueing.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final String mUrl;
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * Null means post sends no body.
     */
    private JSONObject mData = null;

    public BravoTraRequest(String url) {
        mUrl = url;
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * The JSON body that post sends.
     */
    public void setData(JSONObject data) {
        mData = data;
    }

    /**
     * cb may be null, to fire and forget.
     */
    public void get(final AsyncCallback cb) {
        send("GET", cb, null);
    }

    public void post(final AsyncCallback cb) {
        send("POST", cb, null);
    }

    public void getBitmap(final AsyncCallbackBitmap cb) {
        // Only the bitmap callback is passed, which makes send decode the body as an image instead
        // of text.
        send("GET", null, cb);
    }

    private void send(final String method, final AsyncCallback cb, final AsyncCallbackBitmap bitmapCb) {
        // Bound to the main looper, not the caller's, so results arrive on the main thread
        // whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod(method);
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // The body goes out only on POST; data set on a GET is ignored. setDoOutput
                    // must come before getOutputStream.
                    if (mData != null && method.equals("POST")) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(mData.toString().getBytes("UTF-8"));
                        out.close();
                    }

                    final int code = conn.getResponseCode();
                    final Map<String, List<String>> headers = conn.getHeaderFields();
                    // For example a 404 becomes an IOException here and goes through the catch
                    // below to onError, so onComplete never sees an error status.
                    if (code >= 400) {
                        throw new IOException("HTTP " + code + " from " + mUrl);
                    }
                    InputStream in = conn.getInputStream();
                    final byte[] body = MFXUtils.readAll(in);
                    in.close();
                    conn.disconnect();

                    if (bitmapCb != null) {
                        // decodeByteArray gives null for bytes that are no decodable image, an
                        // empty body included; that becomes an error too.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                        if (bitmap == null) {
                            throw new IOException("No image at " + mUrl);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bitmapCb.onComplete(code, bitmap, headers);
                            }
                        });
                    } else if (cb != null) {
                        // The text is always decoded as UTF-8, whatever charset the response
                        // declares.
                        final String text = new String(body, "UTF-8");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onComplete(code, text, headers);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any failure on the way, a bad URL, a timeout, an error status or a failed
                    // decode, lands here; with no callback it is dropped.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmapCb != null) {
                                bitmapCb.onError(e);
                            } else if (cb != null) {
                                cb.onError(e);
                            }
                        }
                    });
                }
            }
        });
    }
}
