/*
 * Provides native, banner and interstitial ads through the Facebook Audience Network SDK, as one
 * shared instance with placement IDs read from Firebase Remote Config. Native flow: showNativeAd
 * calls the three-argument setListener, which loads an ad into the nativeAd field and calls
 * callback.onAdShown when it is ready. The caller then binds it with bindNativeAd, which records
 * lastShowTime. Interstitial flow: loadOtherInterstitial loads interstitialAd2 and broadcasts when
 * it arrives. showOtherInterstitial shows it only if isOtherInterstitialLoaded reports it ready.
 * attachBanner places a banner in a container and makes the container visible once it loads.
 */
package free.unblock.vpnpro.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.ConfigBean;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FacebookAdManager extends AdManager {
    /**
     * Created when the class loads, so the constructor reads the app config at that point.
     */
    protected static FacebookAdManager instance = new FacebookAdManager();

    private NativeAd nativeAd;
    private String adTag = "MvShowAdN2";

    private InterstitialAd interstitialAd2;
    /**
     * Set true on load and false on display. In this class it is only logged, because readiness is
     * decided by interstitialAd2.isAdLoaded().
     */
    private boolean interstitialLoaded = false;

    /**
     * Left null if reading the config throws. In this class it is read only for a log message.
     */
    private ConfigBean.AidBean aidConfig;

    protected FacebookAdManager() {
        try {
            this.aidConfig = xSocksApplication.getInstance().getConfig().getAid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FacebookAdManager getInstance() {
        return instance;
    }


    @Override
    public void onLoadActivity(Activity activity) {
        setListener(activity, null);
    }

    public void preloadAd(Activity activity, boolean proxyRunning, AdCallback adCallback) {

    }

    @Override
    public void loadAd(Context context) {
    }

    @Override
    public void setListener(Context context, AdCallback callback) {
    }


    @Override
    public void setListener(Context context, AdCallback callback,boolean useCache) {
        // VIP users get no ad, and the callback is never called, so callers must not wait on it in
        // that case.
        if (xSocksApplication.getInstance().getCurrentUser().isIsVip()) {
            return;
        }

        // A loaded ad is reused, and the caller is told at once. An ad still loading does not pass
        // this check and is replaced below by a new request.
        if (null != nativeAd && nativeAd.isAdLoaded()) {
            if (null != callback) {
                callback.onAdShown();
            }
            return;
        }

        String adSpaceId =FirebaseRemoteConfig.getInstance().getString("fb_ad_native");

        nativeAd = new NativeAd(context, adSpaceId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LogUtils.d("FB NativeAd AdError: " + adError.getErrorMessage());
                if (null != callback) {
                    callback.onAdDismissed();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtils.d("FB NativeAd onAdLoaded");
                if (null != callback) {
                    callback.onAdShown();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        LogUtils.d("FB isCache load:" + useCache);
        // With useCache true, the SDK pre-caches the image and icon before reporting the load.
        // showNativeAd always passes true.
        if(useCache){
            nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.IMAGE, NativeAd.MediaCacheFlag.ICON));
        }else{
            nativeAd.loadAd();
        }
    }

    @Override
    public void attachBanner(final ViewGroup container) {
        // Nothing happens for a null container or when isAdAllowed() returns false.
        if (null == container || !isAdAllowed()) {
            return;
        }

        // Built with the application context rather than the container's context, at 90dp banner
        // height.
        AdView adView = new AdView(xSocksApplication.getInstance(), FirebaseRemoteConfig.getInstance().getString("fb_ad_banner"), AdSize.BANNER_HEIGHT_90);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                LogUtils.d("Fb Banner err:" + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtils.d("Fb Banner onAdLoaded:");
                // The container is shown only on a successful load. On error, its visibility is
                // left as it was.
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Clears old children, so repeated calls replace the banner instead of stacking them.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd();
    }

    /**
     * Requires nativeAd to be set, normally by showNativeAd, and vg to contain every
     * view id looked up below.
     */
    public void bindNativeAd(ViewGroup vg, Context context) {
        ImageView adImg = vg.findViewById(R.id.imageViewAdPic);
        final ImageView adIcon = vg.findViewById(R.id.imageViewAdIcon);
        TextView adTitle = vg.findViewById(R.id.textViewAppName);
        TextView adSummary = vg.findViewById(R.id.textViewAppDesc);
        final TextView adCallToAction = vg.findViewById(R.id.textViewAction);
        View layoutInstall = vg.findViewById(R.id.layoutInstall);

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);
        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), adImg);
        adTitle.setText(nativeAd.getAdTitle());
        adSummary.setText(nativeAd.getAdSubtitle());
        adCallToAction.setText(nativeAd.getAdCallToAction());

        LinearLayout adChoicesContainer = vg.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        // Each call adds another AdChoicesView, so binding the same group twice adds two of them.
        adChoicesContainer.addView(adChoicesView);

        // The call-to-action TextView is not added directly. Taps on the install layout are
        // registered instead.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adImg);
        clickableViews.add(adIcon);
        clickableViews.add(adTitle);
        clickableViews.add(adSummary);
        clickableViews.add(layoutInstall);

        nativeAd.registerViewForInteraction(vg, clickableViews);
        // Stores the time of binding in the field inherited from AdManager.
        lastShowTime = System.currentTimeMillis();
    }

    @Override
    public boolean canShowNative(Handler handler, ViewGroup vg) {
        // Always true, whatever handler or view group is passed.
        return true;
    }

    public void clearNativeAd() {
        // With the field cleared, the next setListener call has to request a fresh ad.
        nativeAd = null;
    }

    @Override
    public void loadOtherInterstitial(Context context) {
        if (!isAdAllowed()) {
            return;
        }

        LogUtils.d("fb Interstitial start " + (aidConfig == null ? null : aidConfig.getFbInterstitial()));
        try {
            LogUtils.d("fb Interstitial start isLoadInterstitialOtherAd ");

            // An interstitial that is already loaded is kept. One still loading is replaced by a
            // new InterstitialAd.
            if (isOtherInterstitialLoaded(context)) {
                return;
            }

            this.interstitialAd2 = new InterstitialAd(context,FirebaseRemoteConfig.getInstance().getString("fb_ad_interstitial"));
            interstitialAd2.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    interstitialLoaded = false;
                    LogUtils.d("fb Interstitial onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    interstitialLoaded = true;
                    LogUtils.d("fb Interstitial onAdLoaded");
                    // Uses AdManager's notifier, so listeners can show the interstitial now.
                    broadcastInterstitialLoaded();
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            // Any exception from creating or loading the ad is caught below and only logged.
            interstitialAd2.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
    }

    public void resume(Context context) {
    }

    /**
     * Loads the native ad (force drops a loaded one first); callback.onAdShown() means it can be
     * bound with bindNativeAd.
     */
    public void showNativeAd(Activity activity, boolean force, AdCallback callback) {
        // force drops even a loaded ad, so a new one is requested.
        if (force) {
            clearNativeAd();
        }
        setListener(activity, callback, true);
    }

    @Override
    public boolean showOtherInterstitial(Context activity) {
        // Returns true once a loaded ad is found, even if show() throws.
        if (isOtherInterstitialLoaded(activity)) {
            try {
                interstitialAd2.show();
            }catch(Exception e){
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isOtherInterstitialLoaded(Context context) {
        LogUtils.d("fb Interstitial is load " + (interstitialAd2 != null) + "," + interstitialLoaded);
        // Readiness comes from the SDK's own isAdLoaded rather than the interstitialLoaded flag.
        if (interstitialAd2 != null && interstitialAd2.isAdLoaded()) {
            LogUtils.d("fb Interstitial is load");
            return true;
        }
        return false;
    }
}
