package com.moat.analytics.mobile.mat;

/**
 * Stand-in for the Moat ad-measurement SDK (not served here): a tracker's state callbacks.
 */
public interface TrackerListener {
    void onTrackingStarted(String message);

    void onTrackingFailedToStart(String message);

    void onTrackingStopped(String message);
}
