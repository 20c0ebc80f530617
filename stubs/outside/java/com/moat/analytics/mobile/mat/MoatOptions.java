package com.moat.analytics.mobile.mat;

/**
 * Stand-in for the Moat ad-measurement SDK (not served here): the options the SDK sets.
 */
public class MoatOptions {
    public boolean disableAdIdCollection = false;
    public boolean disableLocationServices = false;
}
