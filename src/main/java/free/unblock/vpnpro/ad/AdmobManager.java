/*
 * Wraps one shared Admob rewarded video ad as an AdProvider. init binds a listener that turns
 * load, completion and close events into local broadcasts and adds one reward on completion.
 * loadAd and loadRewardedAd request an ad with the unit id from Firebase Remote Config, spaced by
 * a static last-attempt time. showAd displays the ad only once it is loaded, and closing an ad
 * forces a reload so the next one can be ready.
 */
package free.unblock.vpnpro.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.xSocksApplication;

/**
 * The Admob rewarded video provider, the counterpart of FbRewardedVideoAd: the same broadcasts,
 * the same reward and the same 10 s load throttle.
 */
public class AdmobManager extends AdProvider {

    private RewardedVideoAd rewardedVideoAd;

    protected static AdmobManager instance = new AdmobManager();
    /**
     * Static last-attempt time in milliseconds. With loadIntervalMs at 10 000, an unforced call 4
     * s after an attempt returns at once, while one 11 s after goes on to request.
     */
    protected static long lastLoadTime = 0;
    protected long loadIntervalMs = 10 * 1000;

    public static AdmobManager getInstance() {
        return instance;
    }

    private AdmobManager() {
    }

    /**
     * Takes the shared rewarded video ad and sets its listener. Must run before loadAd.
     */
    public void init() {
        final Context context = xSocksApplication.getInstance();
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                LogUtils.d("Rewarded Admob video ad is loaded");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_REWARDED_VIDEO_LOADED"));
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                LogUtils.d("Rewarded Admob video ad failed to load: " + errorCode);
            }

            @Override
            public void onRewardedVideoCompleted() {
                LogUtils.d("Rewarded Admob video completed!");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_REWARDED_VIDEO_REWARDED"));
                // The reward follows completion only; a video closed before completing sends the
                // closed broadcast without any reward.
                AppUtils.addReward(1);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                LogUtils.d("Rewarded Admob video ad closed!");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_REWARDED_VIDEO_CLOSED"));
                // Forced, so the reload runs even when the last attempt was less than
                // loadIntervalMs ago.
                loadRewardedAd(true);
            }
        });
    }

    @Override
    public void loadAd(Context context) {
        loadRewardedAd(false);
    }

    /**
     * Unforced calls within loadIntervalMs of the last attempt are ignored, as is any call while
     * an ad is loaded.
     */
    public void loadRewardedAd(boolean isForce) {
        if (System.currentTimeMillis() - lastLoadTime < loadIntervalMs && !isForce) return;

        if (isAdLoaded()) {
            return;
        }
        // The time is recorded only when a request is actually sent; a failed load is only logged,
        // so the interval alone spaces the retries.
        lastLoadTime = System.currentTimeMillis();

        // The unit id is read from Remote Config on every load, so a changed value applies to the
        // next request.
        String aid = FirebaseRemoteConfig.getInstance().getString("admob_ad_rewardvideo");
        rewardedVideoAd.loadAd(aid, new AdRequest.Builder().build());
    }

    public boolean isAdLoaded() {
        // False before init as well as while no ad is loaded.
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public boolean showAd() {
        if (isAdLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }
}
