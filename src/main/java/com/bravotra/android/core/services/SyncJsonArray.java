/*
 * Provides a JSONArray whose append, emptiness check, snapshot and clear run under the array's own
 * lock, so a listener thread can append while another thread reads.
 */
package com.bravotra.android.core.services;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

class SyncJsonArray extends JSONArray {

    /**
     * The snapshot is taken under the lock as a string and reparsed outside it. If parsing fails,
     * an empty array is returned instead of an exception.
     */
    public JSONArray getDataArray() {

        String helper = "";
        synchronized (this) {
            helper = SyncJsonArray.this.toString();
        }
        JSONArray tmp;
        try {
            tmp = new JSONArray(helper);
        } catch (JSONException e) {
            tmp = new JSONArray();
        }
        return tmp;
    }

    public boolean hasData() {
        synchronized (this) {
            return SyncJsonArray.this.length() > 0;
        }
    }

    @Override
    public JSONArray put(Object value) {
        synchronized (this) {
            return super.put(value);
        }
    }
    /**
     * Does nothing below API 19, because JSONArray.remove is only called on KitKat and later.
     */
    public void emptyData() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            synchronized (this) {
                while(SyncJsonArray.this.length()>0)
                    super.remove(0);
            }
        }

    }
}
