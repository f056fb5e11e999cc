/*
 * Shared constants: the asset names to copy and the VPN state codes, with checks on their
 * ordinals.
 */
package free.unblock.vpnpro.utils;

public class Constants {

    /**
     * Assets that AssetCopier copies into the app's files folder, where getServers() reads them.
     */
    public static final String[] ASSET_NAMES = {"servers.json"};

    /**
     * VPN service states; the service sends them as ordinals.
     */
    public enum State {
        /**
         * Ordinals 0 to 3 in this order are the values sent, so reordering or inserting a state
         * changes what each number means.
         */
        CONNECTING, CONNECTED, STOPPING, STOPPED;

        public static boolean isConnected(int state) {
            return state == CONNECTED.ordinal();
        }

        public static boolean isConnecting(int state) {
            return state == CONNECTING.ordinal();
        }

        public static boolean isAvailable(int state) {
            // STOPPING (2) counts as neither connected, connecting nor available.
            return state == STOPPED.ordinal();
        }
    }
}
