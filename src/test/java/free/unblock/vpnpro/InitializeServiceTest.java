/*
 * Checks InitializeService, the startup job. The first run stores a user id, the list of installed
 * packages whose names match a torrent pattern, settings taken from the SETTINGS preference, and
 * tracking params that end with the advertising id. Every run copies servers.json into the files
 * directory and sends ACTION_UPDATE_VPNSERVERLIST around the copy. The job is run on the test
 * thread through Robolectric's IntentService controller, and then the main looper is idled.
 */
package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import free.unblock.vpnpro.ui.HomeActivity;
import free.unblock.vpnpro.utils.AdvertisingIdClient;
import free.unblock.vpnpro.utils.PrefUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The startup job that InitializeService runs as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class InitializeServiceTest {

    private final xSocksApplication app = xSocksApplication.getInstance();

    @Test
    public void appStartSetsUpOnceAndEveryRunCopiesAssetsAndAppliesSettings() throws Exception {
        // Stored before launch, because the first run reads these settings and applies them.
        PrefUtils.putString("SETTINGS", "{\"connect_timeout\":7,\"check_timeout\":4,"
                + "\"need_check_connect\":false,\"check_url\":\"http://localhost:8080/check\"}");
        AppHarness.launch(HomeActivity.class);

        String uuid = app.getCurrentUser().getUser();
        assertNotNull(uuid);
        // No package was installed yet, so the stored list is an empty JSON array.
        assertEquals("[]", PrefUtils.getString("INSTALLED_TORRENT_APPS", ""));
        assertEquals(7, app.getConnectTimeout());
        assertEquals(4, app.getCheckTimeout());
        assertFalse(app.isNeedCheckConnect());
        assertEquals("http://localhost:8080/check", PrefUtils.getString("CONFIG_CHECK_VPN_CONNECT_URL", ""));
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The advertising id arrives from another thread, so the test waits until the params end
        // with it.
        assertTrue(AppHarness.await(() -> xSocksApplication.trackingParams.endsWith("&advertisingId=" + id)));

        // a later run: the one-time part is not repeated, the copy and the broadcasts are
        String params = xSocksApplication.trackingParams;
        File servers = new File(app.getFilesDir(), "servers.json");
        assertTrue(servers.delete());
        // A matching package installed now is not picked up, because the second run skips the
        // one-time part and the stored list stays "[]".
        installPackage("com.bittorrent.client", "BitTorrent");
        AtomicInteger updates = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(InitializeService.ACTION_UPDATE_VPNSERVERLIST));
        runInitializeService();

        assertEquals(uuid, app.getCurrentUser().getUser());
        assertEquals("[]", PrefUtils.getString("INSTALLED_TORRENT_APPS", ""));
        assertEquals(params, xSocksApplication.trackingParams);
        assertTrue(servers.length() > 0);
        // once before the copy and once after it
        assertEquals(2, updates.get());
    }

    @Test
    public void torrentAppsAreMatchedByPackageNameOnceEach() throws Exception {
        // matches both "torrent" and "bittorrent", and must still be listed once
        installPackage("com.bittorrent.client", "BitTorrent");
        // Its name matches neither pattern, so it stays out of the list.
        installPackage("com.example.notes", "Notes");
        runInitializeService();

        JSONArray apps = new JSONArray(PrefUtils.getString("INSTALLED_TORRENT_APPS", ""));
        assertEquals(1, apps.length());
        JSONObject torrent = apps.getJSONObject(0);
        assertEquals("com.bittorrent.client", torrent.getString("packageName"));
        // The appName comes from the label that the package manager reports.
        assertEquals("BitTorrent", torrent.getString("appName"));
    }

    private void runInitializeService() {
        Robolectric.buildIntentService(InitializeService.class, new Intent(app, InitializeService.class))
                .create().handleIntent();
        // Runs work that the job posted to the main looper, such as the broadcasts.
        AppHarness.idle();
    }

    private void installPackage(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // With nonLocalizedLabel set, the package manager reports this string as the app's label.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
