/*
 * Runs the home screen of a VPN client: it binds to the VPN service through its AIDL interface,
 * drives each connection attempt, and surrounds that attempt with server list, ad and VIP screens.
 * A server tap or toggle calls connectVpn, which asks for VpnService consent. The consent result
 * restarts a one-second countdown and starts the service. State callbacks from the service are
 * posted to mainHandler and handled in onStateChanged, which on CONNECTED runs the optional URL
 * check and on STOPPED either retries or reports failure. connectId and connectRetryCount are
 * shared by the countdown, the retry path, the check listeners and the elapsed-time calculation.
 * Receivers registered in onCreate are released in onDestroy together with the service binding.
 */
package free.unblock.vpnpro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import free.unblock.vpnpro.InitializeService;
import free.unblock.vpnpro.R;
import free.unblock.vpnpro.ad.FacebookAdManager;
import free.unblock.vpnpro.ad.AdProviderChain;
import free.unblock.vpnpro.ad.NativeAdViewBuilder;
import free.unblock.vpnpro.aidl.IVpnService;
import free.unblock.vpnpro.aidl.VpnCallback;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.service.xSocksVpnService;
import free.unblock.vpnpro.ui.j.ServerListAdapter;
import free.unblock.vpnpro.ui.k.AssetCopier;
import free.unblock.vpnpro.ui.k.PurchaseManager;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.PrefUtils;
import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.VpnConfigUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the layout and the abstract hooks for country, countdown, failure and native
 * ad UI, and this class calls those hooks as the connection state changes.
 */
