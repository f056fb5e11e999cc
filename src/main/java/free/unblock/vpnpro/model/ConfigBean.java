/*
 * Holds the config as plain values fixed at construction. ConfigBean wraps one AidBean, which
 * carries the fbInterstitial and admobNativeSave unit ids; there are no setters, and a null aid is
 * stored as given.
 */
package free.unblock.vpnpro.model;

/**
 * The app's config; aid holds the ad unit ids.
 */
public class ConfigBean {
    private AidBean aid;

    public ConfigBean(AidBean aid) {
        this.aid = aid;
    }

    public AidBean getAid() {
        return aid;
    }

    public static class AidBean {
        private String fbInterstitial;
        private String admobNativeSave;

        public AidBean(String fbInterstitial, String admobNativeSave) {
            this.fbInterstitial = fbInterstitial;
            this.admobNativeSave = admobNativeSave;
        }

        public String getFbInterstitial() {
            return fbInterstitial;
        }

        public String getAdmobNativeSave() {
            return admobNativeSave;
        }
    }
}
