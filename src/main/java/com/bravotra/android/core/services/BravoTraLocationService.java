/*
 * Collects device location fixes as JSON records in a process-wide buffer and reads one-off
 * last-known positions. A single shared instance first obtains a LocationManager through
 * initManager, and only when a location permission is granted. requestPassiveLocation subscribes
 * the instance to passive updates. Each update goes through onLocationChanged, is converted by
 * locationInJson and is appended to the static SyncJsonArray. Consumers read a copy with
 * getDataArray and clear the buffer with emptyData. getLocation and getLastLocationJson instead
 * read the cached fix, preferring GPS over network.
 */
package com.bravotra.android.core.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.utils.DateAndTimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so the same object that registers for updates is the one
 * passed to removeUpdates when stopping.
 */
public class BravoTraLocationService implements LocationListener {
    /**
     * Minimum time between passive updates in milliseconds: 1000 * 60 = 60000, one minute.
     */
    private static final int LOCATION_INTERVAL = 1000 * 60;
    /**
     * Minimum movement in metres before the platform delivers another passive update.
     */
    private static final float LOCATION_DISTANCE = 100f;
    private static final String TAG = "BravoTraLocationService";
    private static final String JSON_ID = "LocEv";
    private static BravoTraLocationService instance = null;
    private LocationManager locationManager;
    /**
     * Static, so every caller shares one buffer of location records. emptyData swaps this
     * reference rather than clearing the old array, so anyone still holding the previous array
     * keeps its contents.
     */
    static SyncJsonArray dataArray;

    private BravoTraLocationService() {
        dataArray = new SyncJsonArray();
    }

    /**
     * Creates the instance on first use, and that first call is also what creates the shared
     * buffer.
     */
    public static BravoTraLocationService getInstance() {
        if (instance == null) {
            instance = new BravoTraLocationService();
        }

        return instance;
    }

    /**
     * Leaves locationManager null when neither fine nor coarse permission is granted, so every
     * caller must null-check it afterwards. Once the manager is set, later calls return at once
     * and do not recheck permissions.
     */
    public void initManager(Context c) {

        try {

            if (locationManager != null) {
                return;
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

            }
        } catch (Exception ex) {
            DLog.e("UAM Loc Error", "Error on init location service: " + ex.getMessage());
        }
    }

    /**
     * Returns true if either coarse or fine permission is granted; it is false only when both are
     * denied.
     */
    public boolean hasPermission(Context c) {
        if (ContextCompat.checkSelfPermission(c.getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Uses the application context so the registration does not hold on to an Activity.
     */
    public void requestPassiveLocation(Context c) {
        final Context cApp = c.getApplicationContext();
        initManager(cApp);
        if (locationManager == null) {
            return;
        }

        // Requires fine permission here even though initManager accepts coarse, so with coarse
        // only the manager exists but no updates are requested.
        if (ContextCompat.checkSelfPermission(cApp, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Callbacks arrive on the main looper, so onLocationChanged runs on the UI thread.
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location == null) {
                return;
            }
            // A record is rejected only when it serialises to "{}", which happens if the very
            // first put failed. A partly filled record is still stored.
            JSONObject data = locationInJson(location);
            if (data != null && !data.toString().equals("{}")) {
                dataArray.put(data);
            }
        } catch (Exception e) {
            DLog.e(TAG, "onLocationChanged exception " + e.getLocalizedMessage());
        } catch (Throwable t) {
            DLog.e(TAG, "onLocationChanged throwable " + t.getLocalizedMessage());
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Safe to call before any request; it does nothing while no manager has been obtained.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public String getDataId() {
        return JSON_ID;
    }

    /**
     * Returns a reparsed copy, so changes to the result do not touch the buffer.
     */
    public JSONArray getDataArray() {
        return dataArray.getDataArray();
    }

    public boolean hasData() {
        if (dataArray != null && dataArray.hasData()) {
            return true;
        }

        return false;
    }

    /**
     * Locks the current array so a put already running on it completes, then replaces it with a
     * fresh one. Records put into the old array after the swap are lost.
     */
    public void emptyData() {
        synchronized (dataArray) {
            dataArray = new SyncJsonArray();
        }
    }

    /**
     * Returns null when no permission is granted, no provider is enabled, or no fix is cached.
     */
    public JSONObject getLastLocationJson(Context c) {
        Location loc = getLocation(c);
        return loc != null ? locationInJson(loc) : null;
    }

    /**
     * Builds a record such as
     * {"lat":..,"lon":..,"hAcc":..,"alt":..,"pro":"gps","spd":..,"uTm":..,"lTm":..}. Here uTm is
     * the time of building and lTm is the fix time. "dirc" is added only when the fix carries a
     * bearing.
     */
    private JSONObject locationInJson(Location location) {
        JSONObject data = new JSONObject();
        try {
            data.put("lat", location.getLatitude());
            data.put("lon", location.getLongitude());
            data.put("hAcc", location.getAccuracy());
            data.put("alt", location.getAltitude());
            data.put("pro", location.getProvider());
            data.put("spd", location.getSpeed());
            data.put("uTm", DateAndTimeUtils.getTimeFormat());
            data.put("lTm", DateAndTimeUtils.getTimeFormat(location.getTime()));
            if (location.hasBearing()) {
                data.put("dirc", location.getBearing());
            }
        } catch (JSONException e) {
            DLog.d("", "Error in location data: " + e.getLocalizedMessage());
        }

        return data;
    }

    /**
     * Reads cached fixes only and never triggers a new measurement. GPS is tried first; network is
     * used only if GPS is disabled or has no cached fix.
     */
    public Location getLocation(Context context) {
        Location location = null;
        try {

            initManager(context.getApplicationContext());
            if (locationManager == null) {
                return null;
            }
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                if (isGPSEnabled && locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (isNetworkEnabled && location == null) {
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return location;
    }

}
