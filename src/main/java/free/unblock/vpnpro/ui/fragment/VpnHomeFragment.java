/*
 * Runs a VPN home screen that binds to the VPN service, starts and stops the tunnel, times each
 * connect attempt, verifies the tunnel over HTTP and charges coins on the first connect of a day;
 * subclasses supply the layout and UI reactions through abstract hooks. onActivityCreated wires
 * the views, binds the service and registers the server-list receiver. connectVpn bumps connectId
 * and asks for VPN permission, and the permission result in onActivityResult starts the service
 * and the countdown. Service state changes are posted to uiHandler, and CONNECTED leads through
 * verifyConnection to onConnectSuccess or the fail dialog. connectId, reconnectCountdown and
 * connectFailed are shared by the countdown, the IPC retry path and the check callbacks.
 */
package free.unblock.vpnpro.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import free.unblock.vpnpro.InitializeService;
import free.unblock.vpnpro.R;
import free.unblock.vpnpro.ad.FacebookAdManager;
import free.unblock.vpnpro.aidl.IVpnService;
import free.unblock.vpnpro.aidl.VpnCallback;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.service.xSocksVpnService;
import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.VPNServerList;
import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.PrefUtils;
import free.unblock.vpnpro.utils.VpnConfigUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class VpnHomeFragment extends BaseFragment implements View.OnClickListener {

	protected View rootView;
	private View rateView;
	private View vipView;
	private TextView vipTextView;
	private TextView coinsTipsView;
	private View coinsView;
	private TranslateAnimation slideAnimation;
	protected xSocksApplication app;
	protected LinearLayout otherAdLayout;
	/**
	 * Last service state seen, first read in onServiceConnected; onVpnStateChanged compares
	 * ordinals with it so a repeated state is ignored.
	 */
	private Constants.State vpnState;
	/**
	 * Both are created in onActivityCreated; timerHandler carries only countdownRunnable, so
	 * removeCallbacks on it stops the countdown.
	 */
	private Handler uiHandler, timerHandler;
	protected BaseHomeActivity activity;
	protected boolean resumed = false;
	private Handler timeoutHandler = new Handler();
	/**
	 * Request codes let onActivityResult tell the server list result from the VPN permission
	 * result.
	 */
	private int serverListRequestCode = 11;
	private int vpnPrepareRequestCode = 12;
	/**
	 * Seconds left in the current attempt. It is reset from app.getConnectTimeout on a fresh
	 * connect, lowered once per tick and once per IPC retry, and IPC retries stop once it is 3 or
	 * lower.
	 */
	private int reconnectCountdown = 10;
	/**
	 * Countdown value at the start of the attempt; onConnectSuccess subtracts the remaining
	 * countdown from it to get the seconds the connect took.
	 */
	private int connectTotalTime = 10;
	/**
	 * Time of the last handled onResume, used to drop resumes that come less than 500 ms apart.
	 */
	AtomicLong lastResumeMillis = new AtomicLong(0);
	private AlertDialog pendingDialog;
	private AlertDialog failDialog;
	private ImageLoader imageLoader;
	private Handler backgroundHandler;
	/**
	 * Incremented by every connectVpn call and handed to the check request; a response or error
	 * carrying another id belongs to an older attempt and is ignored.
	 */
	protected int connectId = 0;
	protected User user = null;
	private boolean connected = false;
	/**
	 * Set when a STOPPED state under IPC_FAIL triggers a retry, so the permission result keeps the
	 * already lowered countdown instead of resetting it.
	 */
	private boolean ipcRetry = false;
	/**
	 * Current verification request; it is cancelled before a new one replaces it and when the
	 * countdown runs out.
	 */
	private com.android.volley.j.u2bb connectCheckRequest;
	/**
	 * Passed to showLoadingState so the subclass can show a failed state rather than a plain idle
	 * one.
	 */
	private boolean connectFailed = false;
	/**
	 * Refreshed 500 ms after each onPause and only logged in onResume.
	 */
	public boolean isAppInForeground = true;

	/**
	 * Runs on the server-list update broadcast registered in onActivityCreated, so the shown server and VIP days
	 * follow fresh data.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				updateServerInfo();
				refreshVipTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One instance, so the same receiver object is registered in onActivityCreated and
	 * unregistered in onDestroy.
	 */
	private final RefreshReceiver refreshReceiver = new RefreshReceiver();

	/**
	 * Non-null only between onServiceConnected and a disconnect or unbind; isVpnServiceBound
	 * depends on this.
	 */
	private IVpnService vpnService;

	/**
	 * Subclass hooks. updateConnectedUi and showLoadingState are called through wrappers that
	 * catch and print any exception.
	 */
	protected abstract int getLayoutId();

	protected abstract void updateConnectedUi();

	protected abstract void showServer(ServerModel server);

	protected abstract void showLoadingState(boolean connectFailed);

	protected abstract void initSubclassViews();

	protected abstract void openVipPage();

	protected abstract void setCountdownTime(int time);

	protected void refreshUserAndServer() {
		user = app.getCurrentUser();
		updateServerInfo();
	}

	/**
	 * Only VIP users get the label updated, for example 5 days left gives "5 " plus the
	 * remaining-days string. For other users the label keeps its previous text.
	 */
	protected void refreshVipTime() {
		user = app.getCurrentUser();
		if (user != null && user.isIsVip()) {
			int daysLeft = user.getTimeLeft();
			String vipDays = String.valueOf(daysLeft) + " "
					+ app.getString(R.string.vip_days_remain);
			vipTextView.setText(vipDays);
		}
	}

	protected void updateServerInfo() {
		ServerModel model = getCurrentServer();
		if (model != null) {
			showServer(model);
		}
	}

	/**
	 * The connected server is returned only when the service reports a connected state. Any
	 * exception, including the NullPointerException thrown while the service is unbound, falls
	 * through to the selected server, and null comes back if neither exists.
	 */
	protected ServerModel getCurrentServer() {
		ServerModel server = app.getConnectedServer();
		if (server != null) {
			try {
				if (Constants.State.isConnected(vpnService.getState())) {
					return server;
				}
			} catch (Exception e) {
			}
		}

		server = app.getSelectedServer();
		if (server != null) {
			return server;
		}

		return null;
	}

	@SuppressLint("ResourceType")
	protected void initViews() {
		// Slides the view in from one own height above its place to its place in 500 ms;
		// onConnectSuccess plays it when the coins view appears.
		slideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		slideAnimation.setDuration(500);

		vipTextView = (TextView) rootView.findViewById(R.id.vipTV);

		rateView = rootView.findViewById(R.id.rateRL);
		rateView.setOnClickListener(this);

		vipView = rootView.findViewById(R.id.vipRL);
		vipView.setOnClickListener(this);

		coinsTipsView = (TextView) rootView
				.findViewById(R.id.free_get_coins_tips);
		coinsView = rootView.findViewById(R.id.coinsRL);
		coinsView.setOnClickListener(this);

		// A color resource string in Android's "#AARRGGBB" form has 9 characters; substring(3)
		// drops the "#" and the alpha pair, leaving six hex digits that get a "#" again to form an
		// HTML color for the tip text.
		String colorResource = activity.getResources().getString(R.color.primaryColor);
		if (colorResource.length() == 9) {
			colorResource = colorResource.substring(3);
		}
		// The current user must be non-null here, as nothing checks it.
		int coinsNeed = app.getCurrentUser().getConnectUseCoins();
		coinsTipsView
				.setText(fromHtml(getString(
						R.string.free_get_coins_tips,
						activity.getString(R.string.app_name),
						"#" + colorResource, String.valueOf(coinsNeed))));

		try {
			// Not every subclass layout has this view, so a missing one is skipped.
			View freeVipView = rootView.findViewById(R.id.freevipRL);
			if (freeVipView != null) {
				freeVipView.setOnClickListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called last so subclass setup can rely on the base views already being found.
		initSubclassViews();
	}

	protected void connectService() {
		bindVpnService();
	}

	public boolean isVpnServiceBound() {
		return vpnService != null;
	}

	@Override
	public void onClick(View v) {
		// headerView and unlisted ids do nothing. shareRL and selectServerRL are handled here too,
		// for layouts that route those views to this listener.
		switch (v.getId()) {
		case R.id.vipRL: {
			AppUtils.openVip(activity);
		}
			break;
		case R.id.rateRL: {
			AppUtils.rateApp(app);
		}
			break;
		case R.id.coinsRL: {
			activity.showCoinsPage();
			// Sent after opening the coins page so other local receivers can react to the tap.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(
					new Intent("ACTION_TAP_GET_FREE_COINS"));
		}
			break;
		case R.id.headerView:
			break;
		case R.id.shareRL: {
			AppUtils.shareText(
					app,
					getResources().getString(
							R.string.settings_share),
					getResources().getString(
							R.string.settings_share_content)
							+ "\n"
							+ "https://play.google.com/store/apps/details?id="
							+ app.getPackageName());
		}
			break;
		case R.id.freevipRL:
			openVipPage();
			break;
		case R.id.selectServerRL:
			openServerList();
			break;
		default:
			break;
		}
	}

	protected void openServerList() {
		Intent intent = new Intent(app, VPNServerList.class);

		Bundle bundle = new Bundle();
		// The server list gets the server from getCurrentServer; its result comes back in
		// onActivityResult under serverListRequestCode.
		bundle.putSerializable("CurentConnectServer", getCurrentServer());
		intent.putExtras(bundle);

		startActivityForResult(intent, serverListRequestCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		app = xSocksApplication.getInstance();
		return rootView;
	}

	private void showConnectFailDialog() {
		try {
			// The dialog cannot be cancelled, so the user must choose. Switching stops the
			// service, skips the current server and opens the list, whose OK result reconnects;
			// retry calls connectVpn at once. Exceptions while building or showing the dialog are
			// ignored.
			failDialog = new AlertDialog.Builder(
					activity).setMessage(R.string.unable_connect_message0)
					.setCancelable(false)
					.setPositiveButton(R.string.vpn_service_verfiy_skip_channge_server,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									stopVpnService();
									app.skipCurrentServer();
									startActivityForResult(new Intent(
											activity,
											VPNServerList.class),
											 serverListRequestCode);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.unable_connect_retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									connectVpn();
								}
							}).create();
			failDialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == serverListRequestCode) {
			// A server was picked: any open dialogs are closed before reconnecting with it, and
			// the shown server is refreshed.
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (failDialog != null) {
						failDialog.dismiss();
					}

					if (pendingDialog != null) {
						pendingDialog.dismiss();
					}
				} catch (Exception e) {
				}

				connectVpn();
				updateServerInfo();
			}
		} else if (requestCode == vpnPrepareRequestCode) {
			// Permission granted, or already held through prepareVpn. For example, a connect
			// timeout of 10 sets both countdown and total to 10. Old callbacks are removed before
			// posting so only one countdown runs.
			if (resultCode == Activity.RESULT_OK) {
				if (!ipcRetry) {
					reconnectCountdown = app.getConnectTimeout();
				}
				
				ipcRetry = false;
				connectTotalTime = reconnectCountdown;
				updateCountdownView();
				startVpnService();
				timerHandler.removeCallbacks(countdownRunnable);
				timerHandler.postDelayed(countdownRunnable, 1000);
			} else {
				// The user refused the VPN permission; no service start and no countdown follow.
				Log.e("TAG", "Failed to start VpnService");
			}
		}
	}

	/**
	 * State changes will be received in this callback.<br>
	 * 
	 * @param state
	 *            the int value of the state.
	 */
	public void onVpnStateChanged(final int state, final String profileName) {
		// State updates go through uiHandler so the UI work runs on the thread that created it,
		// one state at a time.
		uiHandler.post(new Runnable() {
			public void run() {
				if (vpnState.ordinal() != state) {
					vpnState = Constants.State.values()[state];
					onStateChanged(vpnState);

					switch (vpnState) {
					case CONNECTED: {
						// connected is set only after verifyConnection has started the check or
						// the success path.
						verifyConnection();
						connected = true;
					}
						break;
					case CONNECTING:
						break;
					case STOPPING:
						break;
					case STOPPED: {
						// With IPC_FAIL set, a stop is treated as a failed start and retried while
						// the countdown exceeds 3. Starting from 6 the retries run at 5, 4 and 3,
						// and the next stop falls through. The early return keeps the timer
						// running and the coins view shown.
						if (PrefUtils.getBoolean(
								"IPC_FAIL", false)) {
							if (reconnectCountdown > 3) {
								reconnectCountdown--;
								ipcRetry = true;
								LogUtils.d("IPCFAIL retry connectvpn,mConnectReciprocalTime:" + reconnectCountdown);
								connectVpn();
								return;
							}

						}

						connected = false;
						hideCoinsView();
						timerHandler.removeCallbacks(countdownRunnable);
					}
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Hook called with every new state before the base handling; empty by default.
	 */
	public void onStateChanged(Constants.State state) {
	}

	/**
	 * When Constants.State.isAvailable accepts the saved state, nothing is refreshed; otherwise
	 * the connected UI and shown server are updated.
	 */
	public void handleStateUpdate(Constants.State state, int savedState) {
		if (Constants.State.isAvailable(savedState)) {
			return;
		}
		refreshConnectedUi();
		updateServerInfo();
	}

	/**
	 * Forwards each service state change to onVpnStateChanged.
	 */
	protected class VpnCallbackImpl extends VpnCallback.VpnCallbackStub {
		@Override
		public void onStateChanged(int state, String profileName) {
			LogUtils.d("state:" + state);
			VpnHomeFragment.this.onVpnStateChanged(state, profileName);
		}
	}

	VpnCallbackImpl vpnCallback = new VpnCallbackImpl();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			vpnService = IVpnService.VpnServiceStub.asInterface(service);

			try {
				// The callback is registered before the state is read, so a change made after the
				// read still arrives through it.
				vpnService.registerCallback(vpnCallback);
				int savedState = vpnService.getState();
				vpnState = Constants.State.values()[vpnService.getState()];
				if (Constants.State.isConnected(savedState)) {
					connected = true;
					try {
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					connected = false;
				}

				// Runs once per bind with the state found at bind time; later changes come only
				// through the callback.
				handleStateUpdate(vpnState, savedState);
				LogUtils.d("ServiceConnection");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregistering can fail when the remote side is already gone, so RemoteException is
			// ignored and the reference is cleared anyway.
			try {
				if (vpnService != null) {
					vpnService.unregisterCallback(vpnCallback);
				}
			} catch (RemoteException e) {
			}
			vpnService = null;
		}
	};

	/**
	 * Binding happens only when no service is held. The service is both bound and started, so
	 * under Android's rules it keeps running after this fragment unbinds.
	 */
	private void bindVpnService() {
		if (vpnService == null) {
			Intent intent = new Intent(activity, xSocksVpnService.class);
			intent.setAction("io.github.xSocks.SERVICE_VPNHi");
			activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			activity.startService(new Intent(activity, xSocksVpnService.class));
		}
	}

	/**
	 * The callback is unregistered before unbinding so the service no longer calls into a detached
	 * fragment. The binding is released even when the service has disconnected.
	 */
	private void unbindVpnService() {
		if (vpnService != null) {
			try {
				vpnService.unregisterCallback(vpnCallback);
			} catch (RemoteException e) {
			}
			vpnService = null;
		}
		activity.unbindService(serviceConnection);
	}

	/**
	 * The service must be bound; only RemoteException is caught here. The config comes from
	 * VpnConfigUtils at call time.
	 */
	public void startVpnService() {
		try {
			vpnService.start(VpnConfigUtils.getConfig());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A no-op when unbound; a failed remote stop is ignored.
	 */
	public void stopVpnService() {
		LogUtils.d("serviceStop");
		if (vpnService != null) {
			try {
				vpnService.stop();
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.out.println("web onActivityCreated");

		// Lets onResume do its work only once the fragment has been set up here.
		resumed = true;
		// activity, the handlers and the user must be set before initViews and connectService,
		// which use them; app was set in onCreateView.
		activity = (BaseHomeActivity) getActivity();
		user = app.getCurrentUser();
		backgroundHandler = new Handler();
		imageLoader = ImageLoader.getInstance();
		uiHandler = new Handler();
		timerHandler = new Handler();

		initViews();
		connectService();
		refreshUserAndServer();
		activity.startService(new Intent(app,
				InitializeService.class));
		LogUtils.d("BaseHomeActivity onCreate");
		LocalBroadcastManager.getInstance(app).registerReceiver(
				refreshReceiver,
				new IntentFilter(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
		setUserVisibleHint(true);

		// Ad setup failures are ignored so they cannot break the screen; the banner is attached
		// only when its container exists in the layout.
		try {
			otherAdLayout = (LinearLayout) rootView.findViewById(R.id.otherNativeView);
			ViewGroup container = (ViewGroup) rootView
					.findViewById(R.id.fb_banner_container);
			if (container != null) {
				FacebookAdManager.getInstance().attachBanner(container);
			}
			
			FacebookAdManager.getInstance().loadNativeExpress(activity, (ViewGroup) rootView.findViewById(R.id.nativeExpressAdView));
		} catch (Exception e) {
		}
	}

	/**
	 * Apps that skip the check go straight to success. Any exception while starting the check
	 * shows the fail dialog.
	 */
	protected void verifyConnection() {

		try {
			boolean needcheck = app.isNeedCheckConnect();
			if (needcheck) {
				checkConnectSuccess();
			} else {
				onConnectSuccess();
			}
		} catch (Exception e) {
			showConnectFailDialog();
		}
	}

	/**
	 * A custom check URL from preferences overrides the server's list. Each URL gets a random t,
	 * the user id and the server host as query values, for example base plus
	 * "?t=0.42&u=id&host=h". An empty server list counts as success without a request.
	 */
	protected void checkConnectSuccess() {
		String url;
		List<String> urls = new ArrayList<>();
		ServerModel model = app.getSelectedServer();
		String customUrl = PrefUtils.getString(
				"CONFIG_CHECK_VPN_CONNECT_URL",
				"");
		String uuid = app.getCurrentUser().getUser();

		if (TextUtils.isEmpty(customUrl)) {
			String[] checkUrls = model.getCheckConnectSuccessUrl();
			if (checkUrls.length == 0) {
				LogUtils.d("getCheckConnectSuccessUrl is null");
				onConnectSuccess();
				return;
			} else {
				for (int i = 0; i < checkUrls.length; i++) {
					url = checkUrls[i] + "?" + "t=" + Math.random() + "&u="
							+ uuid + "&host=" + model.getServerHost();
					urls.add(url);
				}
			}
		} else {
			url = customUrl + "?" + "t=" + Math.random() + "&u=" + uuid + "&host="
					+ model.getServerHost();
			urls.add(url);
		}

		for (int i = 0; i < urls.size(); i++) {
			LogUtils.d("urls.get(i):" + urls.get(i));
		}

		if (connectCheckRequest != null) {
			System.out.println("mStringRequestVPNConnectedCheck cancel");
			connectCheckRequest.cancel();
		}
		
		boolean isAppInnerVPNSwitch = model.isAppInnerVPNSwitch();
		connectCheckRequest = new com.android.volley.j.u2bb(
				app, connectId, app.getCheckTimeout(), isAppInnerVPNSwitch, 0, urls, "",
				new Response.Listener<byte[]>() {
					// The returned bytes are turned into an int and compared with connectId. With
					// connectId at 3, a late reply from attempt 2 is dropped, so an old check
					// cannot mark the new connection good.
					@Override
					public void onResponse(final byte[] flag) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtils.d("Utils.byteArrayToInt(flag) connectId no same:"
										+ AppUtils.byteArrayToInt(flag));
								if (AppUtils.byteArrayToInt(flag) != connectId) {
									LogUtils.d("onResponse success connectId no same");
									return;
								}

								onConnectSuccess();
							}
						});
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Errors from an older attempt are ignored in the same way as
								// stale responses.
								if (connectId != error.getFlag()) {
									LogUtils.d("connectId no same");
									return;
								}

								LogUtils.d("urls response error :"
										+ error.getMessage());

								// The timer and service are stopped first. Under IPC_FAIL with
								// more than 3 seconds left, the STOPPED callback will retry, so no
								// failure is reported here.
								timerHandler.removeCallbacks(countdownRunnable);
								stopVpnService();
								if (PrefUtils.getBoolean(
										"IPC_FAIL", false) && reconnectCountdown > 3) {
									return;
								}

								connectFailed = true;
								app.markConnectFailed();
								app.markVerifyFailed();
								showConnectFailDialog();
								Snackbar
										.make(rootView,
												getString(R.string.vpn_service_verfiy_fail),
												Snackbar.LENGTH_LONG).show();
							}
						});
					}
				});
	}

	/**
	 * Each call starts a new attempt: connectId moves on, which voids checks still in flight, and
	 * a service that is still connecting is stopped before permission is asked again.
	 */
	protected void connectVpn() {
		app.getPrefServerId();
		app.getCurrentUser();
		LogUtils.d("connectVpn start");
		connectFailed = false;
		connectId++;
		try {
			if (vpnService != null && Constants.State.isConnecting(vpnService.getState())) {
				stopVpnService();
			}

			if (isVpnServiceBound()) {
				LogUtils.d("vpn server is ready");
				prepareVpn();
			} else {
				LogUtils.d("vpn server not ready");
				Snackbar.make(rootView, getString(R.string.vpn_noready),
						Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Snackbar.make(rootView,
					getString(R.string.vpn_service_connect_fail),
					Snackbar.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * VpnService.prepare returns null when permission is already held; the result handler is then
	 * called directly with RESULT_OK so both paths share one start sequence.
	 */
	public void prepareVpn() {
		Intent intent = VpnService.prepare(app);
		if (intent != null) {
			startActivityForResult(intent, vpnPrepareRequestCode);
		} else {
			onActivityResult(vpnPrepareRequestCode, Activity.RESULT_OK, null);
		}
	}

	/**
	 * Compares calendar dates as "yyyy-MM-dd" in the default time zone. A stored time of 0 formats
	 * as a 1970 date, so it counts as not connected today.
	 */
	protected boolean isConnectedToday() {
		long nowDate = app.getLastConnectTime();

		Date date = new Date();
		date.setTime(nowDate);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String temp1 = format.format(date);

		String temp2 = format.format(new Date());

		if (temp1.equals(temp2)) {
			return true;
		}

		return false;
	}

	/**
	 * Coins are charged only for a non-VIP user's first success of the day, and only then is the
	 * last connect time stored. Elapsed time is total minus remaining, for example 10 minus 7
	 * gives 3 seconds. Any exception, including a missing connected server, ends the method
	 * silently.
	 */
	protected void onConnectSuccess() {
		try {
			User user = app.getCurrentUser();
			if (!isConnectedToday()) {
				if (!user.isIsVip()) {
					AppUtils.consumeCoins(
							app.getCurrentUser().getConnectUseCoins());
					LocalBroadcastManager.getInstance(app).sendBroadcast(
							new Intent("ACTION_UPDATE_COINS_UI"));
					app.setLastConnectTime(System.currentTimeMillis());
				}
			}
			coinsView.startAnimation(slideAnimation);
			coinsView.setVisibility(View.VISIBLE);
			refreshConnectedUi();
			int connectTime = (connectTotalTime - reconnectCountdown);
			app.setConnectUsedTime(connectTime);

			timerHandler.removeCallbacks(countdownRunnable);
			LogUtils.d("updateBaseServerList connected update");
			ServerModel model = app.getConnectedServer();

			app.updateConnectedHost(model.getServerHost());
			// A positive interval in seconds, for example 5, shows a ready interstitial 5000 ms
			// after connecting.
			if (user != null && user.getConnectedShowIntIntval() > 0) {
				final int millis = user.getConnectedShowIntIntval() * 1000;
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (FacebookAdManager.getInstance().isInterstitialReady(app)) {
							FacebookAdManager.getInstance().showOrLoadInterstitial(app);
						}
					}
				}, millis);
			}

			if (model != null) {
				String country = model.getCountry();
				if (!xSocksApplication.getInstance().getLastCountry().equals(country)) { // 国家改变后显示原生广告
					showOtherNativeAd(true);
				}
				// The country is stored after the comparison so the next success compares against
				// this one.
				xSocksApplication.getInstance().setLastCountry(country);
			}
		} catch (Exception e) {
		}
	}

	protected void refreshConnectedUi() {
		try {
			updateConnectedUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the coins view and lets the subclass show its idle or failed state, based on
	 * connectFailed.
	 */
	protected void hideCoinsView() {
		try {
			coinsView.setVisibility(View.GONE);
			showLoadingState(connectFailed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateCountdownView() {
		try {
			setCountdownTime(reconnectCountdown);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs each second on timerHandler. With a countdown of 10 it ticks down to 0 at about 10 s,
	 * and the run after that, at about 11 s, marks the attempt failed, stops the service, cancels
	 * the check and does not reschedule.
	 */
	protected Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			LogUtils.d("time i" + reconnectCountdown);
			if (reconnectCountdown == 0) {
				app.markConnectFailed();
				connectFailed = true;
				stopVpnService();
				if (connectCheckRequest != null) {
					connectCheckRequest.cancel();
				}
				return;
			}

			reconnectCountdown--;
			onCountdownTick(reconnectCountdown);
			timerHandler.postDelayed(countdownRunnable, 1000);
		}
	};

	/**
	 * Receives the countdown after each decrement, so the last value shown is 0.
	 */
	protected abstract void onCountdownTick(int time);

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.d("DB onPause");

		// Foreground state is checked 500 ms after pausing instead of at once; only onResume's log
		// reads it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				isAppInForeground = AppUtils.isAppInForeground();
				LogUtils.d("isAppInForeground:" + isAppInForeground);
			}
		}, 500);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Does nothing before onActivityCreated or after onDestroy, and skips a resume within 500
		// ms of the last one; getAndSet records the new time even when skipping.
		if (resumed) {
			long now = System.currentTimeMillis();
			if (now - lastResumeMillis.getAndSet(now) < 500) {
				return;
			}

			LogUtils.d("BaseHome onResume isAppInForeground:"
					+ isAppInForeground);
			try {
				refreshVipTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FacebookAdManager.getInstance().loadInterstitial(xSocksApplication.getInstance());
				FacebookAdManager.getInstance().resume(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The ad is requested when the layout is hidden or when forced. The layout becomes visible
	 * only once the ad manager reports the ad shown, so a failed load leaves it hidden.
	 */
	protected void showOtherNativeAd(boolean force) {
		try {
			LogUtils.d("showOtherNative start force:" + force);
			if (otherAdLayout != null) {
				int avail = 0;
				if (otherAdLayout.getVisibility() == View.GONE) {
					avail = 1;
				} else {
					avail = 2;
				}
				if (avail == 1 || force) {
					LogUtils.d("showOtherNative start 1");
					FacebookAdManager.getInstance().showNativeAd(activity, force, new FacebookAdManager.AdCallback() {
						@Override
						public void onAdShown() {
							FacebookAdManager.getInstance().bindNativeAd(otherAdLayout, activity);
							otherAdLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAdDismissed() {
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding here pairs with the bind done from connectService in onActivityCreated.
		resumed = false;
		// The countdown is stopped so no tick runs against a destroyed fragment, and the receiver
		// is removed before the service binding is released.
		timerHandler.removeCallbacks(countdownRunnable);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(refreshReceiver);
		unbindVpnService();
	}
}
