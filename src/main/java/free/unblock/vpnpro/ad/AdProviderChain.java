/*
 * Keeps a singleton, ordered list of rewarded-ad providers and drives loading and showing across
 * them. The list is built once from the remote config value ad_show_sort. showRewardedAd asks the
 * providers in list order and moves the first one that shows to the end, so the next request
 * starts with a different provider.
 */
package free.unblock.vpnpro.ad;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.unblock.vpnpro.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AdProviderChain {
    protected static AdProviderChain instance = new AdProviderChain();

    public static AdProviderChain getInstance() {
        return instance;
    }

    protected static AdmobManager admobManager;
    protected static FbRewardedVideoAd facebookManager;
    protected List<AdProvider> adProviders = new ArrayList<>();

    /**
     * Runs once when the class initializes the static instance. If an exception occurs part way,
     * it is printed and the list keeps whatever was added before it.
     */
    private AdProviderChain() {

        try {
            admobManager = AdmobManager.getInstance();
            admobManager.init();
            facebookManager = FbRewardedVideoAd.getInstance();

            String sort = FirebaseRemoteConfig.getInstance().getString("ad_show_sort");
            String[] ss = sort.split(",");
            // Tokens must match exactly. Example: "facebook,admob" gives [facebook, admob] and
            // "admob,admob" adds admob twice. " admob" with a space, an unknown name or an empty
            // value adds nothing.
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].equals("facebook")) {
                    adProviders.add(facebookManager);
                }
                if (ss[i].equals("admob")) {
                    adProviders.add(admobManager);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAds(Context context) {
        loadAds(context, false);
    }

    public void loadAds(Context context, boolean mustLoad) {
        // Gated by FacebookAdManager's isAdAllowed(), so no provider loads for a VIP user.
        if (!FacebookAdManager.getInstance().isAdAllowed()) return;
        try {
            int cnt = adProviders.size();
            for (int i = 0; i < cnt; i++) {
                adProviders.get(i).loadAd(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRewardedAdReady() {
        try {
            // Checks both managers directly, even one that ad_show_sort left out of the list.
            return admobManager.isAdLoaded() || facebookManager.isAdLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showRewardedAd() {
        try {
            int cnt = adProviders.size();
            for (int i = 0; i < cnt; i++) {
                LogUtils.d("Rewarded show class:" + adProviders.get(i).getClass().getName());
                // Example: with [admob, facebook], if admob shows, the list becomes [facebook,
                // admob]; if no provider shows, the order is unchanged.
                if (adProviders.get(i).showAd()) {

                    // move the provider that just showed to the end of the queue
                    AdProvider adProvider = adProviders.remove(i);
                    adProviders.add(adProvider);

                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
