/*
 * Holds app-wide state for the process: onCreate sets the static instance that PrefUtils and the
 * helpers read, then starts Firebase, the remote config defaults and LitePal. Almost all state
 * lives in default preferences under fixed keys. The server list is the exception: it is cached in
 * memory from the JSON file AssetCopier writes and reloaded when that file's time changes.
 * Selected and connected servers are stored as ids and looked up in that list on every read, so an
 * id missing from a new list reads as null or falls back.
 */
package free.unblock.vpnpro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import free.unblock.vpnpro.model.ConfigBean;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.PrefUtils;

import org.json.JSONObject;
import org.litepal.LitePal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The application: the user, the server list with the selected and connected server, the
 * connect settings and counters, and the request parameters, all kept in preferences.
 */
public class xSocksApplication extends Application {

    /**
     * Set in onCreate and null before it, so anything going through PrefUtils must run later.
     */
    private static xSocksApplication instance;

    /**
     * Built by initApplication and empty until it runs.
     */
    public static String trackingParams = "";
    /**
     * Rebuilt by refreshChannel, first during onCreate.
     */
    public static String urlParams = "";
    /** Key of the backend's CryptoUtils encoding. */
    public static byte[] cryptKey = "vpnpro-backend-k".getBytes();
    /** No genuine Play public key exists here, so every local purchase check fails. */
    public static String base64PublicKey = "";

    public boolean isInitApplication = false;

    private final UserManager userManager = new UserManager(this);
    private final List<ServerModel> servers = new ArrayList<>();
    /**
     * Modification time of the copied file at the last successful read; 0 when the list came from
     * the assets, since a missing file reports 0.
     */
    private long serversCopyTime;

    public static xSocksApplication getInstance() {
        return instance;
    }

