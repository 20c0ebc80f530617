/*
 * Holds one Volley RequestQueue behind a shared instance, built from the Context of the first
 * sharedInstance call. Each StartVolleyRequest overload tags the request with the Context it was
 * given, sets the same retry policy and enqueues it. CancelVolleyRequests then drops the queued
 * requests whose tag is that same Context object. serverURL rewrites a fixed URL onto an override
 * server read from a system property.
 */
package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class Networking {

    // region private vars
    private static Networking instance;
    private RequestQueue mRequestQueue;
    // endregion

    private Networking(Context ctx) {
        mRequestQueue = Volley.newRequestQueue(ctx);
    }

    public static Networking sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new Networking(ctx);
        }

        return instance;
    }

    /**
     * The setting "bravotra.server", a JVM system property such as http://127.0.0.1:8080, takes the
     * place of the scheme and host of the SDK's fixed server URLs; unset, they stand.
     */
    public static String serverURL(String url) {
        String server = System.getProperty("bravotra.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        return server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    public RequestQueue getRequestQueue() {

        return mRequestQueue;
    }



    /**
     * Volley matches the tag by identity, so pass the very Context object used when starting the
     * requests.
     */
    public void CancelVolleyRequests(Context ctx) {
        getRequestQueue().cancelAll(ctx);
    }

    public void StartVolleyRequest(Context ctx, StringRequest strRequest) {
        //send request
        strRequest.setTag(ctx);
        // Volley starts with a 3000 ms timeout and adds timeout × 2 on each retry, so up to three
        // attempts are made, with timeouts of 3000, 9000 and 27000 ms.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2));
        getRequestQueue().add(strRequest);
    }

    public void StartVolleyRequest(Context ctx, JsonArrayRequest jsonRequest) {
        //send request
        jsonRequest.setTag(ctx);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2));
        getRequestQueue().add(jsonRequest);
    }

    public void StartVolleyRequest(Context ctx, JsonObjectRequest jsonRequest) {
        //send request
        jsonRequest.setTag(ctx);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2));
        getRequestQueue().add(jsonRequest);
    }

}