public abstract class DBaseHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set true when the bound service reports a connected state or a CONNECTED callback arrives,
     * and false on binding to a disconnected service or on STOPPED. It is passed to the
     * interstitial calls.
     */
    protected boolean vpnConnected = false;
    /**
     * Cleared by connectVpn and set when the countdown reaches zero or URL verification fails.
     * updateFailedUi hands it to the subclass.
     */
    private boolean connectFailed;
    /**
     * The verification request in flight, kept so that a new check or the expiring countdown can
     * cancel it.
     */
    private com.android.volley.j.u2bb vpnCheckRequest;
    private TextView vipVideoPlayText;
    private TextView vipText;
    private TextView vipVideoText;
    private View vipVideoView;
    private View vipView;
    private View shareView;
    private View restoreView;
    private View rateView;

    private ProgressDialog progressDialog;
    private IVpnService vpnService;
    /**
     * Request code for the VpnService consent screen. It is distinct from 11, which is used for
     * the VIP and server list screens.
     */
    private int vpnRequestCode = 12;
    /**
     * Seconds left in the current attempt. It starts at 10 until onActivityResult resets it from
     * getConnectTimeout, and IPC retries also decrement it.
     */
    private int connectRetryCount = 10;
    /**
     * Value of connectRetryCount when the attempt started, so onVpnConnected can subtract the
     * remainder from it.
     */
    private int connectTotalTime = 10;
    /**
     * Incremented by every connectVpn call and handed to the verification request. Responses
     * carrying an older id are ignored.
     */
    protected int connectId = 0;
    protected User user = null;
    private Handler uiHandler;
    private ServerListAdapter serverAdapter;
    /**
     * Last state seen from the service. It stays null until onServiceConnected first sets it.
     */
    private Constants.State vpnState;
    /**
     * True only between an IPC retry in onStateChanged and the next onActivityResult, so that call
     * keeps the reduced countdown.
     */
    private boolean ipcRetry = false;
    private View rootView;
    protected Handler delayHandler = new Handler();
    /**
     * Refreshed 500 ms after onPause and reset to true in onResumeAds. Its negation tells the
     * interstitial logic that the app had gone to the background.
     */
    protected boolean isAppInForeground = true;
    /**
     * mainHandler replays service callbacks on the main thread. timerHandler carries only
     * countdownRunnable, so removeCallbacks on it stops just the countdown.
     */
    private Handler mainHandler, timerHandler;
    // Registered in onCreate and unregistered in onDestroy.
    private final BroadcastReceiver finishReceiver = new FinishReceiver(), initializeReceiver = new InitializeReceiver(),
            initAssetsReceiver = new InitAssetsReceiver(), vipTimesReceiver = new VipTimesReceiver(),
            rewardedVideoReceiver = new RewardedVideoReceiver();
    /**
     * Created inline in initServerList and held here so onDestroy can unregister it.
     */
    private BroadcastReceiver serverListReceiver;
    protected AdProviderChain rewardedVideo = AdProviderChain.getInstance();
    protected boolean needReload = false;
    /**
     * When set, onResume finishes the activity before doing any other work. onCreate clears it.
     */
    protected boolean shouldFinish = false;

    // Counts the connect timeout down once a second; at zero the attempt is treated as failed.
    protected Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.log("time i" + connectRetryCount);

            // Worked example with a timeout of 10: runs one to ten each take one second off, down
            // to 0, and the eleventh run takes this branch, so failure comes about eleven seconds
            // after the start.
            if (connectRetryCount == 0) {
                // Records the failure and stops the service. The pending verification request is
                // cancelled so it cannot report a result for the dead attempt.
                dataManager.markConnectFailed();
                dataManager.markVerifyFailed();

                connectFailed = true;
                stopVpn();
                if (vpnCheckRequest != null) {
                    vpnCheckRequest.cancel();
                }

                // Nothing is reposted on this branch, so the countdown chain ends here.
                maybeShowInterstitial();
            } else {
                connectRetryCount--;
                onCountdownTick(connectRetryCount);
                timerHandler.postDelayed(countdownRunnable, 1000);
            }
        }
    };
    protected LinearLayout otherNativeLayout;

    /**
     * Called by the service over its binder. It only forwards to onStateChanged, which moves the
     * work onto mainHandler.
     */
    VpnCallback.VpnCallbackStub serviceCallback = new VpnCallback.VpnCallbackStub() {

        @Override
        public void onStateChanged(int state, String msg) {
            LogUtils.log("state:" + state);
            DBaseHomeActivity.this.onStateChanged(state, msg);
        }
    };

    /**
     * The only source of vpnService. Until onServiceConnected runs, isServiceBound is false and
     * connectVpn shows the not-ready snackbar.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LogUtils.log("attachService onServiceConnected");
            vpnService = IVpnService.VpnServiceStub.asInterface(binder);
            try {
                // The callback is registered before the state is read, so changes after this point
                // reach onStateChanged.
                vpnService.registerCallback(serviceCallback);
                int state = vpnService.getState();

                // The integer state is an ordinal of Constants.State. The enum copy seeds the
                // duplicate check in onStateChanged.
                vpnState = Constants.State.values()[vpnService.getState()];
                if (Constants.State.isConnected(state)) {
                    vpnConnected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Offers an interstitial based on the live connection and on whether
                            // the app had left the foreground.
                            FacebookAdManager.getInstance().showInterstitial(DBaseHomeActivity.this, vpnConnected, !isAppInForeground);
                        }
                    });
                } else {
                    vpnConnected = false;
                }
                // Syncs the native ads and the displayed server with the state found at bind time.
                handleStateChange(vpnState, state);
                LogUtils.log("ServiceConnection");
            } catch (RemoteException e) {
                LogUtils.log("ServiceConnection fail");
                e.printStackTrace();
            }
        }

        // Deregistration is best effort because the remote side may already be gone. Clearing
        // vpnService makes every later call take its unbound path.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                if (vpnService != null) {
                    vpnService.unregisterCallback(serviceCallback);
                }
            } catch (RemoteException e) {
            }
            vpnService = null;
        }
    };

    private final Object lock = new Object();

    private boolean switching = false;
    private AlertDialog exitDialog;
    private AlertDialog adDialog;
    private AlertDialog loadingDialog;
    private RecyclerView serverListView;

    /**
     * Fills an ad view made by NativeAdViewBuilder. Optional assets that are null are set
     * INVISIBLE rather than GONE, so the layout keeps their space. setNativeAd comes last, after
     * all asset views are filled.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        // The media view is hidden whenever the layout has one, so only the icon shows the ad's
        // image.
        if (adView.getMediaView() != null) {
            adView.getMediaView().setVisibility(View.GONE);
        }
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Binds only when no interface is held, which prevents a second binding. BIND_AUTO_CREATE
     * creates the service if it is not running, and the result arrives later in serviceConnection.
     */
    private void bindVpnService() {
        if (vpnService == null) {
            LogUtils.log("attachService start");
            final Intent intent = new Intent(DBaseHomeActivity.this, xSocksVpnService.class);
            intent.setAction("io.github.xSocks.SERVICE_VPNHi");
            LogUtils.log("attachService end:" + bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE));
        }
        LogUtils.log("attachService end");
    }

    /**
     * The callback is unregistered only if the service had connected; the binding made in onCreate
     * is released either way.
     */
    private void unbindVpnService() {
        LogUtils.log("attachService deattachService");
        if (vpnService != null) {
            try {
                vpnService.unregisterCallback(serviceCallback);
            } catch (RemoteException e) {
                // there is nothing to do here
            }
            vpnService = null;
        }
        unbindService(serviceConnection);
    }

    /**
     * Run 800 ms after onCreate. It prepares the ad manager, preloads the native ad used by the
     * exit dialog, and attaches the banner.
     */
    private void initAds() {
        FacebookAdManager.getInstance().onLoadActivity(this);
        FacebookAdManager.getInstance().loadExitNativeAd(this);
        loadFacebookAd();
    }

    /**
     * Runs on every onResume. On each loaded ad, the adapter receives the manager's whole native
     * ad list and rebuilds its rows before redrawing.
     */
    private void loadNativeAd() {
        FacebookAdManager.getInstance().loadNativeAd(this, new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                if (serverAdapter != null) {
                    serverAdapter.addNativeAds(FacebookAdManager.getInstance().getNativeAds());
                    serverAdapter.rebuildItems();
                    serverAdapter.notifyDataSetChanged();
                    LogUtils.log("AdLoader notifyDataSetChanged");
                }
            }
        });
    }

    /**
     * The field is cleared only after a successful dismiss. Any exception from dismiss, for
     * example a dialog whose window is gone, is swallowed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }

    }

    // Every third failed connection test shows an interstitial if one is ready.
    private void maybeShowInterstitial() {
        // Example: counts of 3, 6 and 9 qualify, while 1, 2, 4 and 5 do not. Zero is excluded
        // explicitly because 0 % 3 is also 0.
        int testFailTimes = xSocksApplication.getInstance().getTestFailTimes();
        LogUtils.log("testFailTimes:" + testFailTimes);
        if (testFailTimes > 0 && (testFailTimes % 3 == 0)) {
            LogUtils.log("testFailTimes is time");
            if (FacebookAdManager.getInstance().isInterstitialReady(xSocksApplication.getInstance())) {
                FacebookAdManager.getInstance().showOrLoadInterstitial(xSocksApplication.getInstance());
            }
        }
    }

    /**
     * Confirming stops the service, offers an interstitial as disconnected, and then pauses the ad
     * manager. Cancel only closes the dialog.
     */
    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DBaseHomeActivity.this);
        builder.setTitle(R.string.discinnect_warning_dialog_message);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.discinnect_warning_dialog_disconnect, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopVpn();
                FacebookAdManager.getInstance().showInterstitial(DBaseHomeActivity.this, false, false);
                FacebookAdManager.getInstance().pause();
            }
        });
        builder.show();
    }

    /**
     * Finishes this screen on the exit broadcast unless the "from" extra is "homevpn". Senders
     * must include that extra, because equals is called on it directly.
     */
    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("from").equals("homevpn")) {
                finish();
            }
        }

    }

    private void registerExitReceiver() {
        final IntentFilter filter = new IntentFilter();
        // Local broadcast, so only senders inside this app can reach finishReceiver.
        filter.addAction("free.unblock.vpnpro.exitactivity");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the VIP screen or the server list, both launched with 11. On OK, any open
        // dialog is closed, a connection starts, and the displayed server is refreshed.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                try {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    if (adDialog != null)
                        adDialog.dismiss();
                } catch (Exception e) {
                }
                connectVpn();
                applyCurrentServer();
            }
        } else if (requestCode == vpnRequestCode) {
            if (resultCode == RESULT_OK) {
                // A fresh attempt restarts the countdown from dataManager.getConnectTimeout(). An IPC
                // retry keeps the already reduced count so retries cannot extend the timeout.
                // connectTotalTime records the starting value so onVpnConnected can work out the
                // elapsed seconds.
                if (!ipcRetry) {
                    connectRetryCount = dataManager.getConnectTimeout();
                }
                ipcRetry = false;
                connectTotalTime = connectRetryCount;
                updateCountdownUi();
                startVpn();
                // Removing before posting keeps a single countdown chain. Two chains would take
                // two seconds off per second.
                timerHandler.removeCallbacks(countdownRunnable);
                timerHandler.postDelayed(countdownRunnable, 1000);

            } else {
                // Without consent no countdown is started and the service is not asked to connect.
                Log.e("TAG", "Failed to start VpnService");
            }
        }
    }

    /**
     * When an exit native ad is loaded, back shows it in a dialog and returns without calling
     * super, so only the confirm button finishes. If building the dialog throws, control falls
     * through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        UnifiedNativeAd exitNativeAd = FacebookAdManager.getInstance().getExitNativeAd();
        if (exitNativeAd != null) {
            try {
                LogUtils.log("onBackPressed show time");
                AlertDialog.Builder builder = new AlertDialog.Builder(DBaseHomeActivity.this);
                View exitLayout = getLayoutInflater().inflate(R.layout.layout_exit_ad, null);
                exitLayout.setPadding(0, 0, 0, 0);
                builder.setView(exitLayout);
                View nativeAdView = exitLayout.findViewById(R.id.ad_view);
                populateNativeAd(exitNativeAd, new NativeAdViewBuilder(nativeAdView).build());
                // Outside taps cannot close the dialog. The key listener below handles the back
                // key instead.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, final KeyEvent event) {
                        // Returning false leaves the event unconsumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // The isFinishing check avoids dismissing a dialog whose activity is
                            // already tearing down.
                            if (exitDialog != null && !isFinishing()) {
                                exitDialog.dismiss();
                            }
                        }
                        return false;
                    }
                });
                exitLayout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (exitDialog != null && !isFinishing()) {
                            exitDialog.dismiss();
                        }
                    }
                });
                exitLayout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (exitDialog != null && !isFinishing()) {
                            exitDialog.dismiss();
                        }
                        // Confirm finishes the activity even when exitDialog was null.
                        finish();
                    }
                });
                exitDialog = builder.create();
                exitDialog.show();
                return;
            } catch (Exception e) {
            }
        } else {
            LogUtils.log("onBackPressed not show");
        }
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. initViews registers this listener on the rate, VIP, share,
        // restore, video and free-VIP views.
        switch (v.getId()) {
            case R.id.action_gift:
                FacebookAdManager.getInstance().showOrLoadInterstitial(dataManager);
                break;
            case R.id.headerView:
                break;
            case R.id.rateRL:
                AppUtils.rateApp(DBaseHomeActivity.this);
                break;
            case R.id.shareRL:
                AppUtils.shareText(DBaseHomeActivity.this, getResources().getString(R.string.settings_share),
                        getResources().getString(R.string.settings_share_content) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                break;
            case R.id.vipRL:
                Intent intent = new Intent(DBaseHomeActivity.this, VIPActivity.class);
                // Uses code 11, so a successful return connects through onActivityResult.
                startActivityForResult(intent, 11);
                break;
            case R.id.restoreVipRL:
                restoreVip();
                break;
            case R.id.freeVipVideoRe:
            case R.id.vipVideoPlay:
                // Requests a load and then tries to show at once. updateVideoButton reflects
                // readiness when the loaded or closed broadcasts arrive.
                if (rewardedVideo != null) {
                    rewardedVideo.loadAds(this, true);
                    rewardedVideo.showRewardedAd();
                }
                break;
            case R.id.freevipRL:
                onFreeVipClicked();
                break;
            case R.id.selectServerRL:
                openServerList();
                break;
            default:
                break;
        }

    }

    /**
     * The order matters: views and handlers must exist before the service binding starts, because
     * its callbacks post to mainHandler. Receivers are registered before InitializeService starts,
     * so its broadcasts are not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(v);
        rootView = v;
        shouldFinish = false;
        uiHandler = new Handler();

        // The ads SDK is initialized only when remote config supplies an app id. An empty value
        // skips it.
        String resource = xSocksApplication.getRemoteConfig().getString("admob_ad_appid");
        if (!TextUtils.isEmpty(resource)) {
            MobileAds.initialize(this, resource);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.profile_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LogUtils.log("onMenuItemClick");
                // Refresh re-copies the bundled assets. On success the server list is reloaded on
                // the UI thread and an interstitial is offered. On failure only a toast is shown.
                if (item.getItemId() == R.id.refresh) {
                    showLoading();
                    AssetCopier.copyAssets(xSocksApplication.getInstance(),
                            new AssetCopier.AssetCopyListener() {
                                @Override
                                public void onSuccess() {
                                    DBaseHomeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                hideLoading();
                                                serverAdapter.setServers(xSocksApplication.getInstance().getServers());
                                                serverAdapter.rebuildItems();
                                                serverAdapter.notifyDataSetChanged();
                                                Toast.makeText(xSocksApplication.getInstance(), R.string.serverlist_loadsuccess, Toast.LENGTH_SHORT).show();
                                                FacebookAdManager.getInstance().showOrLoadInterstitial(xSocksApplication.getInstance());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    DBaseHomeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            Toast.makeText(xSocksApplication.getInstance(), R.string.serverlist_loadfail, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                }
                // Returning false leaves the menu event unconsumed.
                return false;
            }
        });
        toolbar.setTitle(R.string.app_name);
        // Both handlers are created before initVpnService, since a service callback can arrive as
        // soon as the binding completes.
        mainHandler = new Handler();
        timerHandler = new Handler();
        initViews();
        initServerList();
        initVpnService();
        // Both receivers react to InitializeService broadcasts, and the service is started a few
        // lines below.
        LocalBroadcastManager.getInstance(this).registerReceiver(initializeReceiver, new IntentFilter(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
        LocalBroadcastManager.getInstance(this).registerReceiver(initAssetsReceiver, new IntentFilter(InitializeService.ACTION_ASSETS_INIT));
        // The binding is not complete yet, so inside getCurrentServer the state query on the null
        // interface throws, is caught, and the selected server is used.
        refreshUserAndServer();
        startService(new Intent(this, InitializeService.class));
        LogUtils.log("BaseHomeActivity onCreate");
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initAds();
            }
        }, 800);
        xSocksApplication.onHomeCreated();
        registerExitReceiver();
        // Requests storage permission. The granted and denied results are only logged or ignored.
        AndPermission.with(this).permission("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                LogUtils.log("onGranted onGranted success");
            }
        }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
            }
        }).start();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FREE_VIP_TIMES_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(vipTimesReceiver, filter);

        final IntentFilter filter1 = new IntentFilter();
        filter1.addAction("ACTION_REWARDED_VIDEO_LOADED");
        filter1.addAction("ACTION_REWARDED_VIDEO_CLOSED");
        LocalBroadcastManager.getInstance(this).registerReceiver(rewardedVideoReceiver, filter1);
    }

    /**
     * Updates the free VIP count text whenever the free-times update broadcast arrives. The work
     * is hopped onto the UI thread.
     */
    private class VipTimesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_FREE_VIP_TIMES_UPDATE")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFreeTimesText();
                    }
                });
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it cannot call stopVpn or subclass hooks after destruction.
        timerHandler.removeCallbacks(countdownRunnable);
        // Covers all six receivers, including serverListReceiver, which initServerList assigns.
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{finishReceiver, initializeReceiver, initAssetsReceiver,
                vipTimesReceiver, rewardedVideoReceiver, serverListReceiver}) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        // Releases the binding made in onCreate and drops the callback if the service had
        // connected.
        unbindVpnService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("DB onPause");
        // The foreground check waits 500 ms so the next activity or the home screen has time to
        // come up first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isAppInForeground = AppUtils.isAppInForeground();
                LogUtils.log("isAppInForeground:" + isAppInForeground);
            }
        }, 500);


    }

    /**
     * Each resume refreshes the user and free-times text, schedules ad work after 300 ms, and
     * re-copies assets. A successful copy broadcasts a server list update, which reaches
     * initializeReceiver and serverListReceiver.
     */
    @Override
    protected void onResume() {
        LogUtils.log("DB onResume " + AppUtils.isAppInForeground());
        super.onResume();
        // Exits early so a screen meant to close does no resume work.
        if (shouldFinish) {
            finish();
            return;
        }
        try {
            updateUserInfo();
            updateFreeTimesText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onResumeAds();
            }
        }, 300);
        AssetCopier.copyAssets(DBaseHomeActivity.this, new AssetCopier.AssetCopyListener() {
            @Override
            public void onSuccess() {
                LocalBroadcastManager.getInstance(dataManager).sendBroadcast(new Intent(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
            }

            @Override
            public void onFailure() {
            }
        });
        // Forwards to the ad manager's resume with this activity.
        pauseAds();

        loadNativeAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.log("DB onStart");
    }

    /**
     * Service callbacks are posted to mainHandler so every field here is touched on the main
     * thread. A repeat of the last state is ignored.
     */
    public void onStateChanged(final int state, String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vpnState.ordinal() == state) {
                    return;
                }
                vpnState = Constants.State.values()[state];
                onVpnStateChanged(vpnState);
                switch (vpnState) {
                    case CONNECTED:
                        // Verification runs before the flag is set. A failed check then stops the
                        // service and leads back here with STOPPED.
                        onConnectedCheck();
                        vpnConnected = true;
                        break;
                    case STOPPED:
                        LogUtils.log("stopRunner IPC:" + PrefUtils.getBoolean("IPC_FAIL", false));
                        // When the IPC_FAIL preference is set and more than 3 seconds remain, the
                        // attempt is retried instead of failed. Example: with 6 left, STOPPED
                        // retries at 5, 4 and 3, and the next STOPPED at 3 falls through to
                        // failure.
                        if (PrefUtils.getBoolean("IPC_FAIL", false)) {
                            if (connectRetryCount > 3) {
                                connectRetryCount--;
                                ipcRetry = true;
                                LogUtils.log("IPCFAIL retry connectvpn,mConnectReciprocalTime:" + connectRetryCount);
                                // connectVpn ends in onActivityResult, where ipcRetry keeps the
                                // reduced count. The return skips the failure UI and leaves the
                                // countdown running.
                                connectVpn();
                                return;
                            }
                        }
                        vpnConnected = false;
                        updateFailedUi();
                        // The attempt is over, so the countdown must not later fire its own
                        // failure branch.
                        timerHandler.removeCallbacks(countdownRunnable);
                        break;
                    case CONNECTING:
                        break;
                    case STOPPING:
                        break;
                }
            }
        });
    }

    /**
     * Receives the server chosen by getCurrentServer whenever applyCurrentServer finds one.
     */
    protected abstract void onServerChanged(ServerModel currentServer);

    /**
     * No-op hook, called with each new state before the switch in onStateChanged.
     */
    public void onVpnStateChanged(Constants.State state) {
    }

    /**
     * Does nothing when savedState counts as available. Otherwise it clears native ads and
     * re-pushes the current server to the subclass.
     */
    public void handleStateChange(final Constants.State state, int savedState) {
        if (Constants.State.isAvailable(savedState)) {
            return;
        }
        resetNativeAds();
        applyCurrentServer();
    }

    /**
     * Does nothing when neither a connected nor a selected server exists.
     */
    protected void applyCurrentServer() {
        ServerModel currentServer = getCurrentServer();
        if (currentServer != null) {
            onServerChanged(currentServer);
        }
    }

    /**
     * Shows a loading dialog while purchases are queried. Both callbacks hop to the UI thread to
     * close it, and only onVerified goes on to show the result dialog, unless the activity is
     * finishing.
     */
    protected void restoreVip() {
        LayoutInflater inflater_2 = LayoutInflater.from(DBaseHomeActivity.this);
        View loadingView = inflater_2.inflate(R.layout.restore_loading, null);
        final AlertDialog.Builder builder_loading = new AlertDialog.Builder(DBaseHomeActivity.this);
        builder_loading.setTitle("Restore VIP");
        builder_loading.setView(loadingView);
        builder_loading.setNegativeButton("取消", null);
        final AlertDialog dialog = builder_loading.show();
        PurchaseManager purchaseManager = new PurchaseManager();
        purchaseManager.queryPurchases(new PurchaseManager.PurchaseCallback() {
            @Override
            public void onStatus(int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onVerified(boolean status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.dismiss();
                            if (!isFinishing()) {
                                showRestoreResult();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * The message depends on the VIP flag of the current user after the query. The VIP text is
     * then refreshed, and errors there are ignored.
     */
    protected void showRestoreResult() {
        String msg = dataManager.getCurrentUser().isIsVip() ? "VIP resotre success" : "VIP is expire";
        AlertDialog.Builder builder_result = new AlertDialog.Builder(DBaseHomeActivity.this);
        builder_result.setTitle("Restore Result");
        builder_result.setMessage(msg);
        builder_result.setPositiveButton("确定", null);
        builder_result.show();
        try {
            updateUserInfo();
        } catch (Exception e) {
        }
    }

    /**
     * Resets the VPN UI, preloads the interstitial and the rewarded video, and falls back to the
     * home interstitial when the main one is not shown. isAppInForeground is reset afterwards, so
     * only the next onPause check can mark a background trip.
     */
    protected void onResumeAds() {
        try {
            resetVpnUi();
            FacebookAdManager.getInstance().loadInterstitial(xSocksApplication.getInstance());
            rewardedVideo.loadAds(this);
            if (!FacebookAdManager.getInstance().showInterstitial(DBaseHomeActivity.this, vpnConnected, !isAppInForeground))
                FacebookAdManager.getInstance().showHomeInterstitial(this, false, false);
            isAppInForeground = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A small loading dialog covers the 300 ms before a home interstitial shows. */
    public void onPreInterstitial() {
        adDialog = new AlertDialog.Builder(this).setView(new android.widget.ProgressBar(this)).show();
    }

    /**
     * Closes the loading dialog opened by onPreInterstitial.
     */
    public void onShowInterstitial() {
        if (adDialog != null) adDialog.dismiss();
    }

    /**
     * Refreshes the VPN UI through the subclass hook without a country change.
     */
    protected void resetVpnUi() {
        onVpnUiRefresh(false);
    }

    /**
     * Optional views are null-checked or wrapped in try, so a subclass layout may omit them.
     * onViewsBound runs last, after all base listeners are set.
     */
    protected void initViews() {
        vipText = (TextView) findViewById(R.id.vipTV);
        rateView = findViewById(R.id.rateRL);
        if (rateView != null) {
            rateView.setOnClickListener(this);
        }
        vipView = findViewById(R.id.vipRL);
        if (vipView != null) {
            vipView.setOnClickListener(this);
        }
        shareView = findViewById(R.id.shareRL);
        if (shareView != null) {
            shareView.setOnClickListener(this);
        }
        restoreView = findViewById(R.id.restoreVipRL);
        if (restoreView != null) {
            restoreView.setOnClickListener(this);
        }
        otherNativeLayout = (LinearLayout) findViewById(R.id.otherNativeView);
        try {
            vipVideoText = (TextView) findViewById(R.id.vipVideoTV);
            vipVideoView = findViewById(R.id.freeVipVideoRe);
            vipVideoPlayText = (TextView) findViewById(R.id.vipVideoPlay);
            vipVideoView.setOnClickListener(this);
            vipVideoPlayText.setOnClickListener(this);
            // Sets the play button to its ready or waiting look as soon as the views exist.
            updateVideoButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final View freeVipView = findViewById(R.id.freevipRL);
            if (freeVipView != null) {
                freeVipView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onViewsBound();

    }

    /**
     * Prefers the connected server, but only while the service reports a connected state.
     * Otherwise, or when the state query fails, it returns the selected server, or null if none is
     * selected.
     */
    protected ServerModel getCurrentServer() {
        ServerModel currentServer = dataManager.getConnectedServer();
        if (currentServer != null) {
            try {
                if (Constants.State.isConnected(vpnService.getState())) {
                    return currentServer;
                }
            } catch (Exception e) {

            }
        }
        currentServer = dataManager.getSelectedServer();
        if (currentServer != null) {
            return currentServer;

        }
        return null;
    }

    /**
     * Receives the starting countdown value when an attempt begins.
     */
    protected abstract void onCountdownUiChanged(int countdown);

    /**
     * Receives connectFailed when the service stops for good.
     */
    protected abstract void onVpnFailedChanged(boolean connectFailed);

    public void pauseAds() {
        FacebookAdManager.getInstance().resume(DBaseHomeActivity.this);
    }

    /**
     * Receives each remaining-seconds value, from the start value minus one down to 0.
     */
    protected abstract void onCountdownTick(int countdown);

    /**
     * No-op hook. onVpnConnected passes true when the connected country differs from the last one.
     */
    protected void onVpnUiRefresh(boolean isChangeCountry) {
    }

    /**
     * Formats the free VIP count into the video text. A missing view shows up as a caught and
     * logged exception.
     */
    protected void updateFreeTimesText() {
        try {
            String freeVipTimes = getString(R.string.vip_free_times, dataManager.getFreeTimes());
            vipVideoText.setText(freeVipTimes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initVpnService() {
        bindVpnService();
    }

    /**
     * Switches the play button between its ready style and its waiting style. It is called from
     * initViews and on every rewarded video broadcast.
     */
    protected void updateVideoButton() {
        try {
            if (rewardedVideo.isRewardedAdReady()) {
                vipVideoPlayText.setBackgroundResource(R.drawable.color_primary_view_bg);
                vipVideoPlayText.setText(R.string.vip_play_free_times);
            } else {
                vipVideoPlayText.setBackgroundResource(R.drawable.wait_view_bg);
                vipVideoPlayText.setText(R.string.vip_play_video_not_ready);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new attempt: it clears the failure flag, and the new connectId
     * invalidates pending check responses. An attempt still connecting is stopped first, then
     * consent is requested.
     */
    protected void connectVpn() {
        LogUtils.log("connectVpn start");
        connectFailed = false;
        connectId++;
        try {
            if (isServiceBound() && Constants.State.isConnecting(vpnService.getState())) {
                stopVpn();
            }
            if (isServiceBound()) {
                LogUtils.log("vpn server is ready");
                requestVpnPermission();
            } else {
                LogUtils.log("vpn server not ready");
                Snackbar.make(rootView, getString(R.string.vpn_noready), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Snackbar.make(rootView, getString(R.string.vpn_service_connect_fail), Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    public boolean isServiceBound() {
        return (vpnService != null);
    }

    /**
     * The URL list always starts with the plain Google home page. It then adds either the override
     * URL from preferences or each check URL of the selected server, with a random t, the user
     * name and the server host as query parameters.
     */
    protected void checkVpnConnected() {

        List<String> urls = new ArrayList<>();
        urls.add("https://www.google.com");

        ServerModel defaultServer = dataManager.getSelectedServer();
        String speCheckUrl = PrefUtils.getString("CONFIG_CHECK_VPN_CONNECT_URL", "");
        String userName = dataManager.getCurrentUser().getUser();
        if (TextUtils.isEmpty(speCheckUrl)) {
            String[] checkUrls = defaultServer.getCheckConnectSuccessUrl();
            // A server with no check URLs counts as verified at once, and no request is made.
            if (checkUrls.length == 0) {
                LogUtils.log("getCheckConnectSuccessUrl is null");
                onVpnConnected();
                return;
            }
            for (int i = 0; i < checkUrls.length; i++) {
                urls.add(checkUrls[i] + "?t=" + Math.random() + "&u=" + userName + "&host=" + defaultServer.getServerHost());
            }
        } else {
            urls.add(speCheckUrl + "?t=" + Math.random() + "&u=" + userName + "&host=" + defaultServer.getServerHost());
        }

        for (int i = 0; i < urls.size(); i++) {
            LogUtils.log("urls.get(i):" + urls.get(i));
        }
        // Any earlier check is cancelled before a new one is made, so only the newest request
        // stays active.
        if (vpnCheckRequest != null) {
            System.out.println("mStringRequestVPNConnectedCheck cancel");
            vpnCheckRequest.cancel();
        }
        // The request carries connectId, the check timeout, the server's in-app VPN switch and the
        // URL list. Its listeners compare their result against connectId.
        vpnCheckRequest = new com.android.volley.j.u2bb(DBaseHomeActivity.this, connectId,
                dataManager.getCheckTimeout(), defaultServer.isAppInnerVPNSwitch(), 0, urls, "", new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] flag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.log("Utils.byteArrayToInt(flag) connectId no same:" + AppUtils.byteArrayToInt(flag));
                        // The response body holds the id of the attempt it was made for. A
                        // mismatch means connectVpn has since started a newer attempt.
                        if (AppUtils.byteArrayToInt(flag) != connectId) {
                            LogUtils.log("onResponse success connectId no same");
                            return;
                        }
                        onVpnConnected();
                    }
                });
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error carries the same attempt id as a flag. Errors from older
                        // attempts are dropped.
                        if (connectId != error.getFlag()) {
                            LogUtils.log("connectId no same");
                            return;
                        }
                        // At zero the countdown is ending the attempt itself, so the error only
                        // logs.
                        if (connectRetryCount > 0) {
                            LogUtils.log("urls response error :" + error.getMessage());
                            timerHandler.removeCallbacks(countdownRunnable);
                            stopVpn();
                            // With IPC_FAIL set and more than 3 seconds left, no failure is
                            // recorded. The stop leads to STOPPED, where onStateChanged retries
                            // the connection.
                            if (PrefUtils.getBoolean("IPC_FAIL", false)) {
                                if (connectRetryCount > 3) {
                                    return;
                                }
                            }
                            connectFailed = true;
                            dataManager.markConnectFailed();
                            dataManager.markVerifyFailed();

                            Snackbar.make(rootView, getString(R.string.vpn_service_verfiy_fail), Snackbar.LENGTH_LONG).show();
                            maybeShowInterstitial();
                        } else {
                            LogUtils.log("mConnectReciprocalTime end");
                        }
                    }
                });
            }
        });
    }

    /**
     * prepare returns an intent only when the user has not yet granted consent. Otherwise the
     * granted path in onActivityResult runs directly.
     */
    public void requestVpnPermission() {
        final Intent prepared = VpnService.prepare(this);
        if (prepared != null) {
            startActivityForResult(prepared, vpnRequestCode);
        } else {
            onActivityResult(vpnRequestCode, RESULT_OK, null);
        }
    }

    /**
     * URL verification runs only when dataManager.isNeedCheckConnect() is true. Otherwise the connection
     * is accepted as is. Any exception is swallowed, which leaves the countdown to end the
     * attempt.
     */
    protected void onConnectedCheck() {
        try {
            if (dataManager.isNeedCheckConnect()) {
                checkVpnConnected();
            } else {
                onVpnConnected();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Subclass ad clearing is best effort, and any exception is swallowed.
     */
    protected void resetNativeAds() {
        try {
            clearNativeAds();
        } catch (Exception e) {
        }
    }

    protected void initServerList() {
        serverListView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DBaseHomeActivity.this);
        serverListView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        List<ServerModel> models = xSocksApplication.getInstance().getServers();
        ServerModel defaultServer = dataManager.getSelectedServer();
        // Scrolls to the first entry that isSameServer matches with the selected server. If none
        // matches, the list stays at the top.
        for (int i = 0; i < models.size(); i++) {
            if (xSocksApplication.getInstance().isSameServer(defaultServer, models.get(i))) {
                linearLayoutManager.scrollToPosition(i);
                break;
            }
        }

        serverAdapter = new ServerListAdapter(this, defaultServer);
        serverAdapter.setServers(models);
        serverAdapter.setCurrentServer(defaultServer);
        List<UnifiedNativeAd> nativeAds = FacebookAdManager.getInstance().getNativeAds();
        // Native ads are merged into the rows only when the manager already holds some. Later
        // loads arrive through loadNativeAd.
        if (nativeAds.size() > 0) {
            serverAdapter.addNativeAds(nativeAds);
            serverAdapter.rebuildItems();
        }
        serverListView.setAdapter(serverAdapter);
        serverAdapter.setOnItemClickListener(new ServerListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                ServerModel serverModel = serverAdapter.getServer(position);
                // VIP servers are refused to non-VIP users with a tip, and the selection is left
                // unchanged.
                if (serverModel.isIsVip() && !xSocksApplication.getInstance().getCurrentUser().isIsVip()) {
                    AppUtils.showVipTip(DBaseHomeActivity.this);
                    return;
                }
                // Stores the choice app-wide and marks it in the list before connecting.
                xSocksApplication.getInstance().setSelectedServer(serverModel);
                serverAdapter.setCurrentServer(serverModel);
                serverAdapter.notifyDataSetChanged();
                try {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    if (adDialog != null)
                        adDialog.dismiss();
                } catch (Exception e) {
                }
                connectVpn();
            }
        });

        // Listens for the same action as initializeReceiver, so a server list update both redraws
        // the rows and re-applies the current server.
        LocalBroadcastManager.getInstance(DBaseHomeActivity.this).registerReceiver(serverListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    LogUtils.log("ServerList Load Success Update");
                    serverAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }, new IntentFilter(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
    }

    /**
     * Does nothing while unbound. An available state starts a connection, and any other state asks
     * for confirmation before disconnecting.
     */
    protected void toggleVpn() {
        if (vpnService == null) {
            return;
        }

        try {
            if (Constants.State.isAvailable(vpnService.getState())) {
                connectVpn();
            } else {
                showDisconnectDialog();
            }
        } catch (RemoteException e) {
        }
    }

    protected abstract void onFreeVipClicked();

    protected abstract int getLayoutId();

    protected void updateCountdownUi() {
        onCountdownUiChanged(connectRetryCount);
    }

    /**
     * Re-reads the user and pushes the current server to the subclass.
     */
    protected void refreshUserAndServer() {
        user = dataManager.getCurrentUser();
        applyCurrentServer();
    }

    /**
     * Attaches the ad manager's banner to the fbAdView container. A layout without it only logs
     * the error.
     */
    protected void loadFacebookAd() {
        try {
            ViewGroup fbAdView = (ViewGroup) findViewById(R.id.fbAdView);
            FacebookAdManager.getInstance().attachBanner(fbAdView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateFailedUi() {
        onVpnFailedChanged(connectFailed);
    }

    protected void onVpnConnected() {
        // Broadcasts a decrement of the free VIP count for this connection.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_FREE_VIP_TIMES_DECR"));
        resetNativeAds();
        // Example: an attempt that started at 10 and connected with 7 left records 3 seconds.
        int connectTime = (connectTotalTime - connectRetryCount);
        dataManager.setConnectUsedTime(connectTime);
        timerHandler.removeCallbacks(countdownRunnable);

        ServerModel currentServer = null;
        try {
            LogUtils.log("updateBaseServerList connected update");
            currentServer = dataManager.getConnectedServer();
            // Passes the connected server's host to dataManager. A missing server throws here, is
            // logged, and leaves currentServer null for the country check.
            dataManager.updateConnectedHost(currentServer.getServerHost());
        } catch (Exception e) {
            e.printStackTrace();
        }
        User user = dataManager.getCurrentUser();
        if (user != null) {
            int connectedShowIntIntval = user.getConnectedShowIntIntval();
            // An interval of 5 schedules a ready interstitial 5000 ms after connecting. Zero or
            // less shows none.
            if (connectedShowIntIntval > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FacebookAdManager.getInstance().isInterstitialReady(DBaseHomeActivity.this)) {
                            FacebookAdManager.getInstance().showOrLoadInterstitial(DBaseHomeActivity.this);
                        }
                    }
                }, connectedShowIntIntval * 1000);
            }
        }

        if (currentServer != null) {
            try {
                String countryCode = currentServer.getCountry();
                // The refresh hook runs only when the country differs from the last connected one,
                // and the new country is then stored.
                if (!xSocksApplication.getInstance().getLastCountry().equals(countryCode)) {
                    onVpnUiRefresh(true);
                }
                xSocksApplication.getInstance().setLastCountry(countryCode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Expects a bound service. It is reached only from onActivityResult, after connectVpn has
     * checked the binding.
     */
    public void startVpn() {
        try {
            vpnService.start(VpnConfigUtils.getConfig());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while unbound, and remote errors are ignored, so callers may stop repeatedly.
     */
    public void stopVpn() {
        LogUtils.log("serviceStop");
        if (vpnService != null) {
            try {
                vpnService.stop();
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    protected void updateUserInfo() {
        user = dataManager.getCurrentUser();
        String freeVipTimes = null;
        // Only VIP users get their remaining days written. For others the existing text is left
        // unchanged.
        if (user != null && user.isIsVip()) {
            freeVipTimes = String.valueOf(user.getTimeLeft()) + " " + getString(R.string.vip_days_remain);
            if (vipText != null) {
                vipText.setText(freeVipTimes);
            }
        }
    }

    protected void openServerList() {
        Intent intent = new Intent(this, VPNServerList.class);
        Bundle mBundle = new Bundle();
        // The current server is passed under the key "CurentConnectServer". A successful return
        // uses code 11 to connect.
        mBundle.putSerializable("CurentConnectServer", getCurrentServer());
        intent.putExtras(mBundle);
        startActivityForResult(intent, 11);
    }

    protected abstract void onViewsBound();

    /**
     * Refreshes the play button when a rewarded video finishes loading or is closed, on the UI
     * thread.
     */
    private class RewardedVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.log("REAd action:" + intent.getAction());
            try {
                if (intent.getAction().equals("ACTION_REWARDED_VIDEO_LOADED")
                        || intent.getAction().equals("ACTION_REWARDED_VIDEO_CLOSED")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateVideoButton();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected abstract void clearNativeAds();

    /**
     * Handles the server list update from InitializeService and from onResume's asset copy by
     * re-applying the server and the user info.
     */
    private class InitializeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("InitializeServiceReceiver");
            applyCurrentServer();
            updateUserInfo();
        }
    }

    /**
     * Handles the assets-ready broadcast by closing the progress dialog if one is open.
     */
    private class InitAssetsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("InitAssetsServiceReceiver");
            dismissProgressDialog();
        }
    }
}
