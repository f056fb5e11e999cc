/*
 * Manages Google Mobile Ads placements for the app: banners with a size fallback chain, a
 * full-width native express view, a small batch of unified native ads, a single exit native ad and
 * one Admob interstitial. Each load method first checks isAdAllowed(), which turns ads off for VIP
 * users. Most ad unit ids come from remote config keys. Every load is asynchronous, and its
 * listener updates views, refreshes a cached field or sends a local broadcast. For the
 * interstitial, loadAdmobInterstitial fills interstitialAd, and onAdLoaded clears
 * interstitialLoading. showInterstitial or showOrLoadInterstitial then shows the ad, records the
 * time in preferences and starts the next load at once. The "other provider" methods are empty or
 * return false in this class.
 */
package free.unblock.vpnpro.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.ui.DBaseHomeActivity;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.PrefUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    /**
     * Protected, so only this package and subclasses can create instances; no shared instance is
     * kept in this class.
     */
    protected AdManager() {
    }

    /**
     * Writes epoch milliseconds under the key that getLastShowInterstitialTime() reads back;
     * showAdmobInterstitial calls this on each show.
     */
    protected void saveLastInterstitialTime(long v) {
        PrefUtils.putLong("LastShowInterstitialTime", v);
    }

    /**
     * Order of banner sizes that loadSmartBanner tries: idx selects one, and a failed load retries
     * with idx+1. A chain therefore makes at most five requests, SMART_BANNER first and
     * LEADERBOARD last.
     */
    private static AdSize[] adSizes = new AdSize[]{AdSize.SMART_BANNER,
            AdSize.LARGE_BANNER, AdSize.BANNER, AdSize.FULL_BANNER,
            AdSize.LEADERBOARD
    };

    /**
     * Empty hook in this class; loadNativeExpress calls it when its ad fails to load.
     */
    public void onLoadActivity(Activity activity) {
    }


    /**
     * Looks up the nativeExpressAdView container in the activity and passes it to loadSmartBanner,
     * starting at size index idx. If the view is not a ViewGroup, the resulting ClassCastException
     * is caught and only printed.
     */
    public void loadBanner(Activity activity,int idx) {
        try {
            ViewGroup nativeExpressAdView = (ViewGroup) activity.findViewById(R.id.nativeExpressAdView);
            if (nativeExpressAdView == null) {
                LogUtils.d("loadSmartBanner not found view");
                return;
            }
            loadSmartBanner(nativeExpressAdView,idx);
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Loads one native express ad, sized AdSize(-1, 150), into targetView; -1 is the SDK's
     * full-width value and 150 is the height in dp.
     */
    public void loadNativeExpress(final Activity activity, final ViewGroup targetView) {
        if (!isAdAllowed()){
            System.out.println("loadNativeExpress 333");
            return;
        }
        if (targetView == null) return;
        // The view tag acts as an in-flight marker. It is set to "loading" before the request and
        // cleared by onAdLoaded, onAdFailedToLoad or the 15-second timeout, so a second call
        // during a load returns here.
        if (targetView.getTag(R.id.loadNativeExpressFlag) != null) {
            LogUtils.d("loadNativeExpress is loading");
            return;
        }

        // onAdLoaded is what makes the target visible, so once an ad has loaded into this view,
        // later calls return here instead of replacing it.
        if (targetView.getVisibility() == View.VISIBLE){
            System.out.println("loadNativeExpress 555");
            return;
        }

        // An optional backup view that is hidden once this ad loads; a failed lookup leaves it
        // null. It is copied into the final cachedView so the listener can capture it.
        View backupView = null;
        try {
            backupView = activity.findViewById(R.id.otherNativeViewBackup);
        } catch (Exception ex) {
        }
        final View cachedView = backupView;

        if (targetView != null) {
            // Unlike the other loaders in this class, this ad unit id comes from the app's config
            // object, not from remote config.
            String id=xSocksApplication.getInstance().getConfig().getAid().getAdmobNativeSave();
            System.out.println("loadNativeExpress 111 id:"+id);
            targetView.setTag(R.id.loadNativeExpressFlag, "loading");
            NativeExpressAdView adView = new NativeExpressAdView(activity);
            adView.setAdSize(new AdSize(-1, 150));
            adView.setAdUnitId(id);
            // Clearing first keeps the new ad view as the target's only child, even if an earlier
            // attempt left a view behind.
            targetView.removeAllViews();
            targetView.addView(adView);


            AdRequest adRequest = new AdRequest.Builder().build();

            // clears the loading flag if no callback arrives in time
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    targetView.setTag(R.id.loadNativeExpressFlag, null);
                }
            };
            // The no-argument Handler binds to the calling thread's Looper and throws on a thread
            // without one, so this method must run on a thread with a Looper, normally the UI
            // thread.
            final Handler handler = new Handler();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    targetView.setTag(R.id.loadNativeExpressFlag, null);
                    System.out.println("loadNativeExpress fail");
                    // The flag is already cleared, so the pending timeout is cancelled instead of
                    // firing later.
                    handler.removeCallbacks(runnable);
                    onLoadActivity(activity);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Showing the target here also arms the visibility guard above, which blocks
                    // reloads into this view.
                    targetView.setVisibility(View.VISIBLE);
                    targetView.setTag(R.id.loadNativeExpressFlag, null);
                    LogUtils.d("loadNativeExpress loaded");
                    handler.removeCallbacks(runnable);

                    // Hides the backup view so only this native ad remains visible.
                    if (cachedView != null) {
                        cachedView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            adView.loadAd(adRequest);
            // The delay is 15 * 1000 = 15000 ms. If neither callback arrives by then, the runnable
            // clears the flag so a later call can try again; the ad view stays attached.
            handler.postDelayed(runnable, 15 * 1000);
        }
    }


    /**
     * Defaults to true when the user cannot be read, for example when getCurrentUser() throws.
     */
    protected boolean isAdmobFirst() {
        // A null user causes a NullPointerException, which the empty catch absorbs, so the method
        // also returns true in that case.
        try {
            User user = xSocksApplication.getInstance().getCurrentUser();
            if (!user.isShowAdmobFirst()){
                LogUtils.d("Not ShowFBInt");
                return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Returns false in this class for any handler and container.
     */
    public boolean canShowNative(Handler handler, ViewGroup container) {
        return false;
    }

    /**
     * Only a user marked VIP gets false. A null user or any exception from getCurrentUser() falls
     * through to true, so ads stay on when the user cannot be read.
     */
    public boolean isAdAllowed() {
        try {
            User user = xSocksApplication.getInstance().getCurrentUser();
            if (user.isIsVip()) {
                return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    public void onAdStart(Context context) {
    }

    /**
     * These loaders are kept in fields so their own listener callbacks can call isLoading() on
     * them; each call of loadNativeAd or loadExitNativeAd replaces its loader.
     */
    private AdLoader adLoader;
    private AdLoader exitAdLoader;

    /**
     * The single current Admob interstitial. Each loadAdmobInterstitial call that gets past its
     * guards replaces it with a new object.
     */
    private InterstitialAd interstitialAd = null;
    private boolean enabledFlag = true;
    /**
     * Starts true, turns false in onAdLoaded and turns true again after a show.
     * showAdmobInterstitial requires false, so an ad is shown only after its own onAdLoaded has
     * fired.
     */
    private boolean interstitialLoading = true;

    private boolean admobFirstFlag = true;
    private NativeCustomTemplateAd nativeAdTemplate = null;
    private boolean cacheEnabled = true;

    public void loadAd(Context context) {
    }

    public long lastShowTime =0;

    public void setListener(Context context, AdCallback callback) {
    }

    public void setListener(Context context, AdCallback callback, boolean useCache) {
    }

    public void loadAdUnit(Context context,String aid){
    }

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public void attachBanner(ViewGroup container){}

    /**
     * Puts a banner of size adSizes[idx] into container, using the remote config key
     * admob_ad_banner. A hard-coded id is used when that value is empty. Any exception is printed
     * and swallowed.
     */
    public void loadSmartBanner(final ViewGroup container,final int idx){
        if (!isAdAllowed()){
            System.out.println("loadSmartBanner not show");
            return;
        }

        try {
            String aid = xSocksApplication.getRemoteConfig().getString("admob_ad_banner");

            LogUtils.d("loadSmartBanner ,aid:" + aid);

            if (TextUtils.isEmpty(aid)) {
                aid = "ca-app-pub-0000000000000000/0000000000";
            }

            if (container == null) {
                LogUtils.d("loadSmartBanner not found view");
                return;
            }


            // Ends the fallback chain. For example, after LEADERBOARD (index 4) fails, the retry
            // with idx 5 returns here and leaves the failed LEADERBOARD view in the container.
            if (idx>=adSizes.length) return;

            final AdSize adSize = adSizes[idx];
            LogUtils.d("loadSmartBanner adsize:"+adSize.toString());

            // Each attempt clears the container and makes it visible before its request starts, so
            // the next size's view replaces the previous failed one.
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);

            // Requests from the two listed device ids receive test ads instead of live ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("8EE734DA8F146E7192903E0FAF5C7102")
                    .addTestDevice("B6CA184BFEE5B8213F4C7E4520455AE9")
                    .build();


            // Built with the application context rather than the activity, so the AdView does not
            // hold a reference to the activity.
            final AdView adView = new AdView(xSocksApplication.getInstance());
            adView.setAdSize(adSize);
            adView.setAdUnitId(aid);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    LogUtils.d("loadSmartBanner onAdFailedToLoad "+i);
                    // retry with the next ad size
                    loadSmartBanner(container,idx+1);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    LogUtils.d("loadSmartBanner onAdLoaded");
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            container.addView(adView);

            adView.loadAd(adRequest);
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    public void loadSmartBannerDefault(final ViewGroup container){
        // Starts the fallback chain at index 0, SMART_BANNER.
        loadSmartBanner(container,0);
    }

    public void loadBannerDefault(Activity activity){
        // Starts at index 0 in the activity's nativeExpressAdView container.
        loadBanner(activity,0);
    }

    /**
     * Shows an interstitial from the home screen only when the user has home interstitials enabled
     * and two intervals, both given in seconds, have passed. The first is the time since the last
     * home show, limited by getHomeShowIntIntval(). The second is the time since
     * FacebookAdManager's last interstitial, limited by getHomeShowLastIntIntval(). Example: with
     * a home interval of 120, the limit is 120000 ms, so a home show 90 s ago skips this call.
     */
    public void showHomeInterstitial(final DBaseHomeActivity activity, Boolean flag, boolean isAutoClosed) {
        try {
            xSocksApplication application = xSocksApplication.getInstance();
            User user = xSocksApplication.getInstance().getCurrentUser();

            // Holds the epoch millis of the last home show, written by the delayed runnable below.
            // The default of 0 makes the first check pass.
            long homeLastShowTime = PrefUtils.getLong("HomeShowIntIntval", 0L);
            long lastShowInterstitialTime = FacebookAdManager.getInstance().getLastShowInterstitialTime();

            Boolean isLoaded = true;

            if (user != null&&user.isHomeShowInt()) {
                LogUtils.d("user.getHomeShowLastIntIntval():"+user.getHomeShowLastIntIntval());
                if (System.currentTimeMillis() - homeLastShowTime >= user.getHomeShowIntIntval() * 1000) {
                    if (System.currentTimeMillis() - lastShowInterstitialTime >= user.getHomeShowLastIntIntval()* 1000) {
                        if (isLoaded) {
                            // Readiness and the show both go through FacebookAdManager's
                            // singleton, not through this instance.
                            if (FacebookAdManager.getInstance().isInterstitialReady(application)) {
                                // The activity gets onPreInterstitial now and onShowInterstitial
                                // 300 ms later, just before the show call. Each step first checks
                                // isFinishing() again, because the activity may finish during the
                                // delay.
                                if (activity!=null&&!activity.isFinishing())
                                    activity.onPreInterstitial();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity!=null&&!activity.isFinishing())
                                            activity.onShowInterstitial();
                                        FacebookAdManager.getInstance().showOrLoadInterstitial(xSocksApplication.getInstance());
                                        // The home timestamp is written after the show call
                                        // whether or not that call showed an ad, so the home
                                        // interval restarts either way.
                                        PrefUtils.putLong("HomeShowIntIntval", System.currentTimeMillis());
                                    }
                                }, 300);
                            }
                        }
                    }
                }
            }
        } catch (Exception xe) {
            xe.printStackTrace();
        }
    }

    /**
     * skipOther skips the other provider and skipAdmob skips Admob. isAdmobFirst() decides which
     * one is tried first. Returns true as soon as one shows.
     */
    public boolean showInterstitial(Context context, boolean skipOther, boolean skipAdmob){
        // An exception from either show path is printed, and the method then returns false.
        try {
            LogUtils.d("showInterstitial start");

            if (isAdmobFirst()) {
                LogUtils.d("showInterstitial showAdmobInterstitial notShowFb:" + skipOther);
                if (!skipAdmob && showAdmobInterstitial(context)) {
                   return true;
                }
                if (!skipOther && showOtherInterstitial(context)) {
                    return true;
                }
            } else {
                if (!skipOther && showOtherInterstitial(context)) {
                    return true;
                }
                if (!skipAdmob && showAdmobInterstitial(context)) {
                    return true;
                }
            }
            LogUtils.d("showInterstitial end");
        }
        catch (Exception ex){ex.printStackTrace();}
        return false;
    }

    public void loadNativeIntoActivity(Activity activity) {
        // Targets the same nativeExpressAdView container that loadBanner uses.
        loadNativeExpress(activity, (ViewGroup) activity.findViewById(R.id.nativeExpressAdView));
    }

    /**
     * Only logs in this class.
     */
    public void loadOtherInterstitial(Context context){LogUtils.d("loadInterstitialOtherAd");}

    /**
     * Loads both the Admob and the other interstitial.
     */
    public void loadInterstitial(Context context) {
        loadAdmobInterstitial(context);
        loadOtherInterstitial(context);
    }

    /**
     * Returns false in this class, so the other-provider branches of showInterstitial never show
     * an ad here.
     */
    public boolean showOtherInterstitial(Context context) {return false;}

    /**
     * Returns the live list that loadNativeAd clears and appends to, so callers see later changes
     * to it.
     */
    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private long lastNativeLoadTime = 0;

    /**
     * Returns false in this class, so isInterstitialReady depends only on Admob.
     */
    public boolean isOtherInterstitialLoaded(Context context) {
        return false;
    }

    /**
     * Kept for one hour (1 * 60 * 60 * 1000 = 3600000 ms) while at least one ad is cached. Expired
     * ads are dropped before a new batch is requested; each callback restamps the time and appends
     * to nativeAds.
     */
    public void loadNativeAd(Context context,final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener callback) {
        if (!isAdAllowed()) return;
        // Example: two ads cached 30 minutes ago (1800000 ms, under 3600000) return here; after 61
        // minutes the cache is cleared and a new batch is requested.
        if (nativeAds.size() > 0 && System.currentTimeMillis() - lastNativeLoadTime <= 1 * 60 * 60 * 1000) {
            return;
        }
        // The cache is cleared before the id check, so an empty admob_ad_native value leaves no
        // native ads cached.
        nativeAds.clear();

        String admob_ad_native = xSocksApplication.getRemoteConfig().getString("admob_ad_native");
        if (TextUtils.isEmpty(admob_ad_native)) {
            return;
        }

        adLoader = new AdLoader.Builder(context, admob_ad_native)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        lastNativeLoadTime = System.currentTimeMillis();
                        nativeAds.add(nativeAd);
                        // hand over once the whole batch has arrived
                        if (!adLoader.isLoading()) {
                            LogUtils.d("AdLoader end");
                            // The callback gets only the ad that arrived while the loader was no
                            // longer loading; any earlier ads from the batch are reached through
                            // getNativeAds().
                            callback.onUnifiedNativeAdLoaded(nativeAd);
                        }
                        LogUtils.d("AdLoader add");
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        LogUtils.d("The previous native ad failed to load. Attempting to load another.");
                        adLoader.isLoading();
                    }
                }).build();

        // Requests up to two ads in one batch; onUnifiedNativeAdLoaded runs once for each ad that
        // arrives.
        adLoader.loadAds(new AdRequest.Builder().addTestDevice("6AFCAF3078132027309F95080B446B14").build(), 2);
    }

    /**
     * A single cached exit ad and its load time, kept for one hour like the native batch.
     */
    private UnifiedNativeAd exitNativeAd = null;
    private long exitNativeLoadTime = 0;

    public UnifiedNativeAd getExitNativeAd() {
        return exitNativeAd;
    }

    /**
     * Show and dismiss callbacks passed to setListener, which is empty in this class.
     */
    public interface AdCallback {
        public void onAdShown();
        public void onAdDismissed();
    }


    /**
     * True only for an existing interstitial object that the SDK reports as loaded;
     * interstitialLoading is not consulted here.
     */
    protected boolean isAdmobLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Local broadcasts stay inside the app process; receivers register for these action strings.
     */
    protected void broadcastInterstitialClosed() {
        Intent intent = new Intent("ACTION_INTERSTITAL_CLOSED");
        LocalBroadcastManager.getInstance(xSocksApplication.getInstance()).sendBroadcast(intent);
    }


    /**
     * Requests a new Admob interstitial using the remote config key admob_ad_interstitial. It
     * returns early when ads are not allowed or the current interstitial is already loaded.
     */
    public void loadAdmobInterstitial(final Context context) {

        if (!isAdAllowed()) {
            return;
        }

        String aid = xSocksApplication.getRemoteConfig().getString("admob_ad_interstitial");
        LogUtils.d("loadInterstitialAdmob,aid:"+aid);

        if (isAdmobLoaded()) {
            LogUtils.d("loadInterstitialAdmob is loaded");
            return;
        }


        AdRequest adRequest =   new AdRequest.Builder()
                .addTestDevice("6AFCAF3078132027309F95080B446B14")
                .build()
                ;


        // A call made while an earlier request is still in flight replaces that ad object and
        // starts a new request.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(aid);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the ad sends ACTION_INTERSTITAL_CLOSEDWIN; ACTION_INTERSTITAL_CLOSED is
                // sent only from showOrLoadInterstitial.
                broadcastInterstitialClosedWin();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                LogUtils.d("onAdFailedToLoad i:"+i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtils.d("loadInterstitialAd onAdLoaded");
                // Marks this ad as showable for showAdmobInterstitial and tells listeners with
                // ACTION_INTERSTITAL_LOADED.
                interstitialLoading = false;
                broadcastInterstitialLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtils.d("onAdOpened");
            }
        });
        interstitialAd.loadAd(adRequest);
    }

    protected void broadcastInterstitialLoaded() {
        Intent intent = new Intent("ACTION_INTERSTITAL_LOADED");
        LocalBroadcastManager.getInstance(xSocksApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Tries both providers in isAdmobFirst() order. If neither reports a loaded ad afterwards, it
     * sends ACTION_INTERSTITAL_CLOSED and requests both interstitials again. The return value only
     * says whether a show happened.
     */
    public boolean showOrLoadInterstitial(Context context) {
        boolean shown = showInterstitial(context, false, false);
        if (!isInterstitialReady(context)) {
            broadcastInterstitialClosed();
            loadAdmobInterstitial(context);
            loadOtherInterstitial(context);
        }
        return shown;
    }

    protected void broadcastInterstitialClosedWin() {
        Intent intent = new Intent("ACTION_INTERSTITAL_CLOSEDWIN");
        LocalBroadcastManager.getInstance(xSocksApplication.getInstance()).sendBroadcast(intent);
    }

    protected boolean showAdmobInterstitial(Context context) {
        // All three conditions must hold: an object exists, the SDK reports it loaded, and its
        // onAdLoaded has fired.
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialLoading) {
            LogUtils.d("showInterstitial Admob");
            interstitialAd.show();
            // After the show, the flag is re-armed and the show time saved. loadAdmobInterstitial
            // then replaces the shown ad in the field, because the new object is not yet loaded
            // and so passes its guard.
            interstitialLoading = true;
            saveLastInterstitialTime(System.currentTimeMillis());
            loadAdmobInterstitial(context);
            return true;
        }
        return false;
    }

    public long getLastShowInterstitialTime() {
        // Returns 0 when no interstitial has been shown yet, so any interval check against it
        // passes.
        return PrefUtils.getLong("LastShowInterstitialTime", 0L);
    }

    public boolean isAdmobInterstitialLoaded(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return true;
        }
        return false;
    }

    /**
     * True when either provider has a loaded ad; Admob is checked first, and the order only
     * affects which line is logged.
     */
    public boolean isInterstitialReady(Context context) {
        if (isAdmobInterstitialLoaded(context)) {
            LogUtils.d("Interstitial isLoadedAdmobInterstitial true");
        }
        else if (isOtherInterstitialLoaded(context)){
            LogUtils.d("Interstitial isLoadInterstitialOtherAd true");
        }
        else {
            return false;
        }
        return true;
    }

    public void preloadExitAd(Context context){}

    /**
     * Loads one exit native ad using the remote config key admob_ad_native_exit. Example: an ad
     * loaded 30 minutes ago returns here, while one loaded 70 minutes ago is dropped and replaced.
     */
    public void loadExitNativeAd(final Context context) {
        if (!isAdAllowed()) return;
        if (exitNativeAd!=null){
            if (System.currentTimeMillis()-exitNativeLoadTime<=1*60*60*1000){
                LogUtils.d("onBackPressed cached "+exitNativeLoadTime);
                return;
            }
            else {
                LogUtils.d("onBackPressed cache exp");
                // The expired ad is dropped before the id check, so an empty remote id leaves
                // getExitNativeAd() returning null.
                exitNativeAd = null;
            }
        }

        String admob_ad_native_exit = xSocksApplication.getRemoteConfig().getString("admob_ad_native_exit");
        if (TextUtils.isEmpty(admob_ad_native_exit)) {
            LogUtils.d("ExitNativeAd aid is null");
            return;
        }
        exitAdLoader = new AdLoader.Builder(context, admob_ad_native_exit)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        // Each arriving ad replaces the cache and restarts its one-hour window; a
                        // failed load leaves the field as it was.
                        exitNativeAd = nativeAd;
                        exitNativeLoadTime = System.currentTimeMillis();
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        LogUtils.d("The previous native ad failed to load. Attempting to load another.");
                        exitAdLoader.isLoading();
                    }
                }).build();

        exitAdLoader.loadAds(new AdRequest.Builder().addTestDevice("6AFCAF3078132027309F95080B446B14").build(), 1);
    }

    public boolean canShowOtherAd(Context context) {
        // Returns false in this class for any context.
        return false;
    }
}
