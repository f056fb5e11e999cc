/*
 * Defines the listener the VPN service calls on each state change. The stub is a Binder that
 * returns itself, so callbacks pass as local objects.
 */
package free.unblock.vpnpro.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the VPN service's states as Constants.State ordinals.
 */
public interface VpnCallback extends IInterface {

    void onStateChanged(int state, String msg) throws RemoteException;

    abstract class VpnCallbackStub extends Binder implements VpnCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