    public static FirebaseRemoteConfig getRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    /**
     * Nothing but the first home screen needs images, so the image loader starts here.
     */
    public static void onHomeCreated() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(instance));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: refreshChannel below reads preferences through getInstance.
        instance = this;
        FirebaseApp.initializeApp(this);
        // The XML defaults let getConfig return values before any remote fetch.
        getRemoteConfig().setDefaults(R.xml.remote_config_defaults);
        LitePal.initialize(this);
        refreshChannel();
        // Each verified connection uses up one free VIP time.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The check keeps the count from going below zero: 2, 1, 0, and then it stays 0.
                if (getFreeTimes() > 0) {
                    // setFreeTimes sends a different action, ACTION_FREE_VIP_TIMES_UPDATE, so this
                    // receiver never triggers itself.
                    setFreeTimes(getFreeTimes() - 1);
                }
            }
        }, new IntentFilter("ACTION_FREE_VIP_TIMES_DECR"));
    }

    public void initApplication() {
        trackingParams = "pkg=" + getPackageName() + "&lang=" + Locale.getDefault().getLanguage();
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public User getCurrentUser() {
        String json = PrefUtils.getString("USER", "");
        // Returns a new User on each call, an empty one when none is stored; edits last only
        // through saveUser.
        return TextUtils.isEmpty(json) ? new User() : new Gson().fromJson(json, User.class);
    }

    public void saveUser(String json) {
        PrefUtils.putString("USER", json);
    }

    /**
     * The request parameters carry the user and the ad channel from the install referrer.
     */
    public void refreshChannel() {
        // Example: user "u" and channel "spring" give "u=u&channel=spring"; the channel part stays
        // empty until it is stored.
        urlParams = "u=" + getCurrentUser().getUser() + "&channel=" + PrefUtils.getString("CHANNEL_AD", "");
    }

    public String getServerUrl() {
        return PrefUtils.getString("SERVER_URL", "http://localhost:8080/");
    }

    public ConfigBean getConfig() {
        FirebaseRemoteConfig config = getRemoteConfig();
        // Only two remote config values are used, and they are read again on each call.
        return new ConfigBean(new ConfigBean.AidBean(config.getString("fb_ad_interstitial"), config.getString("admob_ad_native")));
    }

    public JSONObject getSettings() {
        try {
            return new JSONObject(PrefUtils.getString("SETTINGS", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Stores the settings and applies each to the preference that the connect flow reads.
     */
    public void updateSettings(JSONObject settings) {
        PrefUtils.putString("SETTINGS", settings.toString());
        // Missing keys fall back to their defaults: {"connect_timeout":1} stores a timeout of 1
        // and also resets check timeout to 10, checking to true and the check URL to empty.
        PrefUtils.putInt("CONNECT_TIMEOUT", settings.optInt("connect_timeout", 10));
        PrefUtils.putInt("CHECK_TIMEOUT", settings.optInt("check_timeout", 10));
        PrefUtils.putBoolean("NEED_CHECK_CONNECT", settings.optBoolean("need_check_connect", true));
        PrefUtils.putString("CONFIG_CHECK_VPN_CONNECT_URL", settings.optString("check_url", ""));
    }

    public List<String> getTorrentPackages() {
        return Arrays.asList(getResources().getStringArray(R.array.torrent_packages));
    }

    public void setInstalledTorrentApps(String json) {
        PrefUtils.putString("INSTALLED_TORRENT_APPS", json);
    }

    /**
     * The servers of the copied server list asset (the shipped one until the first copy); read
     * again after each new copy.
     */
    public List<ServerModel> getServers() {
        File copied = new File(getFilesDir(), Constants.ASSET_NAMES[0]);
        // Reloads when nothing is cached or the file time changed; before the first copy the file
        // time is 0, so the assets are read once and kept.
        if (servers.isEmpty() || copied.lastModified() != serversCopyTime) {
            try {
                Reader reader = new InputStreamReader(copied.exists() ? new FileInputStream(copied)
                        : getAssets().open(Constants.ASSET_NAMES[0]), "UTF-8");
                List<ServerModel> list = new Gson().fromJson(reader, new TypeToken<List<ServerModel>>() {
                }.getType());
                reader.close();
                servers.clear();
                servers.addAll(list);
                serversCopyTime = copied.lastModified();
            } catch (Exception e) {
                // The old list and time stay, so the next call tries again.
                e.printStackTrace();
            }
        }
        // The same list object is returned every time and refilled in place on reload, so anyone
        // holding it sees later changes.
        return servers;
    }

    public boolean isSameServer(ServerModel a, ServerModel b) {
        // Servers match by id rather than identity, so copies from different loads compare equal;
        // null on either side never matches.
        return a != null && b != null && a.getId().equals(b.getId());
    }

    private ServerModel findServer(String id) {
        for (ServerModel server : getServers()) {
            if (server.getId().equals(id)) {
                return server;
            }
        }
        // Also the result for the empty default id.
        return null;
    }

    public String getPrefServerId() {
        return PrefUtils.getString("SELECTED_SERVER_ID", "");
    }

    /**
     * The chosen server, else the first free one.
     */
    public ServerModel getSelectedServer() {
        ServerModel server = findServer(getPrefServerId());
        if (server != null) {
            return server;
        }
        // Fallback when the stored id is absent or not in the list; it is not saved, so it can
        // change with the list.
        for (ServerModel model : getServers()) {
            if (!model.isIsVip()) {
                return model;
            }
        }
        // Null when the list is empty or every server is VIP.
        return null;
    }

    public void setSelectedServer(ServerModel server) {
        PrefUtils.putString("SELECTED_SERVER_ID", server.getId());
    }

    /**
     * Selects the server after the current one in the list.
     */
    public void skipCurrentServer() {
        List<ServerModel> list = getServers();
        // indexOf finds the selected server because it came from this same list; with none, the
        // index is -1 and nothing changes.
        int index = list.indexOf(getSelectedServer());
        if (index >= 0) {
            // Wraps around: with three servers and the last selected, (2 + 1) % 3 picks the first;
            // the next server may be a VIP one, as nothing here checks.
            setSelectedServer(list.get((index + 1) % list.size()));
        }
    }

    public ServerModel getConnectedServer() {
        // Null until a connection is stored, or when that id is no longer in the list.
        return findServer(PrefUtils.getString("CONNECTED_SERVER_ID", ""));
    }

    public void setConnectedServer(ServerModel server) {
        PrefUtils.putString("CONNECTED_SERVER_ID", server.getId());
    }

    public String getLastCountry() {
        return PrefUtils.getString("LAST_COUNTRY", "");
    }

    public void setLastCountry(String country) {
        PrefUtils.putString("LAST_COUNTRY", country);
    }

    /** Seconds an attempt may take before it counts as failed. */
    public int getConnectTimeout() {
        return PrefUtils.getInt("CONNECT_TIMEOUT", 10);
    }

    /** Seconds the reachability check may take. */
    public int getCheckTimeout() {
        return PrefUtils.getInt("CHECK_TIMEOUT", 10);
    }

    public boolean isNeedCheckConnect() {
        return PrefUtils.getBoolean("NEED_CHECK_CONNECT", true);
    }

    public int getTestFailTimes() {
        return PrefUtils.getInt("TEST_FAIL_TIMES", 0);
    }

    public void markConnectFailed() {
        // Counts only up here; connect and verify failures are kept in two separate counters.
        PrefUtils.putInt("TEST_FAIL_TIMES", getTestFailTimes() + 1);
    }

    public void markVerifyFailed() {
        PrefUtils.putInt("VERIFY_FAIL_TIMES", PrefUtils.getInt("VERIFY_FAIL_TIMES", 0) + 1);
    }

    public void setConnectUsedTime(int seconds) {
        PrefUtils.putInt("CONNECT_USED_TIME", seconds);
    }

    public void updateConnectedHost(String host) {
        PrefUtils.putString("CONNECTED_HOST", host);
    }

    public long getLastConnectTime() {
        return PrefUtils.getLong("LAST_CONNECT_TIME", 0L);
    }

    public void setLastConnectTime(long time) {
        PrefUtils.putLong("LAST_CONNECT_TIME", time);
    }

    public int getFreeTimes() {
        return PrefUtils.getInt("FREE_VIP_TIMES", 0);
    }

    public void setFreeTimes(int times) {
        PrefUtils.putInt("FREE_VIP_TIMES", times);
        // Broadcasts on every set, even an unchanged value, so screens showing the count refresh.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_FREE_VIP_TIMES_UPDATE"));
    }
}
