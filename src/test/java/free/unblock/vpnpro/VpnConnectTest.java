/*
 * Drives the VPN connect flow under Robolectric on both home screens: HomeActivity through a row
 * of its server list, and BaseHomeActivity through its connect control. Every server a test needs
 * is opened on loopback by the test itself. Setup swaps the JVM-wide ProxySelector so that only
 * loopback hosts are reached directly. Teardown destroys the shared service, puts the selector
 * back and closes everything registered in servers. Each test taps a server and moves the clock
 * with AppHarness, then reads the result from the service's binder state, PrefUtils keys, the
 * status and countdown text, and the app's coin and fail counters.
 */
package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import free.unblock.vpnpro.aidl.IVpnService;
import free.unblock.vpnpro.backend.BackendStandIn;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.HomeActivity;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.PrefUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Connecting, failing and disconnecting from each home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VpnConnectTest {

    private final List<Closeable> servers = new ArrayList<>();
    private ProxySelector proxies;
    /**
     * A loopback port that was free and is closed again in setup, so connecting to it is refused;
     * it serves as the dead proxy and as the failing check URL.
     */
    private int closedPort;

    @Before
    public void keepOffTheNetwork() throws IOException {
        // Port 0 lets the system pick a free port; the socket is only read for its port and
        // released, and nothing listens on it afterwards.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closedPort = free.getLocalPort();
        free.close();
        // the launcher also checks https://www.google.com: only loopback is reached
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost())
                        ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            // Left empty: a refused proxy is neither retried nor recorded.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopServers() throws IOException {
        // The service is shared through AppHarness, so it is destroyed after every test, before
        // the selector is restored and the servers are closed.
        AppHarness.service.onDestroy();
        ProxySelector.setDefault(proxies);
        for (Closeable server : servers) {
            server.close();
        }
    }

    @Test
    public void launcherConnectsAndVerifies() throws Exception {
        connect(HomeActivity.class);
    }

    @Test
    public void fragmentHomeConnectsAndChargesTheConnectCoins() throws Exception {
        // Read before connecting, so the assertion below sees only this connect's charge: with 100
        // coins and a connect cost of 10, 90 must remain.
        int coins = app().getCurrentUser().getCoins();
        connect(BaseHomeActivity.class);
        assertEquals(coins - app().getCurrentUser().getConnectUseCoins(), app().getCurrentUser().getCoins());
    }

    @Test
    public void launcherDisconnectsAfterConfirming() throws Exception {
        disconnect(connect(HomeActivity.class));
    }

    @Test
    public void fragmentHomeDisconnectsAndChargesOnlyOnceADay() throws Exception {
        BaseHomeActivity home = connect(BaseHomeActivity.class);
        // Read after the first connect has charged, so a second charge on the same day would show
        // as a difference.
        int coins = app().getCurrentUser().getCoins();
        disconnect(home);
        // Clearing the key makes the wait below pass only on the reconnect's own write, not on the
        // value left by the first connect.
        PrefUtils.putString("CONNECTED_HOST", "");
        // us-1's listener and the backend from connect() stay open until @After, so this reconnect
        // needs no clock advance.
        tapConnect(home, "us-1");
        assertTrue(AppHarness.await(() -> "localhost".equals(PrefUtils.getString("CONNECTED_HOST", ""))));
        assertEquals(coins, app().getCurrentUser().getCoins());
    }

    @Test
    public void launcherFailsAnUnreachableServerByTheCountdown() throws Exception {
        failsByCountdown(HomeActivity.class);
    }

    @Test
    public void fragmentHomeFailsAnUnreachableServerByTheCountdown() throws Exception {
        failsByCountdown(BaseHomeActivity.class);
    }

    @Test
    public void launcherReportsAFailingCheck() throws Exception {
        failsCheck(HomeActivity.class);
    }

    @Test
    public void fragmentHomeOffersAnotherServerOrARetryAfterAFailingCheck() throws Exception {
        failsCheck(BaseHomeActivity.class);
        // The dialog shown after the failed check must offer the message, a switch to another
        // server and a retry.
        List<String> texts = AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of(app().getString(R.string.unable_connect_message0),
                app().getString(R.string.vpn_service_verfiy_skip_channge_server), app().getString(R.string.unable_connect_retry))));
    }

    /** The check of the first server answers only once a second server is being tried. */
    @Test
    public void launcherTakesNoCheckAnswerOfAnEarlierAttempt() throws Exception {
        // us-1 becomes reachable once something listens on loopback port 18301, as connect()
        // shows.
        listen(18301);
        // The check server accepts but stays silent until answer(), so the first attempt's check
        // hangs open.
        Held check = listen(0);
        checkAt(check.server.getLocalPort());
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        tapConnect(home, "us-1");
        // Waits until the first attempt's check request has actually connected before switching
        // servers.
        assertTrue(AppHarness.await(() -> check.accepted.size() == 1));
        // de-1 has no listener, so this second attempt can only end by the countdown.
        tapConnect(home, "de-1");
        AppHarness.idle();
        // Answering now makes the first attempt's check succeed while de-1 is being tried.
        check.answer();
        // The stale answer must be queued on the main looper before the ticks run, or the rest of
        // the test would prove nothing.
        assertTrue(answerQueued());
        countDown(home);
        AppHarness.advance(1);
        // No recorded connect time, a failed status and exactly one failure show that the stale
        // answer was ignored and that the abandoned first attempt was not counted.
        assertEquals(-1, PrefUtils.getInt("CONNECT_USED_TIME", -1));
        assertEquals(home.getString(R.string.state_failed), text(home, R.id.statusTV));
        assertEquals(1, app().getTestFailTimes());
    }

    /** Waits, running nothing, until an answer from another thread is queued on the main looper. */
    private static boolean answerQueued() throws InterruptedException {
        // Polls up to 300 times at 20 ms, about six seconds, stopping as soon as the main looper
        // has a task waiting; it never runs that task, so the answer stays queued for the caller.
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // True when something got queued, false when the six seconds ran out with the looper still
        // idle.
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Connects us-1, which starts listening only after the countdown's first tick. */
    private <T extends Activity> T connect(Class<T> screen) throws Exception {
        BackendStandIn backend = new BackendStandIn();
        // The backend answers the check URL, and its port, chosen by the system, becomes the
        // check_url.
        checkAt(backend.start(0));
        servers.add(backend::stop);
        T home = AppHarness.launch(screen);
        tapConnect(home, "us-1");
        // The countdown shows 10 right after the tap and 9 after one second; us-1 starts listening
        // only after that, so the connection must come from a retry within the countdown.
        assertEquals(home.getString(R.string.countdown_seconds, 10), text(home, R.id.countdownTV));
        AppHarness.advance(1);
        assertEquals(home.getString(R.string.countdown_seconds, 9), text(home, R.id.countdownTV));
        listen(18301);
        assertTrue(AppHarness.await(() -> "localhost".equals(PrefUtils.getString("CONNECTED_HOST", ""))));
        assertEquals(Constants.State.CONNECTED.ordinal(), serviceState());
        // 1 is the single second advanced before us-1 became reachable.
        assertEquals(1, PrefUtils.getInt("CONNECT_USED_TIME", -1));
        assertEquals(home.getString(R.string.state_connected), text(home, R.id.statusTV));
        return home;
    }

    private static void disconnect(Activity home) throws Exception {
        // Tapping the control while connected opens the confirmation dialog instead of
        // disconnecting at once.
        home.findViewById(R.id.connectIV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.texts(dialog.getWindow().getDecorView())
                .contains(home.getString(R.string.discinnect_warning_dialog_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the state is read.
        AppHarness.idle();
        assertEquals(Constants.State.STOPPED.ordinal(), serviceState());
        assertEquals(home.getString(R.string.state_stopped), text(home, R.id.statusTV));
    }

    /** de-1 has nothing listening: the tunnel keeps trying until the countdown ends the attempt. */
    private static void failsByCountdown(Class<? extends Activity> screen) throws Exception {
        Activity home = AppHarness.launch(screen);
        tapConnect(home, "de-1");
        // After the tap shows 10, ten seconds bring the display to 0 with no failure yet; the
        // eleventh second ends the attempt and counts one failure.
        countDown(home);
        assertEquals(0, app().getTestFailTimes());
        AppHarness.advance(1);
        assertEquals(Constants.State.STOPPED.ordinal(), serviceState());
        assertEquals(home.getString(R.string.state_failed), text(home, R.id.statusTV));
        assertEquals(1, app().getTestFailTimes());
    }

    /** us-1 listens but the check URL is a closed port. */
    private void failsCheck(Class<? extends Activity> screen) throws Exception {
        listen(18301);
        // The check URL is refused at once, so the failure comes without moving the clock and is
        // awaited rather than advanced to.
        checkAt(closedPort);
        Activity home = AppHarness.launch(screen);
        tapConnect(home, "us-1");
        assertTrue(AppHarness.await(() -> home.getString(R.string.state_failed).equals(text(home, R.id.statusTV))));
        assertEquals(Constants.State.STOPPED.ordinal(), serviceState());
        assertEquals(1, app().getTestFailTimes());
        // The failure notice is looked for anywhere in the screen's view tree.
        assertTrue(AppHarness.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.vpn_service_verfiy_fail)));
    }

    /** The countdown shows each second left, down to zero. */
    private static void countDown(Activity home) {
        // Starts at 9 because the caller's screen shows 10 before the first second passes.
        for (int left = 9; left >= 0; left--) {
            AppHarness.advance(1);
            assertEquals(home.getString(R.string.countdown_seconds, left), text(home, R.id.countdownTV));
        }
    }

    /** A row of the launcher's list; on the fragment home the connect control, for the selected server. */
    private static void tapConnect(Activity home, String serverId) {
        ServerModel server = null;
        // Keeps the last model whose id matches, leaving null when none does.
        for (ServerModel model : app().getServers()) {
            server = model.getId().equals(serverId) ? model : server;
        }
        if (home instanceof BaseHomeActivity) {
            // The fragment home connects the selected server, so the selection is set directly
            // instead of through its UI.
            app().setSelectedServer(server);
            home.findViewById(R.id.connectIV).performClick();
        } else {
            RecyclerView list = home.findViewById(R.id.recyclerView);
            // getChildAt counts only the rows laid out, so the server's row must be on screen;
            // rows are matched by their title text against getVpnTitle.
            int row = 0;
            while (!server.getVpnTitle().equals(text(list.getChildAt(row), R.id.serverTitleTV))) {
                row++;
            }
            list.getChildAt(row).performClick();
        }
        // VpnService.prepare asks the user first; the user allows the VPN
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        // Handing back the same intent with RESULT_OK lets the screen go on to start the VPN.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
    }

    private static void checkAt(int port) throws Exception {
        app().updateSettings(new JSONObject().put("check_url", "http://127.0.0.1:" + port + "/check"));
    }

    private static int serviceState() throws Exception {
        // Binds anew on each call and reads the state through the AIDL interface, as a number
        // compared with Constants.State ordinals.
        return IVpnService.VpnServiceStub.asInterface(AppHarness.service.onBind(new Intent())).getState();
    }

    private static String text(Activity home, int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Null when the id is absent, so an assertion fails with a message instead of a
        // NullPointerException.
        return text == null ? null : text.getText().toString();
    }

    private static xSocksApplication app() {
        return xSocksApplication.getInstance();
    }

    private Held listen(int port) throws IOException {
        Held held = new Held(port);
        // Registered so that @After closes it even when the test fails.
        servers.add(held);
        return held;
    }

    /** A loopback server that accepts every connection and holds it open; answer() sends each an HTTP 200. */
    private static final class Held implements Closeable {
        final ServerSocket server;
        /**
         * Copy-on-write because the accept thread adds while the test thread counts, answers and
         * closes.
         */
        final List<Socket> accepted = new CopyOnWriteArrayList<>();

        Held(int port) throws IOException {
            // Bound to loopback only, with a backlog of 50; port 0 lets the system choose, and the
            // chosen port is read back through server.getLocalPort().
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            // Accepts until close() makes accept() throw; the thread is a daemon so that a
            // leftover one never holds the JVM open.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        accepted.add(server.accept());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        void answer() throws IOException {
            for (Socket socket : accepted) {
                // A bare status line and blank line, with no body and without reading the request;
                // closing the socket ends the reply, and the client reads status 200.
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                socket.close();
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket first stops the accept loop, then each held connection is
            // closed.
            server.close();
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }
}
