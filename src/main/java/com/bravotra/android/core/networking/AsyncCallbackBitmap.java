package com.bravotra.android.core.networking;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/**
 * The answer to BravoTraRequest.getBitmap, on the main thread: the decoded image, or the error.
 */
public interface AsyncCallbackBitmap {
    /**
     * bitmap is not null here; a body that doesn't decode goes to onError.
     */
    void onComplete(int responseCode, Bitmap bitmap, Map<String, List<String>> headers);

    void onError(Exception e);
}
