/*
 * Serializes the currently selected server with Gson for the VPN service.
 */
package free.unblock.vpnpro.utils;

import com.google.gson.Gson;

import free.unblock.vpnpro.xSocksApplication;

public class VpnConfigUtils {

    /**
     * The config the VPN service starts with: the selected server as JSON.
     */
    public static String getConfig() {
        // With no server selectable, getSelectedServer gives null and Gson returns the text
        // "null".
        return new Gson().toJson(xSocksApplication.getInstance().getSelectedServer());
    }
}
