/*
 * Does the app's first-time setup when the service handles an intent, then refreshes data on every
 * intent. performInit runs the one-time steps only while app.isInitApplication is false: it
 * initializes the application and user manager, stores installed packages whose names match the
 * app's torrent list as JSON, and fetches the advertising ID on its own thread. It then always
 * sends ACTION_UPDATE_VPNSERVERLIST locally, copies assets, sends the broadcast again if the copy
 * succeeds, and reapplies the current settings. onHandleIntent catches any exception from these
 * steps and logs it.
 */
package free.unblock.vpnpro;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import free.unblock.vpnpro.model.TorrentApp;
import free.unblock.vpnpro.ui.k.AssetCopier;
import free.unblock.vpnpro.utils.AdvertisingIdClient;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitializeService extends IntentService {

	public static String ACTION_ASSETS_INIT = "ASSETS_INIT";

	public static String ACTION_UPDATE_VPNSERVERLIST = "UPDATE_VPNSERVERLIST";

	public InitializeService() {
		super("InitializeService");

		LogUtils.d("InitializeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// An exception stops performInit at that step, so later steps such as the broadcasts
			// and the asset copy do not run for this intent.
			performInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook called once, right after the one-time init steps. It has an empty body here, and
	 * subclasses can override it.
	 */
	protected void onPostInit(){

	}

	/**
	 * 保存已安装apps
	 */
	protected void saveInstalledTorrentApps() {
		PackageManager pm = getPackageManager();
		List<PackageInfo> applications = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		List<String> lsApps = xSocksApplication.getInstance().getTorrentPackages();
		int size = lsApps.size();

		List<TorrentApp> lsInstalledApps = new ArrayList<>();
		// Tracks packages already added, so a package that matches several list entries is stored
		// only once.
		Map<String, Boolean> mapAdded = new HashMap<String, Boolean>();

		// Get from package manager.
		for (PackageInfo packageInfo : applications) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			for (int i = 0; i < size; i++) {
				if (mapAdded.get(packageInfo.packageName) == null
						&& packageInfo.packageName.contains(lsApps.get(i))) {
					mapAdded.put(packageInfo.packageName, true);
					TorrentApp app = new TorrentApp();
					app.setPackageName(packageInfo.packageName);
					app.setAppName(appInfo.loadLabel(pm).toString());
					lsInstalledApps.add(app);
				}
			}
		}

		// Gson serializes the list as a JSON array, and an empty array when nothing matched.
		xSocksApplication.getInstance().setInstalledTorrentApps(new Gson().toJson(lsInstalledApps));
	}

	/**
	 * 初始化
	 */
	protected void performInit() {
		LogUtils.d("performInit");

		final xSocksApplication app = xSocksApplication.getInstance();
		if (!app.isInitApplication) {
			LogUtils.d("performInit mXSocksApplication.isInitApplication:" + app.isInitApplication);
			app.initApplication();
			
			// The flag is set only after initApplication returns. If that call throws, the next
			// intent retries it. If the user-manager or package step throws, the flag is already
			// true and those steps are not retried.
			app.isInitApplication = true;
			app.getUserManager().init();
			saveInstalledTorrentApps();
			
			onPostInit();

			// Runs on a separate thread so performInit goes on without waiting. If the lookup
			// fails, the error is only logged and trackingParams stays unchanged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);
						final String advertisingId = adInfo.getId();
						final boolean optOutEnabled = adInfo.isLimitAdTrackingEnabled();
						// Appends the ID as one more query parameter onto the existing static
						// tracking string.
						xSocksApplication.trackingParams = xSocksApplication.trackingParams + "&advertisingId=" + advertisingId;
						LogUtils.d("advertisingId:" + advertisingId + ",optOutEnabled:" + optOutEnabled);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		// Sent on every call, even when init already ran, so receivers reload the server list at
		// once with whatever data is present.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
				InitializeService.ACTION_UPDATE_VPNSERVERLIST));

		LogUtils.d("performInit copy start");
		
		for (int i = 0; i < Constants.ASSET_NAMES.length; i++) {
		}

		
		AssetCopier.copyAssets(InitializeService.this, new AssetCopier.AssetCopyListener() {
			@Override
			public void onSuccess() {
				// A second update is sent after a successful copy. onFailure does nothing, so on
				// failure receivers get only the first broadcast.
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
			}

			@Override
			public void onFailure() {
			}
		});

		// Writes back the settings that were just read, so updateSettings applies them again after
		// init.
		app.updateSettings(app.getSettings());
	}
}
