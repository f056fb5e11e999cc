/*
 * Keeps at most one tunnel and reports its life cycle. Screens bind to get the local stub,
 * register callbacks and call start with a ServerModel as JSON. startRunner closes any old tunnel,
 * parses the config and opens a new one whose listener moves the state to CONNECTED or STOPPED.
 * stopRunner and onDestroy go through STOPPING to STOPPED, and getState reads the one volatile
 * state field.
 */
package free.unblock.vpnpro.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;

import free.unblock.vpnpro.aidl.IVpnService;
import free.unblock.vpnpro.aidl.VpnCallback;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.utils.Constants;
import free.unblock.vpnpro.utils.LogUtils;
import free.unblock.vpnpro.utils.PrefUtils;
import free.unblock.vpnpro.xSocksApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tunnel to the selected server and sends each state change to every registered
 * callback.
 */
public class xSocksVpnService extends VpnService {

    private volatile int state = Constants.State.STOPPED.ordinal();
    /**
     * Copy-on-write, so changeState can keep iterating while a failing callback is removed
     * mid-loop, and so registering or unregistering can happen during a broadcast.
     */
    private final List<VpnCallback> callbacks = new CopyOnWriteArrayList<>();
    private Tunnel tunnel;

    private final IVpnService.VpnServiceStub binder = new IVpnService.VpnServiceStub() {
        @Override
        public void registerCallback(VpnCallback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void unregisterCallback(VpnCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void start(String config) {
            startRunner(config);
        }

        @Override
        public void stop() {
            stopRunner();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binds made with SERVICE_INTERFACE get the VpnService binder; every other bind gets the
        // screens' stub.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRunner();
        super.onDestroy();
    }

    private synchronized void startRunner(String config) {
        // Any earlier tunnel is closed first, so a start while connected switches servers instead
        // of stacking tunnels.
        closeTunnel();
        PrefUtils.putBoolean("IPC_FAIL", false);
        try {
            // Invalid JSON, or a config that parses to null, throws here or on the next line and
            // ends in the catch with STOPPED.
            final ServerModel server = new Gson().fromJson(config, ServerModel.class);
            changeState(Constants.State.CONNECTING, server.getVpnTitle());
            tunnel = Tunnel.open(server.getServerHost(), server.getServerPort(),
                    xSocksApplication.getInstance().getConnectTimeout(), new Tunnel.Listener() {
                @Override
                public void onUp() {
                    xSocksApplication.getInstance().setConnectedServer(server);
                    changeState(Constants.State.CONNECTED, server.getVpnTitle());
                }

                @Override
                public void onDown(String reason) {
                    LogUtils.d("tunnel down:" + reason);
                    changeState(Constants.State.STOPPED, server.getVpnTitle());
                }
            });
        } catch (Exception e) {
            // the config handed over the service interface was unusable: the screens retry
            PrefUtils.putBoolean("IPC_FAIL", true);
            changeState(Constants.State.STOPPED, e.getMessage());
        }
    }

    private synchronized void stopRunner() {
        // Nothing to do when already stopped, so a second stop, or onDestroy after a failed start,
        // sends no extra STOPPING.
        if (state == Constants.State.STOPPED.ordinal()) {
            return;
        }
        changeState(Constants.State.STOPPING, null);
        closeTunnel();
        changeState(Constants.State.STOPPED, null);
    }

    private void closeTunnel() {
        if (tunnel != null) {
            // The field is cleared before close, so a later closeTunnel cannot close the same
            // tunnel twice, even if close throws.
            Tunnel old = tunnel;
            tunnel = null;
            old.close();
        }
    }

    private void changeState(Constants.State newState, String msg) {
        // The field is set before any callback runs, so a callback that calls getState already
        // sees the new value.
        state = newState.ordinal();
        for (VpnCallback callback : callbacks) {
            try {
                callback.onStateChanged(state, msg);
            } catch (RemoteException e) {
                // A callback that throws RemoteException is dropped, and the loop goes on with the
                // rest.
                callbacks.remove(callback);
            }
        }
    }
}
