// Stand-in for the Play-services advertising ID (an ad service, not rebuilt here): it hands out
// one random ID per process, with limit-ad-tracking off.
package free.unblock.vpnpro.utils;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * The context is unused and nothing is thrown here, while the Play-services call throws when
     * Google Play services are missing.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) {
        return new AdInfo(ID, false);
    }

    public static class AdInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
