/*
 * Wraps one rewarded video ad from the Facebook ads SDK as an AdProvider for the provider chain.
 * loadRewardedAd allows one request per 10 seconds unless forced, skips when an ad is already
 * loaded, and creates a new RewardedVideoAd with the remote config id fb_ad_rewardvideo. Its
 * listener reports a load, a completed video and a close through local broadcasts. A completed
 * video also adds one reward, and a close forces the next load at once. showAd shows only a loaded
 * ad.
 */
package free.unblock.vpnpro.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.LogUtils;

public class FbRewardedVideoAd extends AdProvider{

    private RewardedVideoAd rewardedVideoAd;

    protected static FbRewardedVideoAd instance = new FbRewardedVideoAd();
    /**
     * The load timestamp is static, while the interval is per instance; the two only work together
     * because the class uses one singleton.
     */
    protected static long lastLoadTime = 0;
    protected long loadIntervalMs=10*1000;

    public static FbRewardedVideoAd getInstance() {
        return instance;
    }

    private FbRewardedVideoAd(){

    }

    @Override
    public void loadAd(Context context) {
        loadRewardedAd(context,false);
    }

    public void loadRewardedAd(final Context context,boolean isForce){
        // Example: a call 4 s after the last request returns here (4000 < 10000), but one after 12
        // s continues; isForce skips this check.
        if (System.currentTimeMillis()-lastLoadTime<loadIntervalMs&&!isForce) return;

        if (isAdLoaded()){
            return;
        }
        // The time is stamped before the request, so a failed load also blocks unforced loads for
        // 10 seconds.
        lastLoadTime = System.currentTimeMillis();

        String aid=FirebaseRemoteConfig.getInstance().getString("fb_ad_rewardvideo");

        // Each load creates a new ad object that replaces the previous one; the listener keeps the
        // given context for its broadcasts.
        rewardedVideoAd = new RewardedVideoAd(context,aid);
        // Create listeners for the Rewarded Video Ad
        RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                // Rewarded video ad failed to load
                LogUtils.d("Rewarded FB video ad failed to load: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Rewarded video ad is loaded and ready to be displayed
                LogUtils.d("Rewarded FB video ad is loaded and ready to be displayed!");
                Intent intent = new Intent("ACTION_REWARDED_VIDEO_LOADED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Rewarded video ad clicked
                LogUtils.d("Rewarded FB video ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                LogUtils.d("Rewarded FB video ad impression logged!");
            }

            @Override
            public void onRewardedVideoCompleted() {
                // The video has been played to the end; grant the reward
                LogUtils.d("Rewarded FB video completed!");
                Intent intent = new Intent("ACTION_REWARDED_VIDEO_REWARDED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                AppUtils.addReward(1);
            }

            @Override
            public void onRewardedVideoClosed() {
                // The Rewarded Video ad was closed; load the next one
                LogUtils.d("Rewarded FB video ad closed!");
                Intent intent = new Intent("ACTION_REWARDED_VIDEO_CLOSED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // Forcing skips the 10-second limit, so the next video is requested as soon as
                // this one closes.
                loadRewardedAd(context,true);
            }
        };
        // Set the ad listener and load the ad
        rewardedVideoAd.setAdListener(rewardedVideoAdListener);
        rewardedVideoAd.loadAd(true);
    }

    public boolean isAdLoaded(){
        return rewardedVideoAd!=null&&rewardedVideoAd.isAdLoaded();
    }

    @Override
    public boolean showAd(){
        if (isAdLoaded()) {
            // Returns the SDK's show result, which AdProviderChain uses to decide whether to
            // rotate this provider.
            return rewardedVideoAd.show();
        }
        return false;
    }
}
