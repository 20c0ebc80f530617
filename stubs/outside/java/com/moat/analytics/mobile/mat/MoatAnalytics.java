package com.moat.analytics.mobile.mat;

import android.app.Application;

/**
 * Stand-in for the Moat ad-measurement SDK (not served here): starting it only keeps the options,
 * no measurement is made.
 */
public class MoatAnalytics {
    private static final MoatAnalytics instance = new MoatAnalytics();
    private MoatOptions options = null;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
    }
}
