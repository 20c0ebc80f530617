package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id client, which BravotraSettings looks up by
 * reflection: this device's id is a random one, not limited, until setAdvertisingId changes it; a
 * null id means the lookup finds none.
 */
public class AdvertisingIdClient {

    private static Info info = new Info(UUID.randomUUID().toString(), false);

    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        info = id != null ? new Info(id, limitAdTracking) : null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // No main-thread check, unlike Play services, which throws IllegalStateException there.
        if (info == null) {
            throw new IOException("Google Play services not available");
        }
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        @Override
        public String toString() {
            return "{" + id + "}" + limitAdTracking;
        }
    }
}
