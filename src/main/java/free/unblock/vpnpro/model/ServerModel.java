/*
 * One server entry read by Gson: the title, country, host and port to connect to, the VIP and
 * in-app switch flags, and the URLs for a connect check. It is Serializable so it can travel as an
 * Intent extra.
 */
package free.unblock.vpnpro.model;

import java.io.Serializable;

/**
 * One VPN server of the server list asset (Gson).
 */
public class ServerModel implements Serializable {
    private String id;
    private String vpnTitle;
    private String country;
    private String serverHost;
    private int serverPort;
    private boolean isVip;
    private boolean appInnerVPNSwitch;
    /**
     * Defaults to an empty array, so callers can loop over it without a null check when the key is
     * absent from the JSON.
     */
    private String[] checkConnectSuccessUrl = new String[0];

    public String getId() {
        return id;
    }

    public String getVpnTitle() {
        return vpnTitle;
    }

    public String getCountry() {
        return country;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isIsVip() {
        return isVip;
    }

    public boolean isAppInnerVPNSwitch() {
        return appInnerVPNSwitch;
    }

    public String[] getCheckConnectSuccessUrl() {
        return checkConnectSuccessUrl;
    }
}
