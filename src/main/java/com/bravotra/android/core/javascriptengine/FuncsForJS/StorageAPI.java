/*
 * Gives WebView JavaScript typed key-value storage backed by the MFXStorage shared instance, which
 * each call fetches anew with the Context given at construction. For each of String, double, int,
 * long and boolean there are create, update, delete and read methods; create and update make the
 * same set call, so either one inserts or overwrites. Reads of absent keys return "", 0.0, 0, 0L
 * or false. Two string keys are special: readString serves them from bundled asset files before
 * consulting preferences.
 */
package com.bravotra.android.core.javascriptengine.FuncsForJS;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;

public class StorageAPI {

    /**
     * Context used for every MFXStorage and asset lookup; set once in the constructor.
     */
    private Context myContext = null;


    public StorageAPI(Context ctx) {
        myContext = ctx;
    }

    //shared prefs Storage
    @JavascriptInterface
    public void createString (String key, String value) {
        MFXStorage.sharedInstance(myContext).setPrefString(key, value);
    }
    @JavascriptInterface
    public void updateString (String key, String newValue) {
        MFXStorage.sharedInstance(myContext).setPrefString(key, newValue);
    }
    @JavascriptInterface
    public void deleteString (String key) {
        MFXStorage.sharedInstance(myContext).deletePrefString(key);
    }
    @JavascriptInterface
    public String readString (String key) {
        // Matched case-insensitively, then lowercased for the asset lookup, so "Tag.HTML" reads
        // asset "tag.html"; a null result from the assets falls back to whatever string is stored
        // under the key as written.
        if (key.equalsIgnoreCase("tag.html") || key.equalsIgnoreCase("player.html")) {
            String retFromFile = MFXUtils.readFileContentFromAssetsFolder(myContext, key.toLowerCase());
            if (retFromFile != null) {
                return retFromFile;
            } else {
                return MFXStorage.sharedInstance(myContext).getPrefString(key, "");
            }
        } else {
            return MFXStorage.sharedInstance(myContext).getPrefString(key, "");
        }
    }

    @JavascriptInterface
    public void createDouble (String key, double value) {
        MFXStorage.sharedInstance(myContext).setPrefDouble(key, value);
    }
    @JavascriptInterface
    public void updateDouble (String key, double newValue) {
        MFXStorage.sharedInstance(myContext).setPrefDouble(key, newValue);
    }
    @JavascriptInterface
    public void deleteDouble (String key) {
        MFXStorage.sharedInstance(myContext).deletePrefDouble(key);
    }
    @JavascriptInterface
    public double readDouble (String key) {
        // 0.0 is returned both for a stored zero and for a missing key, so JavaScript cannot tell
        // them apart.
        return MFXStorage.sharedInstance(myContext).getPrefDouble(key, 0.0);
    }

    @JavascriptInterface
    public void createInt (String key, int value) {
        MFXStorage.sharedInstance(myContext).setPrefInt(key, value);
    }
    @JavascriptInterface
    public void updateInt (String key, int newValue) {
        MFXStorage.sharedInstance(myContext).setPrefInt(key, newValue);
    }
    @JavascriptInterface
    public void deleteInt (String key) {
        MFXStorage.sharedInstance(myContext).deletePrefInt(key);
    }
    @JavascriptInterface
    public int readInt (String key) {
        return MFXStorage.sharedInstance(myContext).getPrefInt(key, 0);
    }

    @JavascriptInterface
    public void createLong (String key, long value) {
        MFXStorage.sharedInstance(myContext).setPrefLong(key, value);
    }
    @JavascriptInterface
    public void updateLong (String key, long newValue) {
        MFXStorage.sharedInstance(myContext).setPrefLong(key, newValue);
    }
    @JavascriptInterface
    public void deleteLong (String key) {
        MFXStorage.sharedInstance(myContext).deletePrefLong(key);
    }
    @JavascriptInterface
    public long readLong (String key) {
        return MFXStorage.sharedInstance(myContext).getPrefLong(key, 0L);
    }

    @JavascriptInterface
    public void createBool (String key, boolean value) {
        MFXStorage.sharedInstance(myContext).setPrefBool(key, value);
    }
    @JavascriptInterface
    public void updateBool (String key, boolean newValue) {
        MFXStorage.sharedInstance(myContext).setPrefBool(key, newValue);
    }
    @JavascriptInterface
    public void deleteBool (String key) {
        MFXStorage.sharedInstance(myContext).deletePrefBool(key);
    }
    @JavascriptInterface
    public boolean readBool (String key) {
        // As with the numeric reads, a missing key and a stored false both read as false.
        return MFXStorage.sharedInstance(myContext).getPrefBool(key, false);
    }

}
