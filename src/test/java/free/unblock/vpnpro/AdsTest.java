/*
 * Robolectric tests of the ad flows on the home screens: banner and native rows, no ads for VIP
 * users, interstitials after failed connections and behind the home time gates, rewarded videos
 * feeding free VIP times, the exit-ad dialog and the install referrer channel. Before each test,
 * freshProcess resets static singletons by reflection so no test sees an earlier one's ads or
 * receivers. Results are read from preferences, views and local broadcasts, with admobShown
 * counting the Admob close broadcast.
 */
package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import free.unblock.vpnpro.ad.AdProviderChain;
import free.unblock.vpnpro.ad.AdmobManager;
import free.unblock.vpnpro.ad.CampaignTrackingReceiver;
import free.unblock.vpnpro.ad.FacebookAdManager;
import free.unblock.vpnpro.ad.FbRewardedVideoAd;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.HomeActivity;
import free.unblock.vpnpro.utils.PrefUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Banners, native, interstitial, rewarded and exit ads, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AdsTest {

    /**
     * The application Robolectric created; tests change it through its preference-backed setters.
     */
    private xSocksApplication app;
    /**
     * The fresh ad manager that freshProcess installs.
     */
    private FacebookAdManager ads;
    /** Admob interstitials shown and closed (the Facebook one sends nothing). */
    private int admobShown;

    /**
     * Robolectric keeps static state between tests, where a real start has none: the ad
     * singletons and LocalBroadcastManager (with every earlier test's receivers) start afresh,
     * and the application registers its receivers again as at start.
     */
    @Before
    public void freshProcess() throws Exception {
        app = xSocksApplication.getInstance();
        // Reset before app.onCreate, so the app's free-times receiver lands on the new manager
        // together with the counter registered below.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Called again on purpose: it registers the app's receivers again and rebuilds urlParams
        // from the current preferences.
        app.onCreate();
        setStatic(MobileAds.class, "rewardedVideoAd", null);
        setStatic(AdmobManager.class, "lastLoadTime", 0L);
        setStatic(FbRewardedVideoAd.class, "lastLoadTime", 0L);
        // Each singleton is replaced by a new object from its private no-arg constructor, dropping
        // ads and state left by earlier tests.
        setStatic(AdmobManager.class, "instance", create(AdmobManager.class));
        setStatic(FbRewardedVideoAd.class, "instance", create(FbRewardedVideoAd.class));
        setStatic(AdProviderChain.class, "instance", create(AdProviderChain.class));
        setStatic(FacebookAdManager.class, "instance", create(FacebookAdManager.class));
        // Read back through getInstance, so the test uses the same object the screens get.
        ads = FacebookAdManager.getInstance();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                admobShown++;
            }
        }, new IntentFilter("ACTION_INTERSTITAL_CLOSEDWIN"));
    }

    @Test
    public void bannersAndNativeAdsFillBothHomeScreens() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        ViewGroup banner = home.findViewById(R.id.fbAdView);
        assertTrue(AppHarness.await(banner::isShown));
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // rebuildItems puts one ad after the second of the three servers, giving 4 rows.
        assertTrue("a native row among the 3 servers", AppHarness.await(() -> list.getAdapter().getItemCount() == 4));
        AppHarness.idle();
        assertTrue(AppHarness.texts(list).contains("Ad"));

        BaseHomeActivity base = AppHarness.launch(BaseHomeActivity.class);
        for (int id : new int[]{R.id.fb_banner_container, R.id.nativeExpressAdView}) {
            ViewGroup container = base.findViewById(id);
            assertTrue(AppHarness.await(container::isShown));
            // Each container holds exactly one ad view once shown.
            assertEquals(1, container.getChildCount());
        }
    }

    @Test
    public void vipUserGetsNoAds() throws Exception {
        // The stored user JSON is what getCurrentUser parses, so isVip here applies to every
        // screen launched after.
        app.saveUser("{\"user\":\"vip\",\"isVip\":true}");
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        AppHarness.advance(2);
        assertHidden(home.findViewById(R.id.fbAdView));
        // Only the three server rows, with no native row.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertFalse(ads.isInterstitialReady(app));

        BaseHomeActivity base = AppHarness.launch(BaseHomeActivity.class);
        AppHarness.advance(2);
        assertHidden(base.findViewById(R.id.fb_banner_container));
        assertHidden(base.findViewById(R.id.nativeExpressAdView));

        home.onBackPressed(); // no exit ad to ask with
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(home.isFinishing());
    }

    @Test
    public void interstitialsLoadOnResumeAndShowOnEveryThirdFailedConnection() throws Exception {
        // A 1 second timeout lets each failed attempt end within the 3 seconds advanced below; the
        // other settings return to their defaults.
        app.updateSettings(new JSONObject().put("connect_timeout", 1));
        for (ServerModel server : app.getServers()) {
            if (server.getId().equals("de-1")) {
                app.setSelectedServer(server); // nothing listens on its port
            }
        }
        ShadowVpnService.setPrepareResult(null); // VPN permission granted
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        assertTrue(AppHarness.await(() -> ads.isAdmobInterstitialLoaded(app) && ads.isOtherInterstitialLoaded(app)));
        // Trace: after failures 1 and 2 no Admob interstitial has closed; after failure 3 exactly
        // one has.
        for (int failed = 1; failed <= 3; failed++) {
            home.findViewById(R.id.connectIV).performClick();
            AppHarness.advance(3);
            assertEquals(failed, app.getTestFailTimes());
            assertEquals("shown after " + failed + " failures", failed == 3 ? 1 : 0, admobShown);
        }
    }

    @Test
    public void homeInterstitialPassesOnlyWhenBothTimeGatesAreOpen() throws Exception {
        // a manager made before the application was there to give it the config still loads
        setStatic(xSocksApplication.class, "instance", null);
        FacebookAdManager early = (FacebookAdManager) create(FacebookAdManager.class);
        setStatic(xSocksApplication.class, "instance", app);
        early.loadOtherInterstitial(app);
        assertTrue(AppHarness.await(() -> early.isOtherInterstitialLoaded(app)));

        HomeActivity home = AppHarness.launch(HomeActivity.class);
        assertTrue(AppHarness.await(() -> ads.isAdmobInterstitialLoaded(app) && ads.isOtherInterstitialLoaded(app)));
        ads.showHomeInterstitial(home, false, false);
        // The wait dialog shown before the ad; it is gone one second later, once the ad has shown.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue("onPreInterstitial", wait != null && wait.isShowing());
        AppHarness.advance(1);
        assertFalse("onShowInterstitial", wait.isShowing());
        assertEquals(1, admobShown);

        long now = System.currentTimeMillis();
        // the home gate is open, but an interstitial was shown just now; then the reverse
        PrefUtils.putLong("HomeShowIntIntval", 0);
        assertFalse(homeInterstitialShows(home));
        PrefUtils.putLong("LastShowInterstitialTime", 0);
        // The reverse: the last-show gate opened with 0, the home gate closed with the current
        // time.
        PrefUtils.putLong("HomeShowIntIntval", now);
        assertFalse(homeInterstitialShows(home));

        // both open again, for a user who sees the Facebook interstitial first
        PrefUtils.putLong("HomeShowIntIntval", 0);
        // showAdmobFirst false makes the Facebook interstitial go first, so the Admob count stays
        // 1 and only the other ad is used up.
        app.saveUser("{\"user\":\"u\",\"showAdmobFirst\":false}");
        assertTrue(homeInterstitialShows(home));
        assertEquals(1, admobShown);
        assertFalse(ads.isOtherInterstitialLoaded(app));
        assertTrue(ads.isAdmobInterstitialLoaded(app));
    }

    @Test
    public void watchedVideosAddFreeVipTimesAndVerifiedConnectionsUseThem() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        TextView play = home.findViewById(R.id.vipVideoPlay);
        TextView times = home.findViewById(R.id.vipVideoTV);
        assertTrue(AppHarness.await(() -> play.getText().toString().equals("Watch a video")));
        assertEquals("Free VIP times: 0", times.getText().toString());
        // the first tap plays the Facebook video, the next one the Admob video
        for (int watched = 1; watched <= 2; watched++) {
            play.performClick();
            String text = "Free VIP times: " + watched;
            assertTrue(text, AppHarness.await(() -> times.getText().toString().equals(text)));
        }
        // Expected counts after each decrement: 2 to 1, 1 to 0, then 0 stays 0 because the app's
        // receiver stops at zero.
        for (int left : new int[]{1, 0, 0}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_FREE_VIP_TIMES_DECR"));
            AppHarness.idle();
            assertEquals(left, app.getFreeTimes());
        }
        // The text followed each change through the update broadcast that setFreeTimes sends.
        assertEquals("Free VIP times: 0", times.getText().toString());
    }

    @Test
    public void backWithAnExitAdAsksBeforeLeaving() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        // Back only asks when an exit native ad is loaded, so the test waits for one first.
        assertTrue(AppHarness.await(() -> ads.getExitNativeAd() != null));
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertTrue(AppHarness.texts(exit.getWindow().getDecorView()).contains("Ad"));
        exit.findViewById(R.id.cancel).performClick();
        assertFalse(exit.isShowing());
        // Cancel closes the dialog and keeps the activity running.
        assertFalse(home.isFinishing());

        home.onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        // A second back builds a new dialog rather than reusing the closed one.
        assertNotSame(exit, again);
        again.findViewById(R.id.confirm).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void installReferrerSetsTheAdChannel() throws Exception {
        String params = xSocksApplication.urlParams;
        // Without a referrer extra nothing is stored and urlParams is unchanged.
        new CampaignTrackingReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("", PrefUtils.getString("CHANNEL_REFERRER", ""));
        assertEquals(params, xSocksApplication.urlParams);

        // The extra is encoded twice; the stored referrer is the fully decoded text, and its
        // utm_campaign value becomes the ad channel.
        String referrer = URLEncoder.encode(URLEncoder.encode("utm_source=x&utm_campaign=spring", "UTF-8"), "UTF-8");
        new CampaignTrackingReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        assertEquals("utm_source=x&utm_campaign=spring", PrefUtils.getString("CHANNEL_REFERRER", ""));
        assertEquals("spring", PrefUtils.getString("CHANNEL_AD", ""));
        // refreshChannel's format puts the channel last, hence endsWith.
        assertTrue(xSocksApplication.urlParams, xSocksApplication.urlParams.endsWith("&channel=spring"));
    }

    /** Asks for the home interstitial with both ads loaded; true when one was shown. */
    private boolean homeInterstitialShows(HomeActivity home) throws Exception {
        assertTrue(AppHarness.await(() -> ads.isAdmobInterstitialLoaded(app) && ads.isOtherInterstitialLoaded(app)));
        Dialog before = ShadowDialog.getLatestDialog();
        int admob = admobShown;
        ads.showHomeInterstitial(home, false, false);
        // A new latest dialog means the wait dialog appeared, the first sign that the gates let
        // the request through.
        boolean waitShown = ShadowDialog.getLatestDialog() != before;
        AppHarness.advance(1);
        // The Facebook interstitial sends no close broadcast, so its show is seen only as the
        // other ad no longer being loaded.
        return waitShown && (admobShown > admob || !ads.isOtherInterstitialLoaded(app));
    }

    private static void assertHidden(ViewGroup container) {
        assertFalse(container.isShown());
        assertEquals(0, container.getChildCount());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static; setAccessible lets private fields be
        // written.
        field.set(null, value);
    }

    private static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Each call yields a new object rather than a shared instance.
        return constructor.newInstance();
    }
}
