/*
 * Checks the home screens through AppHarness.launch: which servers are listed, the VIP and
 * free-time texts, and picking a server from the list or from VPNServerList. It also covers the
 * refresh menu, rate, share, the coins dialog and unregistering receivers when a screen closes.
 * VPN permission is granted before each test, and a started VPN is stopped afterwards through the
 * service's IVpnService binder. Rows are found by title among the RecyclerView's laid-out
 * children.
 */
package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import free.unblock.vpnpro.aidl.IVpnService;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.HomeActivity;
import free.unblock.vpnpro.ui.VPNServerList;
import free.unblock.vpnpro.utils.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The home screens: server list, VIP texts, server picks, refresh, rate, share and coins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeScreensTest {

    private final xSocksApplication app = xSocksApplication.getInstance();

    @Before
    public void grantVpnPermission() {
        // A null prepare result means VpnService.prepare reports permission as already granted, so
        // a connect goes straight to the service instead of a permission screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopVpn() throws Exception {
        // Tests that never called launch have no service to stop.
        if (AppHarness.service != null) {
            vpn().stop();
        }
    }

    @Test
    public void homeShowsServersVipDaysAndFreeTimes() {
        app.saveUser("{\"user\":\"u1\",\"isVip\":true,\"timeLeft\":7}");
        app.setFreeTimes(2);
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        // Without a saved pick, the first server, us-1, is the one marked as current.
        assertEquals(List.of("United States", "Japan VIP", "Germany"), titles(home));
        assertTrue(row(home, "United States").findViewById(R.id.serverCheckTV).isShown());
        assertFalse(row(home, "Germany").findViewById(R.id.serverCheckTV).isShown());
        assertEquals("7 VIP days left", text(home, R.id.vipTV));
        assertEquals("Free VIP times: 2", text(home, R.id.vipVideoTV));
        assertEquals("7 VIP days left", text(AppHarness.launch(BaseHomeActivity.class), R.id.vipTV));
    }

    @Test
    public void tapOnListRefusesVipServerAndConnectsFreeOne() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        row(home, "Japan VIP").performClick();
        AppHarness.idle();
        assertEquals("This server is for VIP users", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the saved server id empty and the VPN stopped.
        assertEquals("", app.getPrefServerId());
        assertEquals(Constants.State.STOPPED.ordinal(), vpn().getState());

        row(home, "Germany").performClick();
        AppHarness.idle();
        assertEquals("de-1", app.getSelectedServer().getId());
        assertConnecting(home);
    }

    @Test
    public void refreshCopiesServerListAgainAndRebuildsList() throws Exception {
        File copy = new File(app.getFilesDir(), "servers.json");
        // The copy starts with only Germany in it; the three titles after the refresh show that
        // the refresh replaced this file.
        Files.writeString(copy.toPath(), "[{\"id\":\"de-1\",\"vpnTitle\":\"Germany\",\"isVip\":false}]");
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        refresh(home);
        assertEquals("Server list updated", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("United States", "Japan VIP", "Germany"), titles(home));
    }

    /** Each home screen stops hearing server-list and other broadcasts once it is closed. */
    @Test
    public void closedHomeScreensLeaveNoReceiverBehind() throws Exception {
        for (Class<? extends Activity> screen : List.of(HomeActivity.class, BaseHomeActivity.class)) {
            // Counts receivers before the launch, so that any receivers the startup job leaves
            // behind cancel out.
            int receivers = receivers();
            AppHarness.launch(screen);
            AppHarness.controller.destroy();
            assertEquals(receivers, receivers());
        }
    }

    /**
     * Reads LocalBroadcastManager's private receiver map, which has one key per registered
     * receiver, so its size counts the live registrations.
     */
    private static int receivers() throws Exception {
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(xSocksApplication.getInstance()))).size();
    }

    @Test
    public void refreshReportsFailedCopy() {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        File copy = new File(app.getFilesDir(), "servers.json");
        // Replaces the copied file with a directory of the same name, so writing the new copy
        // fails. The delete succeeds because launch has already copied the file.
        assertTrue(copy.delete() && copy.mkdir());
        refresh(home);
        assertEquals("Server list update failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectServerPicksFromListAndConnects() throws Exception {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        home.findViewById(R.id.selectServerRL).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(VPNServerList.class.getName(), open.getComponent().getClassName());
        // The extra key is spelled as the app reads it, and it carries the current server, us-1.
        assertEquals("us-1", ((ServerModel) open.getSerializableExtra("CurentConnectServer")).getId());

        VPNServerList list = Robolectric.buildActivity(VPNServerList.class, open).setup().get();
        // Runs the list's main-looper work that is posted with a delay, before its rows are read.
        AppHarness.advance(1);
        assertTrue(row(list, "United States").findViewById(R.id.serverCheckTV).isShown());
        row(list, "Japan VIP").performClick();
        assertEquals("This server is for VIP users", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        row(list, "Germany").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        assertEquals("de-1", app.getPrefServerId());

        // The result carries no data, so the home screen must take the new server from the saved
        // preference de-1.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, null);
        AppHarness.idle();
        assertEquals("Germany", text(home, R.id.serverNameTV));
        assertConnecting(home);
    }

    @Test
    public void rateOpensStorePageOnBothHomes() {
        for (Class<? extends Activity> screen : List.of(HomeActivity.class, BaseHomeActivity.class)) {
            AppHarness.launch(screen).findViewById(R.id.rateRL).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals("market://details?id=free.unblock.vpnpro", next.getDataString());
        }
    }

    @Test
    public void shareSendsStoreLinkOnBothHomes() {
        for (Class<? extends Activity> screen : List.of(HomeActivity.class, BaseHomeActivity.class)) {
            AppHarness.launch(screen).findViewById(R.id.shareRL).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                    .contains("https://play.google.com/store/apps/details?id=free.unblock.vpnpro"));
        }
    }

    @Test
    public void coinsEntryOpensCoinsPage() {
        app.saveUser("{\"user\":\"u1\",\"coins\":37}");
        BaseHomeActivity home = AppHarness.launch(BaseHomeActivity.class);
        home.findViewById(R.id.coinsRL).performClick();
        AppHarness.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("37", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static IVpnService vpn() {
        return IVpnService.VpnServiceStub.asInterface(AppHarness.service.onBind(new Intent()));
    }

    private static void assertConnecting(Activity home) throws Exception {
        assertNotEquals(Constants.State.STOPPED.ordinal(), vpn().getState());
        // The countdown reads "10 s" right after a connect has started.
        assertEquals("10 s", text(home, R.id.countdownTV));
    }

    private static void refresh(Activity home) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        AppHarness.advance(1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Only rows that the RecyclerView has laid out are its children, so the titles depend on
        // the configured screen height. Children without serverTitleTV are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.serverTitleTV);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.serverTitleTV);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        // The message lists the titles that were found, to show what the screen held.
        throw new AssertionError("no row " + title + " in " + titles(activity));
    }
}
