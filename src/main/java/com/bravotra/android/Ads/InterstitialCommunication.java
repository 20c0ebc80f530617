package com.bravotra.android.Ads;

/**
 * Holds the internal interstitial listener shared with "InterstitialActivity".
 */

public class InterstitialCommunication {

    /**
     * Created lazily on first getInstance().
     */
    private static InterstitialCommunication mInstance = null;
    /**
     * Static, so only one internal listener exists at a time; registering replaces the previous
     * one.
     */
    private static InterstitialInner.InternalListener internal_listener;

    // Private ctor of singleton object.
    private InterstitialCommunication() {
    }

    /**
     * Get or create single instance object.
     */
    public static InterstitialCommunication getInstance() {
        if (mInstance == null) {
            mInstance = new InterstitialCommunication();
        }
        return mInstance;
    }

    void registerInternalListener(InterstitialInner.InternalListener listener) {
        internal_listener = listener;
    }

    public InterstitialInner.InternalListener getInternalListener() {
        return internal_listener;
    }

    void unregisterInternalListener() {
        internal_listener = null;
    }
}
