package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bravotra.android.core.gdpr.GDPRConsentString;
import com.bravotra.android.core.gdpr.GDPRParams;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.services.BravoTraLocationService;
import com.bravotra.android.core.utils.DateAndTimeUtils;

/**
 * The SDK's key-value store, one preferences file. The controller script reads and writes the same
 * store through StorageAPI, so the values set here are what it sees of the app, the device and the
 * ad being loaded.
 */
public class MFXStorage {

    private static final String PREFS_NAME = "BravotraSDKStorage";

    private static MFXStorage instance = null;

    private final SharedPreferences mPrefs;

    private MFXStorage(Context ctx) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One store per process. Only the first caller's context opens the file; later contexts are
     * ignored.
     */
    public static synchronized MFXStorage sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new MFXStorage(ctx);
        }
        return instance;
    }

    public void setPrefString(String key, String value) {
        // apply updates memory at once and writes to disk later, so a get right after sees the new
        // value.
        mPrefs.edit().putString(key, value).apply();
    }

    public String getPrefString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void deletePrefString(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * Preferences hold no doubles, so a double is kept as the bits of a long.
     */
    public void setPrefDouble(String key, double value) {
        // For example, 1.0 is kept as the long 0x3FF0000000000000, and reading it back gives
        // exactly 1.0.
        mPrefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public double getPrefDouble(String key, double defValue) {
        // The contains check is needed because a stored long 0 reads as 0.0, which could not be
        // told apart from an absent key.
        if (!mPrefs.contains(key)) {
            return defValue;
        }
        // getPrefLong on the same key returns these raw bits. A key holding another type makes
        // getLong throw ClassCastException.
        return Double.longBitsToDouble(mPrefs.getLong(key, 0));
    }

    /**
     * Every delete removes the key whatever type it holds.
     */
    public void deletePrefDouble(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void setPrefInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public int getPrefInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void deletePrefInt(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void setPrefLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public long getPrefLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void deletePrefLong(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void setPrefBool(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public boolean getPrefBool(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void deletePrefBool(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * The app, the user's advertising id and do-not-track choice, the adapter and the device, for
     * the ad request the controller makes.
     */
    public void setBasicParams(Context ctx, String adapterName) {
        BravotraSettings settings = BravotraSettings.getInstance(ctx);
        setPrefString("app_bundle", settings.getBundleId());
        setPrefString("adv_id", settings.get_oAndadvid());
        setPrefBool("dnt", settings.get_doNotTrack());
        setPrefString("adapter_name", adapterName);
        setPrefString("user_agent", BravoTraReport.getUserAgent(ctx));
        setPrefString("device_make", Build.MANUFACTURER);
        setPrefString("device_model", Build.MODEL);
        setPrefString("os_version", Build.VERSION.RELEASE);

        // Taken from the application context, as Android expects for this service.
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifi != null ? wifi.getConnectionInfo() : null;
        // Without connection info, "ip" keeps the value from an earlier call.
        if (connection != null) {
            setPrefString("ip", DateAndTimeUtils.formatIP(connection.getIpAddress()));
        }
        setPrefDouble("tz_offset", DateAndTimeUtils.getOffset());
    }

    public void setBannerParams(int width, int height, String invh) {
        setAdParams("banner", width, height, invh);
    }

    public void setInterstitialParams(int width, int height, String invh) {
        setAdParams("interstitial", width, height, invh);
    }

    /**
     * Banners and interstitials share these four keys, so the latest load's values replace the
     * other's.
     */
    private void setAdParams(String adType, int width, int height, String invh) {
        setPrefString("ad_type", adType);
        setPrefInt("ad_width", width);
        setPrefInt("ad_height", height);
        setPrefString("invh", invh);
    }

    /**
     * What the consent tool stored, and whether its consent string gives this SDK's vendor
     * consent.
     */
    public void setGDPRParams(Context ctx) {
        setPrefBool("gdpr_cmp_present", GDPRParams.isCMPPresent(ctx));
        setPrefString("gdpr_subject", GDPRParams.isSubjectToGDPR(ctx));
        setPrefString("gdpr_consent_string", GDPRParams.getConsentString(ctx));
        // The consent is checked for this SDK's own vendor id.
        setPrefBool("gdpr_consent", new GDPRConsentString(ctx).weHaveConsent(GDPRParams.GDPR_BRAVOTRA_VENDOR_ID));
    }

    /**
     * The device's last known location, when the app holds a location permission. The values the
     * app sets with BravotraSDK.setLatitude/setLongitude are kept apart from it.
     */
    public void setLocationParams(Context ctx) {
        Location location = BravoTraLocationService.getInstance().getLocation(ctx);
        // With no location, the device_* keys keep their earlier values.
        if (location != null) {
            setPrefDouble("device_latitude", location.getLatitude());
            setPrefDouble("device_longitude", location.getLongitude());
        }
    }
}
