package com.bravotra.android.core.networking;

import java.util.List;
import java.util.Map;

/**
 * The answer to a BravoTraRequest, on the main thread: the status, the body as text and the
 * headers, or the error.
 */
public interface AsyncCallback {
    /**
     * From BravoTraRequest, response is a String holding the UTF-8 decoded body.
     */
    void onComplete(int responseCode, Object response, Map<String, List<String>> headers);

    void onError(Exception e);
}
