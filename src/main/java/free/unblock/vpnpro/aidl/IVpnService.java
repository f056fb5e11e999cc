/*
 * Declares the calls the home screens make on the VPN service: callback registration, a state
 * query, start with a config and stop. The stub only attaches itself as the local interface and
 * handles no transactions.
 */
package free.unblock.vpnpro.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The VPN service's interface to the home screens. The service runs in the app's process, so
 * the binder is always the local stub.
 */
public interface IVpnService extends IInterface {

    void registerCallback(VpnCallback callback) throws RemoteException;

    void unregisterCallback(VpnCallback callback) throws RemoteException;

    int getState() throws RemoteException;

    void start(String config) throws RemoteException;

    void stop() throws RemoteException;

    abstract class VpnServiceStub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "free.unblock.vpnpro.aidl.IVpnService";

        public VpnServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnService asInterface(IBinder binder) {
            // queryLocalInterface returns the stub only inside the same process; otherwise it
            // gives null, just as a null binder does.
            return binder == null ? null : (IVpnService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
